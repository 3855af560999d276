/*
 * Declares the Room database over seven entity tables, with one DAO accessor per table, and holds
 * the migrations that bring an installed database from version 1 up to 5. Each migration only
 * creates tables, adds columns or adds an index, so existing rows survive. When the migrations are
 * registered with the builder, Room chains them from the installed version: a version-2 database
 * runs 2→3, then 3→4, then 4→5.
 */
package com.cynonor.collector.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the highest migration target, 5. With exportSchema false, no schema JSON
 * is written at build time.
 */
@Database(
    entities = [
        CollectionRecordEntity::class,
        GeocodeCacheEntity::class,
        SpecimenPhotoEntity::class,
        CustomFieldDefEntity::class,
        CustomFieldValueEntity::class,
        RouteLogEntity::class,
        RoutePointEntity::class
    ],
    version = 5,
    exportSchema = false
)
/**
 * This class is abstract because Room generates the subclass, including the body of each DAO
 * accessor below.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun collectionRecordDao(): CollectionRecordDao
    abstract fun geocodeCacheDao(): GeocodeCacheDao
    abstract fun specimenPhotoDao(): SpecimenPhotoDao
    abstract fun customFieldDefDao(): CustomFieldDefDao
    abstract fun customFieldValueDao(): CustomFieldValueDao
    abstract fun routeLogDao(): RouteLogDao
    abstract fun routePointDao(): RoutePointDao

    companion object {
        /**
         * After a migration, Room compares the resulting tables with the entity classes. Column
         * names, types and nullability written here must match them, or opening the database
         * fails.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS specimen_photos (
                        id         TEXT NOT NULL PRIMARY KEY,
                        filePath   TEXT NOT NULL,
                        locationId TEXT NOT NULL,
                        specimenId TEXT,
                        takenAt    TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects adding a NOT NULL column without a default, so the DEFAULT puts
                // 'photo' into every existing row.
                db.execSQL("ALTER TABLE specimen_photos ADD COLUMN mediaType TEXT NOT NULL DEFAULT 'photo'")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS custom_field_defs (
                        id        TEXT NOT NULL PRIMARY KEY,
                        label     TEXT NOT NULL,
                        unit      TEXT NOT NULL,
                        valueType TEXT NOT NULL,
                        appliesTo TEXT NOT NULL,
                        sortOrder INTEGER NOT NULL
                    )
                """.trimIndent())
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS custom_field_values (
                        id         TEXT NOT NULL PRIMARY KEY,
                        fieldDefId TEXT NOT NULL,
                        locationId TEXT NOT NULL,
                        specimenId TEXT,
                        value      TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS route_logs (
                        id                   TEXT NOT NULL PRIMARY KEY,
                        name                 TEXT NOT NULL,
                        startTime            INTEGER NOT NULL,
                        endTime              INTEGER,
                        totalDistanceMeters  REAL NOT NULL DEFAULT 0.0,
                        pointCount           INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                // Points refer to their log only through routeLogId. No foreign key is declared,
                // so deleting a log does not remove its points.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS route_points (
                        id         TEXT NOT NULL PRIMARY KEY,
                        routeLogId TEXT NOT NULL,
                        latitude   REAL NOT NULL,
                        longitude  REAL NOT NULL,
                        altitude   REAL NOT NULL,
                        timestamp  INTEGER NOT NULL,
                        accuracy   REAL NOT NULL
                    )
                """.trimIndent())
                // The index speeds up lookups of a log's points. Its name follows Room's
                // index_table_column pattern so that the schema check finds it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_route_points_routeLogId ON route_points(routeLogId)")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so rows from before version 5 read back
                // with a null tubeDiameterMm.
                db.execSQL("ALTER TABLE collection_records ADD COLUMN tubeDiameterMm REAL")
            }
        }
    }
}
