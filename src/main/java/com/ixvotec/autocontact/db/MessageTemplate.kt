package com.ixvotec.autocontact.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Pinned flag but no explicit order/position field
@Entity(tableName = "message_templates")
data class MessageTemplate(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: TemplateType,
    val title: String,
    val subject: String = "",
    val body: String,
    val pinned: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
