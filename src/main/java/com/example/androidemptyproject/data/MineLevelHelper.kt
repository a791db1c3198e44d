package com.example.androidemptyproject.data

/**
 * 本地养成等级计算。
 *
 * 规则：
 *  - 每连续签到 7 天升 1 级
 *  - 每种 5 株植物升 1 级（鼓励扩张）
 *  - 每月每 15 次照料升 1 级（鼓励照料）
 *  - 最终 clamp 到 1-99
 */
object MineLevelHelper {

    fun computeLevel(streak: Int, plantCount: Int, monthCareCount: Int): Int {
        // Example: streak 10, 2 plants, no care gives 1 + 1 + 0 + 0 = level 2.
        val raw = 1 + (streak / 7) + (plantCount / 5) + (monthCareCount / 15)
        return raw.coerceIn(1, 99)
    }

    /**
     * 距下个等级还需多少天（只按 streak 计算）。
     * 返回 ≥ 1。满级返回 0。
     */
    fun daysToNextLevel(streak: Int, plantCount: Int, monthCareCount: Int): Int {
        val current = computeLevel(streak, plantCount, monthCareCount)
        if (current >= 99) return 0
        // Continuing that example: the next streak week is at 14, so 14 - 10 = 4 days left.
        return ((streak / 7 + 1) * 7 - streak).coerceAtLeast(1)
    }
}
