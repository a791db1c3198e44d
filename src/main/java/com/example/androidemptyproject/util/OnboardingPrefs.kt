/*
 * Stores one flag in MMKVStore that marks onboarding as done; an absent flag means not completed.
 */
package com.example.androidemptyproject.util

/** 首次使用引导是否已完成。 */
object OnboardingPrefs {
    private const val KEY_DONE = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_DONE, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_DONE, true)
    }
}
