/*
 * Keeps user-added plant tags in MMKVStore as one separator-joined string and lists them after the
 * fixed preset tags.
 */
package com.example.androidemptyproject.util

object PlantTagPrefs {

    private const val KEY_CUSTOM_TAGS = "plant_custom_tags"

    val presetTags: List<String> = listOf("阳台", "地栽", "多肉", "月季", "蔬菜")

    fun getCustomTags(): List<String> {
        val raw = MMKVStore.getString(KEY_CUSTOM_TAGS, "")
        if (raw.isEmpty()) return emptyList()
        return raw.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Presets come first, and a custom tag equal to a preset appears only once.
     */
    fun allSelectableTags(): List<String> = (presetTags + getCustomTags()).distinct()

    fun addCustomTag(tag: String) {
        val t = tag.trim()
        if (t.isEmpty()) return
        val updated = (getCustomTags() + t).distinct()
        saveCustom(updated)
    }

    /**
     * Matches exactly, without trimming, so only the exact stored tag string removes it.
     */
    fun removeCustomTag(tag: String) {
        saveCustom(getCustomTags().filter { it != tag })
    }

    private fun saveCustom(tags: List<String>) {
        MMKVStore.putString(KEY_CUSTOM_TAGS, tags.joinToString(SEP))
    }

    private const val SEP = "\u0001"
}
