/*
 * Room access to diaries, with newest-first and count streams that emit again on table changes,
 * plus insert, update and lookup by id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DiaryDao {
    @Query("SELECT * FROM diaries ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DiaryEntity>>

    /**
     * Returns the row id that Room generated.
     */
    @Insert
    suspend fun insert(diary: DiaryEntity): Long

    @Update
    suspend fun update(diary: DiaryEntity)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM diaries WHERE id = :id")
    suspend fun getById(id: Long): DiaryEntity?

    @Query("SELECT COUNT(*) FROM diaries")
    fun observeCount(): Flow<Int>
}
