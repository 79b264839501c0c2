package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells the main screen that a setting changed which shapes its group tabs.
 */
object SettingsChangeManager {
    private val _setupGroupTab = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val setupGroupTab: SharedFlow<Unit> = _setupGroupTab.asSharedFlow()

    fun makeSetupGroupTab() {
        _setupGroupTab.tryEmit(Unit)
    }
}
