/*
 * Checks the per-app proxy preset tabs against a faked package list under Robolectric. A rule
 * chain first initialises MMKV and registers five packages with the shadow package manager, and
 * only then launches PerAppProxyActivity. The test clicks three preset tabs and then one app row.
 * After each click it reads the stored comma-separated package set and the mode flags straight
 * from MMKV. Each tab click replaces the set with the installed members of its group, and a row
 * click adds to that set.
 */
package com.belvetec.ang.ui.perappproxy

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The preset tabs mark the installed apps of their group, stored as the VPN service reads them. */
@RunWith(RobolectricTestRunner::class)
class PerAppProxyActivityTest {
    /**
     * Each tab matches a subset of these packages, and com.example.notes ends up in none of the
     * three tab results, so it is the one toggled by hand at the end.
     */
    private val installed = listOf("org.telegram.messenger", "com.whatsapp", "ru.sberbankmobile", "com.discord", "com.example.notes")

    /** Installs the packages before the activity starts, so its list shows them. */
    private val installApps = object : ExternalResource() {
        // MMKV must be initialised here, because the activity's first read and serviceSet both go
        // through MmkvManager.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            MmkvManager.init(app)
            installed.forEach { pkg ->
                shadowOf(app.packageManager).installPackage(
                    PackageInfo().apply {
                        packageName = pkg
                        applicationInfo = ApplicationInfo().apply {
                            packageName = pkg
                            nonLocalizedLabel = "App $pkg"
                        }
                    },
                )
            }
        }
    }
    private val composeRule = createAndroidComposeRule<PerAppProxyActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(installApps).around(composeRule)

    /** What BunkerVpnService.setupTun reads. */
    private fun serviceSet(): Set<String> =
        MmkvManager.decodeSettingsString("pref_per_app_proxy_set", "").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    @Test
    fun presetTabsMarkInstalledApps() {
        // The app list fills in asynchronously, so the test waits up to ten seconds for the
        // com.example.notes row before clicking any tab.
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodes(hasText("com.example.notes")).fetchSemanticsNodes().isNotEmpty()
        }

        composeRule.onNodeWithText("📱 Соцсети и ИИ").performClick()
        composeRule.waitForIdle()
        assertEquals(setOf("org.telegram.messenger", "com.whatsapp"), serviceSet())
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy"))
        assertFalse(MmkvManager.decodeSettingsBool("pref_bypass_apps"))

        composeRule.onNodeWithText("🏦 Белый РФ").performClick()
        composeRule.waitForIdle()
        assertEquals(setOf("ru.sberbankmobile"), serviceSet())
        // This tab turns pref_bypass_apps on, and the next tab turns it off again, so the flag
        // follows the tab clicked last.
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps"))

        composeRule.onNodeWithText("🎯 Дискорд").performClick()
        composeRule.waitForIdle()
        assertEquals(setOf("com.discord"), serviceSet())
        assertFalse(MmkvManager.decodeSettingsBool("pref_bypass_apps"))

        // A row's checkbox adds its app to the same set.
        composeRule.onNodeWithText("com.example.notes").performClick()
        composeRule.waitForIdle()
        // The row click keeps the set of the last tab and adds the row's package to it.
        assertEquals(setOf("com.discord", "com.example.notes"), serviceSet())
    }
}
