/*
 * Application entry point that initializes MMKV storage first, then sets up NetworkManager with
 * logging enabled.
 */
package com.example.androidemptyproject

import android.app.Application
import com.example.androidemptyproject.net.http.NetworkManager
import com.tencent.mmkv.MMKV

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        NetworkManager.init(
            context = this,
            enableLog = true
        )
    }
}
