/*
 * Holds a fixed table of seven climate regions, each with an emoji, a province list and a climate
 * note, and looks them up by exact region name. Display order comes from a separate list rather
 * than from the map. Any name not in the table yields null.
 */
package com.example.androidemptyproject.data

/**
 * 全局气候区域数据，本地硬编码。
 */
object RegionClimate {

    /**
     * Must stay in sync with the map keys, or info returns null for a region that is still listed
     * for display.
     */
    val orderedRegions = listOf("华北", "华东", "华中", "华南", "西南", "东北", "西北")

    /**
     * Kept private so that callers go through info. Each key repeats the region field of its
     * value.
     */
    private val map = mapOf(
        "华北" to RegionClimateInfo(
            region = "华北",
            emoji = "\uD83C\uDF33",  // 🌳
            provinces = "华北：河南、山东、河北、山西、北京、天津、陕西中部",
            climate = "四季分明，冬季寒冷干燥，夏季炎热多雨。属 USDA 耐寒 5–6 区（冬季最低约 -29～-18℃）。",
        ),
        "华东" to RegionClimateInfo(
            region = "华东",
            emoji = "\uD83C\uDF27\uFE0F",  // 🌧️
            provinces = "华东：江苏、安徽、浙江、上海、江西、福建",
            climate = "湿润亚热带气候，梅雨明显，适植多样花卉与蔬菜。",
        ),
        "华中" to RegionClimateInfo(
            region = "华中",
            emoji = "\uD83D\uDD25",  // 🔥
            provinces = "华中：湖北、湖南、河南南部",
            climate = "四季分明，夏季炎热，丘陵与平原兼有。",
        ),
        "华南" to RegionClimateInfo(
            region = "华南",
            emoji = "\uD83C\uDF34",  // 🌴
            provinces = "华南：广东、广西、海南、港澳",
            climate = "南亚热带至热带，冬短夏长，霜冻少。",
        ),
        "西南" to RegionClimateInfo(
            region = "西南",
            emoji = "\u26F0\uFE0F",  // ⛰️
            provinces = "西南：四川、重庆、云南、贵州、西藏",
            climate = "垂直气候带明显，盆地冬暖、高原凉。",
        ),
        "东北" to RegionClimateInfo(
            region = "东北",
            emoji = "\u2744\uFE0F",  // ❄️
            provinces = "东北：辽宁、吉林、黑龙江",
            climate = "冬季严寒漫长，春季回暖晚，耐寒植物为主。",
        ),
        "西北" to RegionClimateInfo(
            region = "西北",
            emoji = "\uD83C\uDFDC\uFE0F",  // 🏜️
            provinces = "西北：陕西北部、甘肃、宁夏、青海、新疆",
            climate = "干旱少雨，昼夜温差大，注意灌溉与防风。",
        ),
    )

    /**
     * Returns null for any name outside the seven keys, such as an English or misspelled region
     * name.
     */
    fun info(region: String): RegionClimateInfo? = map[region]
}
