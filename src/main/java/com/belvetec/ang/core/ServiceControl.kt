package com.belvetec.ang.core

import android.app.Service

/**
 * What the running service offers to the rest of the app through CoreServiceManager.serviceControl.
 */
interface ServiceControl {
    fun getService(): Service

    fun startService()

    fun stopService()
}
