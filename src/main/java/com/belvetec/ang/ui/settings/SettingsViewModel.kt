package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.root.RootManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    // True while a root request runs; the top bar shows a progress line.
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // The system VPN settings entry is shown only when some activity handles the intent.
    private val _systemVpnSettingsAvailable = MutableStateFlow(
        Intent(Settings.ACTION_VPN_SETTINGS).resolveActivity(application.packageManager) != null
    )
    val systemVpnSettingsAvailable: StateFlow<Boolean> = _systemVpnSettingsAvailable.asStateFlow()

    /**
     * A duration such as "30s", "5m", "1h" or "1m30s" is returned trimmed; anything else gives null.
     */
    fun validateObservatoryDuration(value: String): String? {
        val text = value.trim()
        return text.takeIf { DURATION.matches(it) && it.any { c -> c in '1'..'9' } }
    }

    /** A positive integer is returned as text; anything else gives null. */
    fun validateObservatorySampling(value: String): String? =
        value.trim().toIntOrNull()?.takeIf { it > 0 }?.toString()

    /**
     * Asks for root; [onGranted] runs on the main thread once it is granted, otherwise an error
     * message is shown.
     */
    fun checkAndRequestRoot(onGranted: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            val granted = try {
                RootManager.requestRoot()
            } finally {
                _isLoading.value = false
            }
            if (granted) {
                onGranted()
            } else {
                getApplication<Application>().toastError(R.string.toast_root_required)
            }
        }
    }

    private companion object {
        val DURATION = Regex("^(\\d+(ms|s|m|h))+$")
    }
}
