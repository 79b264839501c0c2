package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.InAppUpdateDialog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Header update banner, filter-dialog tiles and the in-app update dialog's download. */
@RunWith(RobolectricTestRunner::class)
class HeaderDialogsTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun headerShowsUpdateBannerAndItsTapCallsOnUpdateClick() {
        var clicks = 0
        compose.setContent {
            MaterialTheme {
                Column {
                    BunkerHeroHeader(isRunning = false, statusText = "", availableUpdateVersion = "v9.9.9",
                        onUpdateClick = { clicks++ }, onToggle = {}, onTestPing = {}, onUpdateSub = {})
                }
            }
        }
        compose.onNodeWithText(app.getString(R.string.bunker_hero_update_available, "v9.9.9")).assertIsDisplayed().performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun filterDialogTilesCallTheirCallbacks() {
        val calls = mutableListOf<String>()
        compose.setContent {
            MaterialTheme {
                BunkerFilterDialog(
                    hideOfflineServers = false, onToggleHideOffline = {}, doubleColumnDisplay = false,
                    onToggleDoubleColumn = {}, isAntiRknEnabled = false, onToggleAntiRkn = {},
                    onSortByPing = { calls += "sort" }, onRemoveInvalid = { calls += "invalid" },
                    onTelegramSos = { calls += "tg" }, onGenerateWarp = { calls += "warp" },
                    onSmartClean = { calls += "clean" }, onSpeedtestClick = { calls += "speed" },
                    onUpdateSub = { calls += "subs" }, onDismissRequest = {}
                )
            }
        }
        val tiles = listOf(
            R.string.header_tile_sort to "sort", R.string.header_tile_remove_invalid to "invalid",
            R.string.header_tile_telegram_sos to "tg", R.string.header_tile_warp to "warp",
            R.string.header_tile_smart_clean to "clean", R.string.header_tile_speedtest to "speed",
            R.string.header_tile_update_subs to "subs"
        )
        for ((res, name) in tiles) {
            compose.onNodeWithText(app.getString(res)).performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(name, calls.last())
        }
        compose.onNodeWithText(app.getString(R.string.header_tile_theme)).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.header_theme_stealth)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun updateDialogDownloadFromALocalServerReachesReady() {
        val apk = ByteArray(100_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        try {
            showDialogAndDownload("http://127.0.0.1:${server.address.port}/app.apk", R.string.header_update_ready)
            assertTrue(File(app.cacheDir, "updates/update.apk").readBytes().contentEquals(apk))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun updateDialogDownloadFromAnUnreachableServerReachesError() {
        val closedPort = ServerSocket(0).use { it.localPort }
        showDialogAndDownload("http://127.0.0.1:$closedPort/app.apk", R.string.header_update_error)
        compose.onNodeWithText("Повторить").assertIsDisplayed()
        compose.onNodeWithText("В браузере").assertIsDisplayed()
    }

    private fun showDialogAndDownload(url: String, expected: Int) {
        compose.setContent { MaterialTheme { InAppUpdateDialog("v9.9.9", "Notes", url) {} } }
        compose.onNodeWithText(app.getString(R.string.bunker_update_dialog_btn_now)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(app.getString(expected)).fetchSemanticsNodes().isNotEmpty() }
    }
}
