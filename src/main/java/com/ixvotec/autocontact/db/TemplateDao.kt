/*
 * Exposes template queries as flows that re-emit when the table changes, plus suspending writes;
 * pinOnly leaves at most one pinned template per type.
 */
package com.ixvotec.autocontact.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TemplateDao {
    /**
     * Pinned rows sort first, then the newest updatedAt first.
     */
    @Query("SELECT * FROM message_templates WHERE type = :type ORDER BY pinned DESC, updatedAt DESC")
    fun observeByType(type: TemplateType): Flow<List<MessageTemplate>>

    @Query("SELECT * FROM message_templates ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<MessageTemplate>>

    /**
     * REPLACE overwrites a row that shares the id, while id 0 inserts a new row with a generated
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(t: MessageTemplate): Long

    @Update
    suspend fun update(t: MessageTemplate)

    @Delete
    suspend fun delete(t: MessageTemplate)

    // Pins the given template and unpins every other template of the same type
    @Query("UPDATE message_templates SET pinned = (id = :id) WHERE type = :type")
    suspend fun pinOnly(type: TemplateType, id: Long)
}
