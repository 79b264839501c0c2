package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.root.RootManager

/**
 * Включает Kill Switch.
 * Повторно вызывает RootManager.refresh(), чтобы root-статус был актуальным.
 * Если сервис запущен — перезапускает его. Без root показывает toast.
 */
suspend fun enableRootKillSwitch(
    isRunning: Boolean,
    context: Context,
    isRootKillSwitchEnabled: MutableState<Boolean>,
) {
    // Root is re-checked on every call, so a lost root grant is caught here rather than relying on
    // an earlier result.
    if (RootManager.refresh()) {
        isRootKillSwitchEnabled.value = true
        MmkvManager.encodeSettings("pref_root_kill_switch", true)
        // Only a running service is restarted so it picks up the new setting. A stopped one stays
        // stopped.
        if (isRunning) LauncherManager.restartService(context)
    } else {
        // Without root, neither the switch state nor the stored preference is changed.
        context.toastError(R.string.toast_root_required)
    }
}
