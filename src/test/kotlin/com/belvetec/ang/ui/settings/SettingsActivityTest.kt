/*
 * Drives SettingsActivity through Compose semantics under Robolectric and checks the results in
 * MMKV, ThemeManager and the foreground notification. The helpers find rows by their localised
 * title and scroll them into view before clicking. pickListValue maps a stored value to its
 * display entry through parallel entries/values arrays and clicks the radio button with that text.
 * editValue replaces the dialog's text field and confirms with OK. The tests cover persistence
 * across recreation, rejection of invalid observatory input, palette propagation, language
 * switching and snackbar messages.
 */
package com.belvetec.ang.ui.settings

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.ServiceControl
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.ui.compose.AppMessages
import com.belvetec.ang.ui.compose.BunkerThemePalette
import com.belvetec.ang.ui.compose.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.SoftReference
import java.util.Locale

/** The settings screen stores what is changed, validates, themes and switches language. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<SettingsActivity>()

    private fun str(id: Int) = compose.activity.getString(id)

    /**
     * performScrollTo brings a row that may lie below the visible area into view before
     * performClick.
     */
    private fun clickRow(id: Int) = compose.onNodeWithText(str(id)).performScrollTo().performClick()

    /** Opens the list item [titleId] and picks the entry whose value is [value]. */
    private fun pickListValue(titleId: Int, entriesId: Int, values: List<String>, value: String): String {
        // The entries and values arrays are parallel, so value i is shown as entry i. For example,
        // a value at index 1 picks entry 1. A value missing from values gives index -1, and the
        // array access then throws.
        val entry = compose.activity.resources.getStringArray(entriesId)[values.indexOf(value)]
        clickRow(titleId)
        // Matching the RadioButton role as well as the text keeps the row's summary, which can
        // show the same entry text, from being clicked.
        compose.onNode(hasText(entry) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).performClick()
        compose.waitForIdle()
        return entry
    }

    private fun editValue(titleId: Int, text: String) {
        clickRow(titleId)
        // onNode fails unless exactly one node accepts text input, so the dialog must contain a
        // single editable field.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText(str(R.string.composekit_ok)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun switchListAndEditAreStoredAndReadBackAfterRecreation() {
        clickRow(R.string.title_pref_speed_enabled)
        val values = compose.activity.resources.getStringArray(R.array.vpn_bypass_lan_value).toList()
        // Takes the first value that differs from the stored one (default "1"), so the pick is a
        // real change whatever the starting state.
        val newValue = values.first { it != MmkvManager.decodeSettingsString("pref_vpn_bypass_lan", "1") }
        val entry = pickListValue(R.string.title_pref_vpn_bypass_lan, R.array.vpn_bypass_lan, values, newValue)
        editValue(R.string.title_pref_vpn_mtu, "1400")

        assertTrue(MmkvManager.decodeSettingsBool("pref_speed_enabled", false))
        assertEquals(newValue, MmkvManager.decodeSettingsString("pref_vpn_bypass_lan"))
        assertEquals("1400", MmkvManager.decodeSettingsString("pref_vpn_mtu"))

        // After the activity is rebuilt, the rows must show the stored values.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.title_pref_speed_enabled)).performScrollTo().assertIsOn()
        // performScrollTo fails when no node matches both the title and the entry text, so this
        // line acts as the assertion.
        compose.onNode(hasText(str(R.string.title_pref_vpn_bypass_lan)) and hasText(entry)).performScrollTo()
        compose.onNode(hasText(str(R.string.title_pref_vpn_mtu)) and hasText("1400")).performScrollTo()
    }

    @Test
    fun invalidObservatoryDurationLeavesStoredOne() {
        clickRow(R.string.title_observatory_settings)
        editValue(R.string.title_pref_observatory_least_ping_interval, "45s")
        assertEquals("45s", MmkvManager.decodeSettingsString("pref_observatory_least_ping_interval"))
        // "soon" is rejected, so the earlier "45s" remains stored.
        editValue(R.string.title_pref_observatory_least_ping_interval, "soon")
        assertEquals("45s", MmkvManager.decodeSettingsString("pref_observatory_least_ping_interval"))

        val vm = SettingsViewModel(compose.activity.application)
        // Surrounding spaces are trimmed before validation. An unknown unit such as "5x" gives
        // null, and a sampling count of 0 is rejected while 3 is accepted.
        assertEquals("1h", vm.validateObservatoryDuration(" 1h "))
        assertNull(vm.validateObservatoryDuration("5x"))
        assertEquals("3", vm.validateObservatorySampling("3"))
        assertNull(vm.validateObservatorySampling("0"))
    }

    /**
     * A minimal service, built by Robolectric, whose shadow records the last foreground
     * notification.
     */
    class FakeService : Service() {
        override fun onBind(intent: Intent?) = null
    }

    @Test
    fun paletteReachesThemeManagerAndNotificationColour() {
        val ids = BunkerThemePalette.values().map { it.id }
        pickListValue(R.string.title_pref_theme_palette, R.array.bunker_theme_palette_entries, ids, "arctic_cyan")
        assertEquals(BunkerThemePalette.ARCTIC_CYAN, ThemeManager.themePalette.value)

        val service = Robolectric.buildService(FakeService::class.java).create().get()
        // The notification is read from this fake service through its shadow. The finally block
        // clears the control again so later tests do not see it.
        CoreServiceManager.serviceControl = SoftReference(object : ServiceControl {
            override fun getService(): Service = service
            override fun startService() {}
            override fun stopService() {}
        })
        try {
            NotificationManager.showNotification(null)
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals(BunkerThemePalette.ARCTIC_CYAN.notifColorInt, notification.color)
        } finally {
            NotificationManager.cancelNotification()
            CoreServiceManager.serviceControl = null
        }
    }

    @Test
    fun pickingRussianShowsRussianTexts() {
        // Resolves the Russian title through a configuration context, which leaves the activity's
        // own locale unchanged.
        val ru = compose.activity.createConfigurationContext(
            Configuration(compose.activity.resources.configuration).apply { setLocale(Locale("ru")) }
        ).getString(R.string.title_settings)
        // This guard matters because, if both titles were equal, the final check would pass
        // without any language switch.
        assertNotEquals(ru, str(R.string.title_settings))
        val values = compose.activity.resources.getStringArray(R.array.language_select_value).toList()
        pickListValue(R.string.title_language, R.array.language_select, values, "ru")
        compose.waitForIdle()
        assertEquals("ru", MmkvManager.decodeSettingsString("pref_language"))
        // The title now appears in Russian, which shows the activity applied the picked locale.
        compose.onNodeWithText(ru).assertExists()
    }

    @Test
    fun postedMessageAppearsInSnackbar() {
        // Lets the screen finish composing before the message is posted.
        compose.waitForIdle()
        AppMessages.post("Hello from AppMessages", isError = true)
        // The snackbar appears asynchronously, so the test polls for up to five seconds for the
        // message text.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Hello from AppMessages")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
