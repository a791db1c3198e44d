/*
 * Maps care-dictionary parent type codes to Chinese display labels and a fixed display order,
 * treating null or blank codes as one empty group key.
 */
package com.example.androidemptyproject.data

/** 养护字典父类中文名。 */
object CareParentTypeLabels {
    private val labels = mapOf(
        "woody" to "木本花卉",
        "perennial" to "宿根花卉",
        "bulb" to "球根花卉",
        "foliage" to "观叶植物",
        "annual" to "一年生花卉",
        "succulent" to "多肉植物",
        "vegetable" to "蔬菜",
        "orchid" to "兰花",
        "aquatic" to "水生植物",
        "fern" to "蕨类植物"
    )

    val displayOrder = listOf(
        "woody",
        "perennial",
        "bulb",
        "foliage",
        "annual",
        "succulent",
        "vegetable",
        "orchid",
        "aquatic",
        "fern"
    )

    fun groupKey(parentTypeValue: String?): String = parentTypeValue?.trim().orEmpty()

    fun label(parentTypeValue: String?): String {
        val value = groupKey(parentTypeValue)
        // Null or whitespace-only codes are labelled 其它, while unmapped codes fall back to the
        // trimmed code itself.
        if (value.isEmpty()) return "其它"
        return labels[value] ?: value
    }

    /**
     * Known keys sort by their displayOrder position and unknown keys get Int.MAX_VALUE, so they
     * sort last and alphabetically among themselves, e.g. [zzz, fern, woody] becomes [woody, fern,
     * zzz].
     */
    fun sortKeys(keys: Collection<String>): List<String> =
        keys.sortedWith(compareBy({ displayOrder.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }, { it }))
}
