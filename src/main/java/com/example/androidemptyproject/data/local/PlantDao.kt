/*
 * Room queries on plants: observable lists and counts for display, one-shot reads, and insert,
 * update and delete by id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlantDao {
    /**
     * Sorting isFavorite DESC puts favorites first, and newest comes first within each group.
     */
    @Query("SELECT * FROM plants ORDER BY isFavorite DESC, createdAt DESC")
    fun observePlants(): Flow<List<PlantEntity>>

    /**
     * Unlike observePlants, this ignores favorites and sorts by creation time only.
     */
    @Query("SELECT * FROM plants ORDER BY createdAt DESC")
    suspend fun allPlants(): List<PlantEntity>

    @Query("SELECT * FROM plants WHERE id = :id")
    suspend fun getById(id: Long): PlantEntity?

    @Insert
    suspend fun insert(plant: PlantEntity): Long

    @Update
    suspend fun update(plant: PlantEntity)

    /**
     * care_logs declares no foreign key, so this leaves the plant's logs in place;
     * CareLogDao.deleteForPlant removes them.
     */
    @Query("DELETE FROM plants WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM plants")
    fun observePlantCount(): Flow<Int>

    /**
     * This matches a literal status string, and plants with any other status fall into neither
     * this count nor the sick count.
     */
    @Query("SELECT COUNT(*) FROM plants WHERE healthStatus = 'healthy'")
    fun observeHealthyCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM plants WHERE healthStatus = 'sick'")
    fun observeSickCount(): Flow<Int>

    /**
     * The 5→6 migration gave existing plants the stage 'growing', so they are not counted here
     * until changed.
     */
    @Query("SELECT COUNT(*) FROM plants WHERE growthStage = 'dormant'")
    fun observeDormantCount(): Flow<Int>
}
