/*
 * Defines the app's Room database and hands out one shared instance of it. getDatabase builds it
 * lazily under a lock and registers stepwise migrations that carry an older file up to schema
 * version 7. All data access goes through the DAO the database returns. The migrations add and
 * drop tables and indexes in order, and a version they cannot reach is rebuilt empty.
 */
package com.example.myapplication

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * With exportSchema true, Room writes each version's schema as JSON when a schema location is
 * configured.
 */
@Database(
    entities = [
        DetectionRecord::class, Session::class, MileageReference::class, TemporaryMappingPoint::class
    ],
    version = 7,
    exportSchema = true
)
abstract class InspectorDatabase : RoomDatabase() {
    abstract fun detectionDao(): DetectionDao

    companion object {
        // Library format version.
        const val LIBRARY_FORMAT_VERSION = 4
        
        /**
         * Volatile so that a database published by one thread is seen fully built by other threads
         * without taking the lock.
         */
        @Volatile
        private var INSTANCE: InspectorDatabase? = null

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A unique index, so creating it fails and aborts the migration if existing rows
                // already repeat a lineName, lineDirection and mileageValue triple.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mileage_references_lineName_lineDirection_mileageValue` ON `mileage_references` (`lineName`, `lineDirection`, `mileageValue`)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `implicit_anchor_samples` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `tunnelId` TEXT NOT NULL,
                        `fusedLat` REAL NOT NULL,
                        `fusedLng` REAL NOT NULL,
                        `fusedMileage` REAL NOT NULL,
                        `runCount` INTEGER NOT NULL,
                        `confidence` REAL NOT NULL,
                        `lineName` TEXT NOT NULL,
                        `lineDirection` TEXT NOT NULL,
                        `lastUpdateTime` INTEGER NOT NULL
                    )
                """)
                // Unique on tunnelId, so each tunnel holds at most one sample row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_implicit_anchor_samples_tunnelId` ON `implicit_anchor_samples` (`tunnelId`)")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The drop must come first because the new index keeps the same name, and CREATE
                // INDEX IF NOT EXISTS alone would leave the unique index in place.
                db.execSQL("DROP INDEX IF EXISTS `index_mileage_references_lineName_lineDirection_mileageValue` ")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_mileage_references_lineName_lineDirection_mileageValue` ON `mileage_references` (`lineName`, `lineDirection`, `mileageValue`)")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns must match the TemporaryMappingPoint entity, because Room checks the
                // migrated table against it when the database opens.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `temporary_mapping_points` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `lat` REAL NOT NULL, 
                        `lng` REAL NOT NULL, 
                        `distFromStart` REAL NOT NULL, 
                        `features` TEXT NOT NULL, 
                        `timestamp` INTEGER NOT NULL, 
                        `isAnchor` INTEGER NOT NULL,
                        `lineDirection` TEXT NOT NULL DEFAULT ''
                    )
                """)
            }
        }

        // Drops the implicit anchor sample table created in 3→4.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `implicit_anchor_samples` ")
            }
        }

        fun getDatabase(context: Context): InspectorDatabase {
            // Double-checked locking: the volatile read skips the lock once built, and the
            // synchronized block checks INSTANCE again, so only one database is built.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    InspectorDatabase::class.java,
                    "inspector_database"
                )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
