/*
 * Picks the current solar term from a fixed table by comparing today's month and day with each
 * term's start date, then builds display subtitles that start with the current month. currentTerm
 * reads the device clock on each call. The subtitle methods read the month again on their own and
 * take any Term they are given. The private table is the only shared state.
 */
package com.example.androidemptyproject.data

import java.util.Calendar

object SolarTermTips {

    /**
     * Returns the term whose start date is the latest one on or before today; e.g. January 3
     * matches no start date, so 冬至 is kept.
     */
    fun currentTerm(): Term {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, which matches startMonth.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Before the first term of the year starts, the last term of the previous year still applies
        var current = terms.last()
        // The last matching term wins, so this relies on terms being in ascending date order; e.g.
        // March 10 matches 小寒 through 惊蛰 and ends on 惊蛰 (3, 6).
        for (term in terms) {
            // Months are compared first, and the day only counts within the same month; start days
            // are fixed, so they are the same in every year.
            val isAfter =
                month > term.startMonth ||
                    (month == term.startMonth && day >= term.startDay)
            if (isAfter) current = term
        }
        return current
    }

    /**
     * The month comes from the clock, not from the term, so on February 2 with 大寒 the result is
     * "2月 · 花信风".
     */
    fun subtitleForFlower(term: Term): String =
        "${Calendar.getInstance().get(Calendar.MONTH) + 1}月 · ${term.flowerSubtitle}"

    /**
     * Same format as subtitleForFlower, but uses vegSubtitle.
     */
    fun subtitleForVeg(term: Term): String {
        return "${Calendar.getInstance().get(Calendar.MONTH) + 1}月 · ${term.vegSubtitle}"
    }

    /**
     * startMonth runs from 1 to 12, and startDay is the first day of that month on which the term
     * applies.
     */
    data class Term(
        val name: String,
        val flowerSubtitle: String,
        val flowerQuote: String,
        val vegSubtitle: String,
        val vegQuote: String,
        val startMonth: Int,
        val startDay: Int
    )

    /**
     * Must stay in ascending order of (startMonth, startDay), because currentTerm keeps the last
     * match.
     */
    private val terms = listOf(
        Term("小寒", "花信风", "兰首，梅次，山茶三候。", "农事历", "农事初起，温室保温防寒。", 1, 5),
        Term("大寒", "花信风", "瑞雪兆丰年，盆栽入室防寒。", "农事历", "大棚加固，防冻防风。", 1, 20),
        Term("立春", "花信风", "春回大地，萌蘖初发。", "农事历", "备耕育苗，菜田覆膜。", 2, 4),
        Term("雨水", "花信风", "雨量渐增，注意盆土排水。", "农事历", "追肥打底，春菜播种。", 2, 19),
        Term("惊蛰", "花信风", "虫醒花开，病虫害开始防。", "农事历", "春耕大忙，修棚整畦。", 3, 6),
        Term("春分", "花信风", "昼夜平分，扦插播种正当时。", "农事历", "露地移栽，瓜果育苗。", 3, 21),
        Term("清明", "花信风", "清明时节雨纷纷，出行踏青。", "农事历", "播种瓜豆，采春茶。", 4, 5),
        Term("谷雨", "花信风", "雨生百谷，明显增加浇水频次。", "农事历", "水稻秧苗，蔬菜采摘。", 4, 20),
        Term("立夏", "花信风", "万物繁茂，遮阴防晒。", "农事历", "搭架引蔓，排涝防病。", 5, 6),
        Term("小满", "花信风", "籽粒渐满，忌盆内积水。", "农事历", "果园疏果，菜田除草。", 5, 21),
        Term("芒种", "花信风", "收麦种花，梅雨季来临。", "农事历", "抢收抢种，防汛防暑。", 6, 6),
        Term("夏至", "花信风", "日长至，强光需遮荫。", "农事历", "浇水降温，追肥壮株。", 6, 21),
        Term("小暑", "花信风", "温风始至，傍晚浇水。", "农事历", "田间管理，防蚜防霉。", 7, 7),
        Term("大暑", "花信风", "烈暑蒸腾，通风降温。", "农事历", "防暑节水，瓜果管理。", 7, 23),
        Term("立秋", "花信风", "暑气渐收，可扦插秋花。", "农事历", "秋播准备，整地施肥。", 8, 8),
        Term("处暑", "花信风", "秋意渐浓，减少氮肥。", "农事历", "结球类蔬菜，雨季防涝。", 8, 23),
        Term("白露", "花信风", "昼夜温差大，控水防病。", "农事历", "秋收秋种，贮藏备冬。", 9, 8),
        Term("秋分", "花信风", "平衡收获与播种。", "农事历", "大葱定植，薯类收获。", 9, 23),
        Term("寒露", "花信风", "露气寒冷，搬弱株入室。", "农事历", "播冬菜，收晚稻。", 10, 8),
        Term("霜降", "花信风", "初霜将至，盆栽防寒。", "农事历", "收大白菜，封冻前灌溉。", 10, 23),
        Term("立冬", "花信风", "水始冰，地始冻。植物入室，静待冬藏。", "农事历", "立冬不使牛，抓紧搭棚头。做好大棚蔬菜防冻。", 11, 7),
        Term("小雪", "花信风", "天地闭塞，减少浇水。", "农事历", "温室保温，库存冬菜。", 11, 22),
        Term("大雪", "花信风", "深冬将至，保温为主。", "农事历", "大棚除雪，防冻害。", 12, 7),
        Term("冬至", "花信风", "阴极阳生，室内补光。", "农事历", "农闲检修，来年备种。", 12, 22),
    )
}
