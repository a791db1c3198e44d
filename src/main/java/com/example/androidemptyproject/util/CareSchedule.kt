/*
 * Computes, for each plant, when to water, when to give liquid feed and when to fertilize, using
 * its care logs, its settings and the current time, and then sorts the results into lists for the
 * home screen. buildPlan takes the newest log of each type and scales the water interval by growth
 * stage, light and season. It then applies snooze, the pause rules, and the rule that liquid feed
 * is only given on a watering day. buildPlansForAll runs buildPlan over many plants, and
 * homeBuckets filters the resulting plans. All month and midnight boundaries come from
 * Calendar.getInstance(), so they follow the device's default time zone and calendar.
 */
package com.example.androidemptyproject.util

import android.content.Context
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.PlantEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 浇水 / 水肥 / 施肥排程 — 综合生长阶段、光照、季节与换盆暂停。
 *
 * - 休眠期、生病、缓苗或换盆 14 天内 → 暂停水肥与施肥。
 * - 冬季（11-2月）额外暂停施肥，水肥间隔翻倍。
 * - 浇水间隔按生长阶段 + 光照 + 季节调整。
 */
object CareSchedule {

    /**
     * Matched against plant.lightNeed; every when here sends any other value to the partial or
     * else branch.
     */
    const val LIGHT_FULL = "full_sun"
    const val LIGHT_PARTIAL = "partial"
    const val LIGHT_SHADE = "shade"

    /**
     * Matched against plant.growthStage; an unknown stage is treated like growing everywhere.
     */
    const val GROWTH_BLOOMING = "blooming"
    const val GROWTH_SETTLING = "settling"
    const val GROWTH_DORMANT = "dormant"
    const val GROWTH_GROWING = "growing"

    /**
     * Compared in milliseconds from the repot log's exact time, not in calendar days.
     */
    private const val REPOT_PAUSE_DAYS = 14L
    /**
     * A fixed 24-hour day is added to timestamps for every interval and offset.
     */
    private const val MS_PER_DAY = 86_400_000L

    /**
     * A due time of Long.MAX_VALUE means never due, and formatNextDate shows it as a dash.
     */
    data class Plan(
        val plant: PlantEntity,
        val waterDueMillis: Long,
        val waterDueToday: Boolean,
        val fertigateDueMillis: Long,
        val fertigateDueToday: Boolean,
        val fertilizeDueMillis: Long,
        val fertilizeDueToday: Boolean,
        val fertilizePaused: Boolean,
        val fertigatePaused: Boolean,
        val pauseReasonRes: Int? = null,
        val waterReason: String = "",
        val effectiveWaterIntervalDays: Int = 3,
        val daysSinceLastWater: Int = 0,
        val lastWaterAt: Long = 0L,
        val lastFertigateAt: Long = 0L,
        val lastFertilizeAt: Long = 0L,
        val lastRepotAt: Long = 0L,
    )

    /**
     * Built only from active plans, and one plan may appear in several lists.
     */
    data class HomeBuckets(
        val waterToday: List<Plan>,
        val fertigateToday: List<Plan>,
        val fertilizeToday: List<Plan>,
        val fertilizePaused: List<Plan>,
        val growthAttention: List<Plan>,
    )

    /**
     * Logs are filtered by type only, so the caller must pass only this plant's logs, in any
     * order.
     */
    fun buildPlan(
        plant: PlantEntity,
        logs: List<CareLogEntity>,
        now: Long = System.currentTimeMillis(),
    ): Plan {
        /**
         * Want-to-grow plants are never due and are paused for both kinds of feeding;
         * pauseReasonRes names that state.
         */
        if (plant.wantToGrow) {
            return Plan(
                plant = plant,
                waterDueMillis = Long.MAX_VALUE,
                waterDueToday = false,
                fertigateDueMillis = Long.MAX_VALUE,
                fertigateDueToday = false,
                fertilizeDueMillis = Long.MAX_VALUE,
                fertilizeDueToday = false,
                fertilizePaused = true,
                fertigatePaused = true,
                pauseReasonRes = R.string.schedule_want_to_grow,
            )
        }

        /**
         * A missing log gives 0, which below means never done, so the interval counts from
         * plant.addedAt.
         */
        val lastWaterAt = latestLog(logs, "water")?.createdAt ?: 0L
        val lastFertigateAt = latestLog(logs, "fertigate")?.createdAt ?: 0L
        val lastFertilizeAt = latestLog(logs, "fertilize")?.createdAt ?: 0L
        val lastRepotAt = latestLog(logs, "repot")?.createdAt ?: 0L

        // --- 浇水：自适应间隔 ---
        val effectiveWaterDays = effectiveWaterIntervalDays(plant, now)
        val waterBaseAt = if (lastWaterAt > 0L) lastWaterAt else plant.addedAt
        /**
         * Example: waterIntervalDays 5, growing, partial light, in April gives 5 days, so a last
         * watering at T is due at T + 5 days.
         */
        var waterDueMillis = waterBaseAt + effectiveWaterDays * MS_PER_DAY

        // 尊重稍后提醒：跳过"今日"免打扰期
        if (plant.waterSnoozeUntil > now) {
            // A future snooze can only push the due time later. An expired snooze pulls an overdue
            // time up to now, which still counts as due today.
            waterDueMillis = maxOf(waterDueMillis, plant.waterSnoozeUntil)
        } else if (plant.waterSnoozeUntil > 0L && plant.waterSnoozeUntil <= now) {
            // snooze expired
            waterDueMillis = maxOf(waterDueMillis, now)
        }

        /**
         * toDays truncates, so 47 hours gives 1 day; a timestamp in the future gives 0.
         */
        val daysSinceLastWater = if (lastWaterAt > 0L) {
            TimeUnit.MILLISECONDS.toDays(now - lastWaterAt).toInt().coerceAtLeast(0)
        } else {
            TimeUnit.MILLISECONDS.toDays(now - plant.addedAt).toInt().coerceAtLeast(0)
        }
        /**
         * Anything due by the last millisecond of today counts, including overdue times.
         */
        val waterDueToday = waterDueMillis <= endOfDay(startOfDay(now))

        val waterReason = buildWaterReason(plant, daysSinceLastWater, effectiveWaterDays)

        // --- 水肥暂停判断 ---
        val fertigatePaused = isFertigatePaused(plant, now, lastRepotAt)
        val fertilizePaused = isFertilizePaused(plant, now, lastRepotAt)

        val pauseRes = pauseReasonRes(plant, now, lastRepotAt)

        // --- 水肥 ---
        val effectiveFertigateDays = effectiveFertigateIntervalDays(plant, now)
        val fertigateBaseAt = if (lastFertigateAt > 0L) lastFertigateAt else plant.addedAt
        val fertigateDueMillis = fertigateBaseAt + effectiveFertigateDays * MS_PER_DAY
        // 水肥同发：只有今日也要浇水时才施水肥
        val sameDayAsWater = isInWaterWindow(waterDueMillis, now)
        /**
         * Liquid feed shows only on a watering day: it must not be paused, must be due by the end
         * of today, and water must be due today as well.
         */
        val fertigateDueToday = !fertigatePaused && sameDayAsWater &&
            fertigateDueMillis <= endOfDay(startOfDay(now)) && waterDueToday

        // --- 施肥 ---
        val fertilizeInterval = plant.fertilizeIntervalDays.coerceAtLeast(1)
        val fertilizeBaseAt = if (lastFertilizeAt > 0L) lastFertilizeAt else plant.addedAt
        /**
         * Unlike watering, this interval gets no seasonal scaling; winter instead pauses
         * fertilizing entirely.
         */
        val fertilizeDueMillis = fertilizeBaseAt + fertilizeInterval * MS_PER_DAY
        val fertilizeDueToday = !fertilizePaused && fertilizeDueMillis <= endOfDay(startOfDay(now))

        /**
         * The pause reason is kept only when some pause applies, so a winter reason can appear
         * while liquid feed is still active.
         */
        return Plan(
            plant = plant,
            waterDueMillis = waterDueMillis,
            waterDueToday = waterDueToday,
            fertigateDueMillis = fertigateDueMillis,
            fertigateDueToday = fertigateDueToday,
            fertilizeDueMillis = fertilizeDueMillis,
            fertilizeDueToday = fertilizeDueToday,
            fertilizePaused = fertilizePaused,
            fertigatePaused = fertigatePaused,
            pauseReasonRes = if (fertilizePaused || fertigatePaused) pauseRes else null,
            waterReason = waterReason,
            effectiveWaterIntervalDays = effectiveWaterDays,
            daysSinceLastWater = daysSinceLastWater,
            lastWaterAt = lastWaterAt,
            lastFertigateAt = lastFertigateAt,
            lastFertilizeAt = lastFertilizeAt,
            lastRepotAt = lastRepotAt,
        )
    }

    /**
     * Calls logsForPlant once per plant, in list order and one after another, with the same now
     * for every plant.
     */
    suspend fun buildPlansForAll(
        plants: List<PlantEntity>,
        logsForPlant: suspend (Long) -> List<CareLogEntity>,
        now: Long = System.currentTimeMillis(),
    ): List<Plan> = plants.map { plant ->
        buildPlan(plant, logsForPlant(plant.id), now)
    }

    /**
     * Want-to-grow plants are removed first, so they never appear in any list.
     */
    fun homeBuckets(plans: List<Plan>): HomeBuckets {
        val active = plans.filterNot { it.plant.wantToGrow }
        return HomeBuckets(
            waterToday = active.filter { it.waterDueToday },
            fertigateToday = active.filter { it.fertigateDueToday },
            fertilizeToday = active.filter { it.fertilizeDueToday },
            fertilizePaused = active.filter { it.fertilizePaused },
            growthAttention = active.filter {
                // Sick is a raw status string, while settling is a growth-stage constant.
                it.plant.status == "sick" ||
                    it.plant.growthStage == GROWTH_SETTLING
            },
        )
    }

    fun formatNextDate(ctx: Context, millis: Long): String {
        // The margin of one day below Long.MAX_VALUE catches the never-due sentinel.
        if (millis >= Long.MAX_VALUE - MS_PER_DAY) return "—"
        // A new formatter is made each call; it writes month and day without leading zeros in the
        // default time zone.
        val fmt = SimpleDateFormat("M月d日", Locale.CHINA)
        return fmt.format(Date(millis))
    }

    /**
     * Any stage other than the three listed gets the growing label.
     */
    fun growthLabel(ctx: Context, stage: String): String = when (stage) {
        GROWTH_BLOOMING -> ctx.getString(R.string.growth_blooming)
        GROWTH_SETTLING -> ctx.getString(R.string.growth_settling)
        GROWTH_DORMANT -> ctx.getString(R.string.growth_dormant)
        else -> ctx.getString(R.string.growth_growing)
    }

    /**
     * Any light value other than full sun or shade gets the partial label.
     */
    fun lightLabel(ctx: Context, light: String): String = when (light) {
        LIGHT_FULL -> ctx.getString(R.string.light_full_sun)
        LIGHT_SHADE -> ctx.getString(R.string.light_shade)
        else -> ctx.getString(R.string.light_partial)
    }

    /** 详情页 / 卡片上的排程摘要 */
    fun planSummaryLine(ctx: Context, plan: Plan): String {
        val g = growthLabel(ctx, plan.plant.growthStage)
        val water = if (plan.waterDueToday) {
            ctx.getString(R.string.schedule_water_today)
        } else {
            val d = formatNextDate(ctx, plan.waterDueMillis)
            ctx.getString(R.string.schedule_next_water, d)
        }
        // Covers fertilizing only, not liquid feed. A pause is checked first, so a paused plant
        // never shows a date.
        val fert = when {
            plan.fertilizePaused -> {
                // With no reason, an empty string is formatted into the paused text.
                val reason = plan.pauseReasonRes?.let { ctx.getString(it) } ?: ""
                ctx.getString(R.string.schedule_fert_paused, reason)
            }
            plan.fertilizeDueToday -> ctx.getString(R.string.schedule_fertilize_today)
            else -> {
                val d = formatNextDate(ctx, plan.fertilizeDueMillis)
                ctx.getString(R.string.schedule_next_fertilize, d)
            }
        }
        // Example: growth label · water part · fertilizer part, joined by middle dots.
        return "$g · $water · $fert"
    }

    // ── 内部工具 ──

    /** The newest log of [type] by createdAt, whatever order [logs] come in. */
    private fun latestLog(logs: List<CareLogEntity>, type: String): CareLogEntity? =
        logs.filter { it.type == type }.maxByOrNull { it.createdAt }

    /** 综合生长阶段 / 光照 / 季节 计算实际浇水间隔。 */
    private fun effectiveWaterIntervalDays(
        plant: PlantEntity,
        now: Long,
    ): Int {
        // Values below 1 are raised to 1 before scaling, so the interval never starts at zero or
        // below.
        val base = plant.waterIntervalDays.coerceAtLeast(1)

        // 生长阶段乘数
        val growthMultiplier = when (plant.growthStage) {
            GROWTH_BLOOMING -> 0.9
            GROWTH_SETTLING -> 1.2
            GROWTH_DORMANT -> 2.0
            else -> 1.0
        }

        // 季节乘数
        val seasonMultiplier = seasonWaterMultiplier(now)

        // 光照乘数
        val lightMultiplier = when (plant.lightNeed) {
            LIGHT_FULL -> 0.8
            LIGHT_SHADE -> 1.25
            else -> 1.0
        }

        // Truncates toward zero, then floors at 1. For example, 7 × dormant 2.0 × winter 1.4 ×
        // full sun 0.8 = 15.68, which gives 15. Base 1 × blooming 0.9 × summer 0.85 × full sun 0.8
        // = 0.612, which becomes 0 and is then raised to 1.
        return (base * growthMultiplier * seasonMultiplier * lightMultiplier)
            .toInt().coerceAtLeast(1)
    }

    /** 水肥间隔在冬季拉长。 */
    private fun effectiveFertigateIntervalDays(plant: PlantEntity, now: Long): Int {
        val base = plant.liquidFeedIntervalDays.coerceAtLeast(1)
        // Calendar.MONTH is 0-based, so adding 1 gives months 1 to 12.
        val month = Calendar.getInstance().also { it.timeInMillis = now }
            .get(Calendar.MONTH) + 1
        return when {
            // November through February doubles the interval, so a 10-day liquid feed becomes 20
            // days.
            month in 11..12 || month <= 2 -> base * 2  // 冬季水肥间隔翻倍
            else -> base
        }
    }

    /** 季节浇水乘数：冬季拉长间隔，夏季缩短间隔。 */
    private fun seasonWaterMultiplier(now: Long): Double {
        val month = Calendar.getInstance().also { it.timeInMillis = now }
            .get(Calendar.MONTH) + 1 // 0-based → 1-based
        // Winter lengthens the interval by 1.4 times, June to August shortens it to 0.85 times,
        // and all other months leave it at 1.0.
        return when (month) {
            in 11..12, 1, 2 -> 1.4   // 冬季 → 间隔拉长
            in 6..8 -> 0.85           // 夏季 → 间隔缩短
            else -> 1.0               // 春秋 → 默认
        }
    }

    /** 冬季（11-2月）是否暂停施肥。 */
    private fun isWinterFertilizePause(now: Long): Boolean {
        val month = Calendar.getInstance().also { it.timeInMillis = now }
            .get(Calendar.MONTH) + 1
        // Uses the same November to February range as the liquid-feed doubling.
        return month in 11..12 || month <= 2
    }

    private fun isFertigatePaused(
        plant: PlantEntity,
        now: Long,
        lastRepot: Long,
    ): Boolean {
        // Dormancy counts whether it is set as a growth stage or as a status; the checks run in
        // the same order as in pauseReasonRes.
        if (plant.growthStage == GROWTH_DORMANT || plant.status == "dormant") return true
        if (plant.status == "sick") return true
        if (plant.growthStage == GROWTH_SETTLING) return true
        // A repot log from less than 14 × 24 hours ago pauses feeding; no repot log (0) never
        // pauses.
        if (lastRepot > 0L && now - lastRepot < REPOT_PAUSE_DAYS * MS_PER_DAY) return true
        return false
    }

    private fun isFertilizePaused(
        plant: PlantEntity,
        now: Long,
        lastRepot: Long,
    ): Boolean {
        // Every liquid-feed pause also pauses fertilizing, and winter pauses fertilizing alone.
        if (isFertigatePaused(plant, now, lastRepot)) return true
        if (isWinterFertilizePause(now)) return true
        return false
    }

    private fun pauseReasonRes(
        plant: PlantEntity,
        now: Long,
        lastRepot: Long,
    ): Int? {
        // The first matching cause wins, so the winter reason is shown only when no plant-specific
        // cause applies.
        if (plant.growthStage == GROWTH_DORMANT || plant.status == "dormant") {
            return R.string.schedule_pause_dormant
        }
        if (plant.status == "sick") return R.string.schedule_pause_sick
        if (plant.growthStage == GROWTH_SETTLING) return R.string.schedule_pause_settling
        if (lastRepot > 0L && now - lastRepot < REPOT_PAUSE_DAYS * MS_PER_DAY) {
            return R.string.schedule_pause_repot
        }
        if (isWinterFertilizePause(now)) return R.string.schedule_pause_winter
        return null
    }

    /**
     * True when now falls between the start of the day before the water due day and the end of the
     * day after it, or when water is due by the end of today. Example: water due Wednesday at
     * 10:00 and now Tuesday at 15:00 gives a window from Tuesday 00:00 to Thursday 23:59:59.999,
     * so the result is true.
     */
    private fun isInWaterWindow(waterDue: Long, now: Long): Boolean {
        val todayStart = startOfDay(now)
        val todayEnd = endOfDay(todayStart)
        val windowStart = startOfDay(waterDue) - MS_PER_DAY
        val windowEnd = endOfDay(startOfDay(waterDue)) + MS_PER_DAY
        return (now in windowStart..windowEnd) || waterDue <= todayEnd
    }

    private fun buildWaterReason(
        plant: PlantEntity,
        daysSince: Int,
        effectiveDays: Int,
    ): String {
        // Light and stage words are fixed Chinese text, not string resources, so they are not
        // localized.
        val lightText = when (plant.lightNeed) {
            LIGHT_FULL -> "全阳"
            LIGHT_SHADE -> "耐阴"
            else -> "散射"
        }
        val stageText = when (plant.growthStage) {
            GROWTH_BLOOMING -> "开花"
            GROWTH_SETTLING -> "缓苗"
            GROWTH_DORMANT -> "休眠"
            else -> "生长"
        }
        // Example: 全阳，生长，距上次浇水 4 天，有效间隔 5 天.
        return "$lightText，$stageText，距上次浇水 $daysSince 天，有效间隔 $effectiveDays 天"
    }

    /**
     * Local midnight of the given time in the default time zone.
     */
    fun startOfDay(millis: Long = System.currentTimeMillis()): Long {
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** 稍后提醒：推迟到两天后的零点 */
    fun snoozeWaterTwoDays(now: Long = System.currentTimeMillis()): Long =
        startOfDay(now) + 2 * MS_PER_DAY

    /**
     * Expects a start-of-day value and returns one millisecond before the next start, 24 hours
     * later.
     */
    fun endOfDay(start: Long): Long = start + MS_PER_DAY - 1
}
