/*
 * Provides one process-wide Room database for the http_outbox table, built lazily on the first get
 * call. Schema version 2 is reached from version 1 by adding a nullable account_id column. Callers
 * reach the outbox only through httpOutboxDao on that shared instance.
 */
package com.garrolio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [HttpOutboxEntry::class],
    version = 2,
    exportSchema = false,
)
abstract class GatewayDatabase : RoomDatabase() {
    abstract fun httpOutboxDao(): HttpOutboxDao

    companion object {
        @Volatile private var instance: GatewayDatabase? = null

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows that already exist get NULL account_id, so deleteAccountBatches leaves them
                // in place.
                database.execSQL("ALTER TABLE http_outbox ADD COLUMN account_id TEXT")
            }
        }

        fun get(context: Context): GatewayDatabase =
            instance ?: synchronized(this) {
                // The instance is checked again inside the lock so two racing first calls build
                // only one database; applicationContext keeps the singleton from holding a
                // shorter-lived context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    GatewayDatabase::class.java,
                    "geobeacons-gateway.db",
                ).addMigrations(migration1To2).build().also { instance = it }
            }
    }
}
