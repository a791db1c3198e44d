/*
 * Room queries over care_logs, keyed by plantId and ordered by createdAt. Methods that return Flow
 * emit again whenever the table changes, while suspend methods read or write once.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CareLogDao {

    /**
     * Returns null when the plant has no logs.
     */
    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestForPlant(plantId: Long): CareLogEntity?

    @Insert
    suspend fun insert(log: CareLogEntity)

    @Query("SELECT COUNT(*) FROM care_logs WHERE plantId = :plantId")
    fun observeLogCount(plantId: Long): Flow<Int>

    /**
     * Plants with no logs are missing from this list, not reported with a count of zero.
     */
    @Query("SELECT plantId, COUNT(*) AS cnt FROM care_logs GROUP BY plantId")
    fun observeLogCounts(): Flow<List<PlantLogCount>>

    @Query("SELECT * FROM care_logs WHERE plantId = :plantId ORDER BY createdAt DESC")
    fun logsForPlant(plantId: Long): Flow<List<CareLogEntity>>

    /**
     * This query has no ORDER BY, so callers must not rely on the row order.
     */
    @Query("SELECT * FROM care_logs WHERE plantId = :plantId")
    suspend fun logsForPlantOnce(plantId: Long): List<CareLogEntity>

    @Query("DELETE FROM care_logs WHERE plantId = :plantId")
    suspend fun deleteForPlant(plantId: Long)

    /**
     * BETWEEN includes both ends, so a log stamped exactly fromMillis or toMillis is returned.
     */
    @Query("SELECT * FROM care_logs WHERE createdAt BETWEEN :fromMillis AND :toMillis ORDER BY createdAt DESC")
    suspend fun logsBetween(fromMillis: Long, toMillis: Long): List<CareLogEntity>

    /**
     * There is no upper bound, so every log from monthStart onward is counted.
     */
    @Query("SELECT COUNT(*) FROM care_logs WHERE createdAt >= :monthStart")
    fun observeMonthCareCount(monthStart: Long): Flow<Int>

    /**
     * The type argument is matched exactly against the stored string, such as TYPE_WATER.
     */
    @Query("SELECT * FROM care_logs WHERE plantId = :plantId AND type = :type ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestForPlantByType(plantId: Long, type: String): CareLogEntity?

    @Query("DELETE FROM care_logs WHERE id = :id")
    suspend fun delete(id: Long)
}
