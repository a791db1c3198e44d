package com.example.androidemptyproject

import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.example.androidemptyproject.data.local.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests: a fresh database per test and waiting for coroutines and Room. */
object TestSupport {

    /** Drops the database singleton kept by a previous test, so each test starts empty. */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** FileProvider keeps the folders of the first test that used it, while each test has its own. */
    fun forgetFileProviderFolders() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until [done] holds; Room and OkHttp finish their work on other threads. */
    fun waitUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    fun View.clickById(id: Int) {
        check(findViewById<View>(id).performClick()) { "view not clickable" }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
