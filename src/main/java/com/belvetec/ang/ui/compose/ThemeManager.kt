/*
 * Holds the app's appearance settings as StateFlows. They are seeded from MmkvManager settings
 * when the object is first used and are exposed to observers as read-only flows. Each setter
 * writes the new value to storage before publishing it. Two setters also change a second setting:
 * choosing a palette turns dynamic color off, and choosing a non-blank wallpaper turns stealth
 * mode off. refresh re-reads every key with the same defaults used at initialization, bringing the
 * flows back in line with storage.
 */
package com.belvetec.ang.ui.compose

import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeManager {
    /**
     * The ?: "0" covers a null from the decoder, so this flow never holds null.
     */
    private val _themeMode = MutableStateFlow(MmkvManager.decodeSettingsString("pref_ui_mode_night", "0") ?: "0")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _dynamicColorEnabled = MutableStateFlow(MmkvManager.decodeSettingsBool("pref_dynamic_color", false))
    val dynamicColorEnabled: StateFlow<Boolean> = _dynamicColorEnabled.asStateFlow()

    // Theme Palette state
    private val _themePalette = MutableStateFlow(
        BunkerThemePalette.fromId(MmkvManager.decodeSettingsString("pref_theme_palette", "cyber_violet"))
    )
    val themePalette: StateFlow<BunkerThemePalette> = _themePalette.asStateFlow()

    // Custom wallpaper state
    private val _customWallpaper = MutableStateFlow(
        MmkvManager.decodeSettingsString("pref_custom_wallpaper")?.takeIf { it.isNotBlank() }
    )
    val customWallpaper: StateFlow<String?> = _customWallpaper.asStateFlow()

    private val _isStealthMode = MutableStateFlow(MmkvManager.decodeSettingsBool("pref_stealth_mode", false))
    val isStealthMode: StateFlow<Boolean> = _isStealthMode.asStateFlow()

    fun setThemeMode(mode: String) {
        MmkvManager.encodeSettings("pref_ui_mode_night", mode)
        _themeMode.value = mode
    }

    fun setStealthMode(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_stealth_mode", enabled)
        _isStealthMode.value = enabled
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_dynamic_color", enabled)
        _dynamicColorEnabled.value = enabled
    }

    fun setThemePalette(palette: BunkerThemePalette) {
        MmkvManager.encodeSettings("pref_theme_palette", palette.id)
        // Disable dynamic colors when a palette is explicitly selected
        if (_dynamicColorEnabled.value) {
            setDynamicColorEnabled(false)
        }
        _themePalette.value = palette
    }

    fun setCustomWallpaper(path: String?) {
        // A null path is stored as an empty string. The isNotBlank checks here and on every read
        // map it back to null.
        MmkvManager.encodeSettings("pref_custom_wallpaper", path ?: "")
        _customWallpaper.value = path?.takeIf { it.isNotBlank() }
        // Selecting a wallpaper turns stealth mode off
        if (!path.isNullOrBlank()) {
            setStealthMode(false)
        }
    }

    fun refresh() {
        _themeMode.value = MmkvManager.decodeSettingsString("pref_ui_mode_night", "0") ?: "0"
        _dynamicColorEnabled.value = MmkvManager.decodeSettingsBool("pref_dynamic_color", false)
        _themePalette.value = BunkerThemePalette.fromId(MmkvManager.decodeSettingsString("pref_theme_palette", "cyber_violet"))
        _customWallpaper.value = MmkvManager.decodeSettingsString("pref_custom_wallpaper")?.takeIf { it.isNotBlank() }
        _isStealthMode.value = MmkvManager.decodeSettingsBool("pref_stealth_mode", false)
    }
}
