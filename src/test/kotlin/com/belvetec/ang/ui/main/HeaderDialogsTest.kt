/*
 * Robolectric Compose tests for the main screen's header banner, the filter dialog's tiles, the
 * in-app update dialog's download, and the real MainActivity's drawer. The first class hosts
 * single composables in a bare ComponentActivity. A rule chain registers that activity with the
 * shadow package manager before the compose rule launches it. The download tests serve an APK from
 * a JDK HttpServer on loopback, or point at a port with no listener, then poll for the dialog's
 * ready or error text. The drawer class tunnels the update check through a LocalTlsProxy set as
 * the JVM-wide ProxySelector and feeds picker results back through the shadow activity and content
 * resolver. It then checks MMKV settings, ThemeManager state and files on disk.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.InAppUpdateDialog
import com.belvetec.ang.handler.LocalTlsProxy
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.withTrustAllTls
import com.belvetec.ang.ui.compose.ThemeManager
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

/** Header update banner, filter-dialog tiles and the in-app update dialog's download. */
@RunWith(RobolectricTestRunner::class)
class HeaderDialogsTest {
    /**
     * Read through a getter on each use, so nothing is captured when the test instance is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    /**
     * Order matters: the outer resource adds ComponentActivity, which the test host activity needs
     * because it is not in the app's manifest, and this must happen before the compose rule starts
     * that activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun headerShowsUpdateBannerAndItsTapCallsOnUpdateClick() {
        // Counts taps so the test can check that the banner calls onUpdateClick exactly once.
        var clicks = 0
        compose.setContent {
            MaterialTheme {
                Column {
                    BunkerHeroHeader(isRunning = false, statusText = "", availableUpdateVersion = "v9.9.9",
                        onUpdateClick = { clicks++ }, onToggle = {}, onTestPing = {}, onUpdateSub = {})
                }
            }
        }
        // The banner text is the resource formatted with the version string, so the node is found
        // by formatting the same resource with "v9.9.9".
        compose.onNodeWithText(app.getString(R.string.bunker_hero_update_available, "v9.9.9")).assertIsDisplayed().performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun serviceBadgesTakeTheGroupWhenTheCurrentRemarkNamesNoService() {
        // Builds a cache entry whose remark fills both the first argument and the profile's
        // remarks, with the given delay.
        fun server(remark: String, delay: Long) = ServersCache(remark, ProfileItem(EConfigType.VLESS, remarks = remark), delay)
        // "Thailand" holds the letters AI but names no service.
        val badges = detectBunkerServices("Thailand 1", listOf(server("DE-YT-1", 40), server("Thailand 1", 60)), false, 0)
        // The current remark "Thailand 1" names no service, so the badges come from the group.
        // "DE-YT-1" turns yt on, and tg and ai stay off. The map comparison ignores order but
        // demands exactly these three ids.
        assertEquals(mapOf("yt" to true, "tg" to false, "ai" to false), badges.associate { it.id to it.isAvailable })
    }

    @Test
    fun filterDialogTilesCallTheirCallbacks() {
        // Each callback appends its own name, so the last entry shows which callback the latest
        // tap reached.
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
        // Pairs each tile's label resource with the name its callback records. The theme tile has
        // no callback here and is checked separately below.
        val tiles = listOf(
            R.string.header_tile_sort to "sort", R.string.header_tile_remove_invalid to "invalid",
            R.string.header_tile_telegram_sos to "tg", R.string.header_tile_warp to "warp",
            R.string.header_tile_smart_clean to "clean", R.string.header_tile_speedtest to "speed",
            R.string.header_tile_update_subs to "subs"
        )
        // Each tile is scrolled into view before the click because the dialog may be taller than
        // the screen. Comparing the last entry, rather than the list size, also catches a tile
        // wired to another tile's callback.
        for ((res, name) in tiles) {
            compose.onNodeWithText(app.getString(res)).performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(name, calls.last())
        }
        // The theme tile opens its choices instead of calling back, so the test checks that the
        // stealth option appears.
        compose.onNodeWithText(app.getString(R.string.header_tile_theme)).performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.header_theme_stealth)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun updateDialogDownloadFromALocalServerReachesReady() {
        // 100,000 bytes whose values wrap through the byte range, so a truncated or reordered
        // download fails the contentEquals check below.
        val apk = ByteArray(100_000) { it.toByte() }
        // Port 0 makes the system choose a free port, which the test reads back from
        // server.address.port to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The declared length equals the body size, so the client receives a fixed-length
            // response.
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        try {
            showDialogAndDownload("http://127.0.0.1:${server.address.port}/app.apk", R.string.header_update_ready)
            // The finished download must sit at cacheDir/updates/update.apk with exactly the
            // served bytes.
            assertTrue(File(app.cacheDir, "updates/update.apk").readBytes().contentEquals(apk))
            // Once the download is ready, the dialog starts an ACTION_VIEW intent with the APK
            // MIME type and the read-permission grant flag, which lets the receiving app read the
            // URI it is handed.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            // Runs in finally so the server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun updateDialogDownloadFromAnUnreachableServerReachesError() {
        // Binding a ServerSocket on port 0 and closing it right away gives a port that has just
        // been free and now has no listener, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        showDialogAndDownload("http://127.0.0.1:$closedPort/app.apk", R.string.header_update_error)
        // The error state offers two buttons whose Russian labels are matched as literals rather
        // than through resources.
        compose.onNodeWithText("Повторить").assertIsDisplayed()
        compose.onNodeWithText("В браузере").assertIsDisplayed()
    }

    /**
     * Shared by both download tests. It shows the dialog with an empty dismiss lambda, taps the
     * download-now button, then polls up to 15 seconds for the expected text, because the result
     * is not present when the click returns.
     */
    private fun showDialogAndDownload(url: String, expected: Int) {
        compose.setContent { MaterialTheme { InAppUpdateDialog("v9.9.9", "Notes", url) {} } }
        compose.onNodeWithText(app.getString(R.string.bunker_update_dialog_btn_now)).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(app.getString(expected)).fetchSemanticsNodes().isNotEmpty() }
    }
}

/**
 * The real MainActivity's drawer: Check update, Custom theme's wallpaper, and the Advanced
 * screens: messages on top, a failed asset import, the routing choice.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityDrawerTest {
    /**
     * Launches the real MainActivity, so the drawer, MMKV and the view model are the app's own.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Formats string resources against the running activity, with optional format arguments.
     */
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Opens the drawer through its content description, then taps the item with the given label.
     */
    private fun openDrawerItem(id: Int) {
        compose.onNodeWithContentDescription(str(R.string.mainui_open_drawer)).performClick()
        compose.onNodeWithText(str(id)).performClick()
    }

    /**
     * "Advanced" is matched as a literal label. Both it and the item are scrolled into view
     * because the drawer may be taller than the screen.
     */
    private fun openAdvancedItem(id: Int) {
        compose.onNodeWithContentDescription(str(R.string.mainui_open_drawer)).performClick()
        compose.onNodeWithText("Advanced").performScrollTo().performClick()
        compose.onNodeWithText(str(id)).performScrollTo().performClick()
    }

    /**
     * Polls the semantics tree for up to 15 seconds until at least one node shows the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checkUpdateOpensTheUpdateDialogWhenTheUpdateHostAnswersANewerVersion() {
        // Reports a version newer than the app's. The download URL is never fetched in this test.
        val json = """{"version":"9.9.9","tagName":"v9.9.9","releaseNotes":"Fixes","downloadUrl":"https://x/a.apk"}"""
        // setDefault changes the selector for the whole JVM, so the old one is kept and restored
        // in finally, which stops it leaking into other tests.
        val oldSelector = ProxySelector.getDefault()
        // The proxy answers every request with the JSON bytes and is closed by use when the block
        // ends.
        LocalTlsProxy { json.toByteArray() }.use { proxy ->
            // The direct fetch of the fixed https URL is tunnelled to the local proxy, which answers it itself.
            ProxySelector.setDefault(object : ProxySelector() {
                // Every URI is routed to the local proxy as an HTTP proxy. connectFailed ignores
                // failures.
                override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.port)))
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
            try {
                withTrustAllTls {
                    openDrawerItem(R.string.dest_check_update)
                    // The dialog title is formatted with the tag name, and the release notes
                    // appear as its body.
                    waitForText(str(R.string.header_update_title, "v9.9.9"))
                    compose.onNodeWithText("Fixes").assertIsDisplayed()
                }
            } finally {
                ProxySelector.setDefault(oldSelector)
            }
        }
    }

    @Test
    fun checkUpdateSaysTheCheckFailedWhenNoUpdateHostAnswers() {
        // No proxy is set here, so the update check cannot reach its host and must end in the
        // check-failed message.
        openDrawerItem(R.string.dest_check_update)
        waitForText(str(R.string.header_update_check_failed))
    }

    @Test
    fun wallpaperPickStoresACopyAndResetClearsIt() {
        // Encodes a 4×4 bitmap as PNG bytes to act as the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = Uri.parse("content://picker/wall.png")
        // registerInputStream gives one stream object, so the picked URI can be read only once in
        // this test.
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, png.inputStream())
        openDrawerItem(R.string.dest_custom_theme)
        compose.onNodeWithText(str(R.string.bunker_import_wallpaper)).performClick()

        val shadow = shadowOf(compose.activity)
        // The wallpaper button starts ACTION_GET_CONTENT for a result. receiveResult hands the
        // registered URI back as if a picker had returned it.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The dialog stays open and offers the reset once the copy is set
        waitForText(str(R.string.bunker_reset_wallpaper))
        compose.onNodeWithText(str(R.string.bunker_custom_theme_has_wallpaper)).assertIsDisplayed()
        // The copy's path is held in ThemeManager's state. The file must sit directly in filesDir,
        // hold the same bytes, and match the path saved under pref_custom_wallpaper.
        val copy = File(ThemeManager.customWallpaper.value!!)
        assertEquals(compose.activity.filesDir, copy.parentFile)
        assertTrue(copy.readBytes().contentEquals(png))
        assertEquals(copy.path, MmkvManager.decodeSettingsString("pref_custom_wallpaper"))

        // Reset must clear the state, leave the setting reading back as an empty string, and
        // delete the copied file.
        compose.onNodeWithText(str(R.string.bunker_reset_wallpaper)).performClick()
        compose.waitForIdle()
        assertNull(ThemeManager.customWallpaper.value)
        assertEquals("", MmkvManager.decodeSettingsString("pref_custom_wallpaper"))
        assertFalse(copy.exists())
    }

    @Test
    fun messagesShowInAnOpenDrawerScreensWindow() {
        openAdvancedItem(R.string.dest_logcat)
        val copy = str(R.string.dest_logcat_copy)
        compose.onNodeWithContentDescription(copy).performClick()
        // Shown beside the screen's own buttons, not only in the main window under it.
        compose.waitUntil(10_000) {
            // The copied message must be a node that has an ancestor which also contains the copy
            // button, meaning it is shown in the same window as the logcat screen's controls.
            compose.onAllNodes(hasText(str(R.string.dest_logcat_copied)) and hasAnyAncestor(hasAnyDescendant(hasContentDescription(copy))))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aFailedAssetImportLeavesNoFile() {
        val picked = Uri.parse("content://picker/geoip.dat")
        // Every read throws, so the import fails on its first read from the picked file.
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, object : InputStream() {
            override fun read(): Int = throw IOException("unreadable")
        })
        openAdvancedItem(R.string.dest_user_assets)
        compose.onNodeWithContentDescription(str(R.string.dest_user_assets_add)).performClick()
        val shadow = shadowOf(compose.activity)
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // After the failure the toast shows, the list still shows its empty text, and no partial
        // geoip.dat is left behind.
        waitForText(str(R.string.toast_failure))
        compose.onNodeWithText(str(R.string.dest_user_assets_empty)).assertIsDisplayed()
        // getExternalFilesDir may return null, so the check falls back to filesDir/assets.
        val dir = compose.activity.getExternalFilesDir("assets") ?: File(compose.activity.filesDir, "assets")
        assertFalse(File(dir, "geoip.dat").exists())
    }

    @Test
    fun routingChosenInTheDrawerShowsInTheHeaderAndTheFilterDialog() {
        // Precondition: anti-RKN routing starts off and the header shows no badge for it.
        assertFalse(SettingsManager.isAntiRknRoutingEnabled())
        compose.onNodeWithText(str(R.string.bunker_hero_badge_anti_rkn)).assertDoesNotExist()
        openAdvancedItem(R.string.dest_routing)
        // Choosing the RU-direct option and closing the screen must add the header badge and turn
        // on the toggle inside the filter dialog's anti-RKN row.
        compose.onNodeWithText(str(R.string.dest_routing_ru_direct)).performClick()
        compose.onNodeWithText(str(R.string.close)).performClick()
        compose.onNodeWithText(str(R.string.bunker_hero_badge_anti_rkn)).assertIsDisplayed()
        compose.onNodeWithText(str(R.string.bunker_btn_filters)).performClick()
        compose.onNode(isToggleable() and hasAnyAncestor(hasText(str(R.string.bunker_filter_anti_rkn)))).assertIsOn()
    }
}
