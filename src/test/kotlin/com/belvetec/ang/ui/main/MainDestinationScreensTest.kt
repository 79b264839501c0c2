/*
 * Robolectric tests that render MainDestinationDialog in a bare ComponentActivity and drive it
 * through a snapshot state, plus a round trip of writeBackup and restoreBackup. A rule chain
 * registers the host activity before the compose rule launches it. The destination test first
 * checks that each destination shows a text only its screen has. It then adds a subscription,
 * flips the routing mode, and checks that a destination handled elsewhere dismisses itself. The
 * backup test routes one content URI to a cache file in both directions, so a written backup can
 * be read back after its server is removed.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.compose.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The drawer destinations that MainDestinationDialog shows, and backup / restore. */
@RunWith(RobolectricTestRunner::class)
class MainDestinationScreensTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The test host activity is not in the app's manifest. */
    private val registerHost = object : ExternalResource() {
        // Registers the host activity with the shadow package manager, so the compose rule can
        // start it.
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * registerHost must run before composeRule, or the host activity is not yet known when the
     * compose rule launches it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(registerHost).around(composeRule)

    @Test
    fun eachDestinationOpensItsScreen() {
        // MMKV is set up before MainViewModel is built on the same storage.
        MmkvManager.init(app)
        val viewModel = MainViewModel(app)
        // A snapshot state, so each change recomposes the content. null shows no dialog, and
        // onDismiss sets it back to null.
        var destination by mutableStateOf<MainDestination?>(null)
        composeRule.setContent {
            AppTheme { destination?.let { MainDestinationDialog(it, viewModel, onDismiss = { destination = null }) } }
        }
        // Each destination is paired with a text that only its own screen shows.
        val shows = mapOf(
            MainDestination.Subscriptions to app.getString(R.string.dest_subscriptions),
            MainDestination.Routing to app.getString(R.string.dest_routing_ru_direct),
            MainDestination.UserAssets to app.getString(R.string.dest_user_assets_title),
            MainDestination.BackupRestore to app.getString(R.string.dest_backup_export),
            MainDestination.Logcat to app.getString(R.string.dest_logcat),
            MainDestination.About to "https://t.me/example_channel",
        )
        // Each destination is shown, checked, then cleared. runOnIdle makes each state change
        // happen while the UI is idle, between compositions.
        shows.forEach { (dest, text) ->
            composeRule.runOnIdle { destination = dest }
            composeRule.onNodeWithText(text).assertExists()
            composeRule.runOnIdle { destination = null }
        }

        // Subscriptions: add one through its dialog.
        composeRule.runOnIdle { destination = MainDestination.Subscriptions }
        // Adds a subscription through the screen's add dialog and checks that the URL reached
        // MMKV's subscription list.
        composeRule.onNodeWithContentDescription(app.getString(R.string.dest_subscription_add)).performClick()
        composeRule.onNodeWithText(app.getString(R.string.dest_subscription_url)).performTextInput("http://127.0.0.1:9/sub")
        composeRule.onNodeWithText(app.getString(R.string.dest_save)).performClick()
        composeRule.waitForIdle()
        assertTrue(MmkvManager.decodeSubscriptions().any { it.second.url == "http://127.0.0.1:9/sub" })

        // Routing: picking the other mode stores it.
        composeRule.runOnIdle { destination = MainDestination.Routing }
        // Reads the current mode and taps the other one, so the test passes whichever mode it
        // starts in.
        val antiRkn = SettingsManager.isAntiRknRoutingEnabled()
        val other = if (antiRkn) R.string.dest_routing_full_tunnel else R.string.dest_routing_ru_direct
        composeRule.onNodeWithText(app.getString(other)).performClick()
        composeRule.runOnIdle { assertEquals(!antiRkn, SettingsManager.isAntiRknRoutingEnabled()) }

        // A destination shown elsewhere closes at once.
        composeRule.runOnIdle { destination = MainDestination.Settings }
        composeRule.waitForIdle()
        assertNull(destination)
    }

    @Test
    fun backupThenRestoreBringsServersBack() {
        MmkvManager.init(app)
        // encodeServerConfig returns the guid the profile is stored under. That guid is checked
        // again after the restore.
        val guid = MmkvManager.encodeServerConfig(
            "",
            ProfileItem(EConfigType.VLESS, remarks = "Backup me", server = "127.0.0.1", serverPort = "443"),
        )
        // The document the picker would hand back, kept in a file of the test.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/bunker_backup.json")
        // The suppliers open a new stream on each call, unlike a single registered stream. This
        // lets the same URI be written by the backup and then read by the restore.
        val file = File(app.cacheDir, "bunker_backup.json")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // writeBackup must report success, and the file must contain the server's remark.
        assertTrue(writeBackup(app, uri))
        assertTrue(file.readText().contains("Backup me"))

        // The server is removed so that the restore has something to bring back.
        MmkvManager.removeServer(guid)
        assertTrue(guid !in MmkvManager.decodeServerList())

        // The restore must report success and bring back the same guid with the same remark.
        assertTrue(restoreBackup(app, uri))
        assertTrue(guid in MmkvManager.decodeServerList())
        assertEquals("Backup me", MmkvManager.decodeServerConfig(guid)?.remarks)
    }
}
