/*
 * Room database over plants, care logs and diaries, reached through one lazily built instance
 * shared by the whole process. get() uses double-checked locking on the companion with a @Volatile
 * field, so concurrent first callers still build only one database, from the application context.
 * On open, Room runs the 5→6 and 6→7 migrations, which only add columns with defaults so existing
 * rows stay valid. Any other version gap falls back to a destructive rebuild that drops the stored
 * data.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [PlantEntity::class, CareLogEntity::class, DiaryEntity::class],
    version = 7,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun plantDao(): PlantDao
    abstract fun careLogDao(): CareLogDao
    abstract fun diaryDao(): DiaryDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        // 植物表新增列迁移
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, and that default also fills
                // every existing plant row.
                db.execSQL("ALTER TABLE plants ADD COLUMN growthStage TEXT NOT NULL DEFAULT 'growing'")
                db.execSQL("ALTER TABLE plants ADD COLUMN liquidFeedIntervalDays INTEGER NOT NULL DEFAULT 14")
                db.execSQL("ALTER TABLE plants ADD COLUMN fertilizeIntervalDays INTEGER NOT NULL DEFAULT 30")
                db.execSQL("ALTER TABLE plants ADD COLUMN waterSnoozeUntil INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 日记增强：关联植物、日记类型、节气
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This column has no default, so older diaries get null, which matches the
                // nullable plantId in DiaryEntity.
                db.execSQL("ALTER TABLE diaries ADD COLUMN plantId INTEGER")
                db.execSQL("ALTER TABLE diaries ADD COLUMN diaryType TEXT NOT NULL DEFAULT 'note'")
                db.execSQL("ALTER TABLE diaries ADD COLUMN solarTerm TEXT NOT NULL DEFAULT ''")
            }
        }

        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // The second null check stops a thread that waited on the lock from building
                // another database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "flowers_app.db",
                )
                    .addMigrations(MIGRATION_5_6, MIGRATION_6_7)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
