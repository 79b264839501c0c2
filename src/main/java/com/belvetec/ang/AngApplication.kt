/*
 * Sets up MMKV storage and then the app locale once, each time the application process starts.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MmkvManager.init(this)
        AppLocaleManager.init(this)
    }
}
