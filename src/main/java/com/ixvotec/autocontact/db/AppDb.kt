/*
 * Lazily builds one shared Room database of message templates and returns the same instance to
 * every caller.
 */
package com.ixvotec.autocontact.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [MessageTemplate::class],
    version = 1,
    exportSchema = true
)
abstract class AppDb : RoomDatabase() {
    abstract fun templateDao(): TemplateDao

    companion object {
        @Volatile private var INSTANCE: AppDb? = null
        fun get(context: Context): AppDb =
            INSTANCE ?: synchronized(this) {
                // Rechecking inside the lock keeps two racing threads from each building their own
                // database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDb::class.java,
                    "autocontact.db"
                ).build().also { INSTANCE = it }
            }
    }
}
