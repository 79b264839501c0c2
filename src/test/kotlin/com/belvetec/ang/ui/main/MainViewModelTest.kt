/*
 * Robolectric tests that drive MainViewModel through onAction and check both its UI state and MMKV
 * storage. Servers point only at loopback ports, one held open by a listening socket and one left
 * closed. Subscriptions are served by a JDK HttpServer. Every AppMessage is collected into a list
 * by an unconfined coroutine that starts before the view model exists, and the tests assert on
 * those toasts. The helper await idles the main looper between polls, because the view model's
 * updates reach state through it. refresh has to run after servers are stored directly, so that
 * the view model reads them again.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.corestub.CoreStub
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.BunkerVpnService
import com.belvetec.ang.ui.compose.AppMessage
import com.belvetec.ang.ui.compose.AppMessages
import com.belvetec.ang.util.Utils
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections

/**
 * Import, subscriptions, browsing, selecting, testing, removing and sharing through [MainViewModel],
 * with servers on loopback ports only (one listening, one closed) and subscriptions served by a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var app: Application
    private lateinit var vm: MainViewModel
    private lateinit var scope: CoroutineScope
    /**
     * Synchronized because the collector can add messages from another thread while the test
     * thread reads the list.
     */
    private val toasts: MutableList<AppMessage> = Collections.synchronizedList(mutableListOf())
    /**
     * Held open for the whole test with a backlog of 50, so TCP connections to this port succeed
     * without any accept call.
     */
    private val listening = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * A port that was free a moment ago and now has nothing listening, so connections to it are
     * refused.
     */
    private val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * Set only by the tests that serve HTTP, and stopped in tearDown when it was set.
     */
    private var http: HttpServer? = null

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        MmkvManager.init(app)
        // An unconfined scope runs the collector at once, so no message sent after this point is
        // missed.
        scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { AppMessages.messages.collect { toasts += it } }
        vm = MainViewModel(app)
        // Waits for the view model's first load to finish before any test action.
        await("initial load") { !vm.isLoading.value }
    }

    @After
    fun tearDown() {
        scope.cancel()
        listening.close()
        http?.stop(0)
    }

    /**
     * Each pass idles the main looper, then checks the condition, sleeping 20 ms between passes.
     * After 15 seconds it fails and lists the toasts seen, which usually name the cause.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; toasts: ${toasts.map { it.text }}")
    }

    /**
     * Builds a vless link to loopback. Two links with the same id and port count as duplicates in
     * the dedupe tests.
     */
    private fun link(port: Int, name: String, id: String = "u-$name") =
        "vless://$id@127.0.0.1:$port?encryption=none&type=tcp#$name"

    /** Stores a server from [link] in [subId] and returns its guid. */
    private fun store(link: String, subId: String = ""): String =
        MmkvManager.encodeServerConfig("", AngConfigManager.parseShareLink(link, subId)!!)

    /**
     * The stored servers of a group, which search does not narrow, unlike rows.
     */
    private fun servers(groupId: String = MainViewModel.DEFAULT_GROUP_ID) = vm.serverGroupState(groupId).value.servers

    /**
     * Sets up the group tabs again and reselects the default group, so servers stored directly in
     * MMKV become visible to the view model.
     */
    private fun refresh() {
        vm.setupGroupTab(true)
        vm.onAction(MainAction.SelectGroup(MainViewModel.DEFAULT_GROUP_ID))
    }

    /**
     * Matches the text and the error flag, so a success message is not mistaken for a failure with
     * the same text.
     */
    private fun hasToast(text: String, isError: Boolean) = toasts.any { it.text == text && it.isError == isError }

    @Test
    fun importFromClipboardAddsServersAndSubscription() {
        // Two server links plus a subscription URL on the closed port. The import only stores the
        // URL and does not need to fetch it.
        Utils.setClipboard(app, "${link(1, "One")}\n${link(2, "Two")}\nhttp://127.0.0.1:$closedPort/sub")
        vm.onAction(MainAction.ImportClipboard)
        await("import") { servers().size == 2 }
        assertEquals(listOf("One", "Two"), servers().map { it.profile.remarks })
        val subs = MmkvManager.decodeSubscriptions()
        assertEquals(1, subs.size)
        // The new subscription's remark is the URL's host.
        assertEquals("127.0.0.1", subs[0].second.remarks)
        // The tabs must be the default group followed by the new subscription.
        await("tabs") { vm.uiState.value.groups.map { it.id } == listOf(MainViewModel.DEFAULT_GROUP_ID, subs[0].first) }
        // The import message is formatted with 2 servers and 1 subscription.
        assertTrue(hasToast(app.getString(R.string.mainvm_import_result, 2, 1), false))

        // The same text again adds no second subscription.
        vm.onAction(MainAction.ImportClipboard)
        // The second import adds the two servers again, four in all, but finds the subscription
        // URL already stored.
        await("second import") { servers().size == 4 }
        assertEquals(1, MmkvManager.decodeSubscriptions().size)

        // Search narrows the rows, not the servers.
        vm.onAction(MainAction.Search("one"))
        // "one" matches both "One" rows regardless of case, while the server list keeps all four.
        assertEquals(listOf("One", "One"), vm.serverGroupState(MainViewModel.DEFAULT_GROUP_ID).value.rows.map { it.profile.remarks })
        assertEquals(4, servers().size)
    }

    @Test
    fun importOfTextWithoutLinksSaysNothingFound() {
        // Text with no links must produce the error toast and store nothing.
        Utils.setClipboard(app, "just some words")
        vm.onAction(MainAction.ImportClipboard)
        await("toast") { hasToast(app.getString(R.string.mainvm_import_nothing), true) }
        assertTrue(servers().isEmpty())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }

    @Test
    fun subscriptionUpdateSetsUsageAndServersAndFailingUrlLeavesGroup() {
        // Subscriptions usually serve their links base64-wrapped.
        val body = Base64.encodeToString("${link(1, "S1")}\n${link(2, "S2")}\n".toByteArray(), Base64.NO_WRAP)
        // Answers with the base64 body and two headers: a usage line in subscription-userinfo and
        // a web-page URL.
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/sub") { ex ->
                ex.responseHeaders.add("subscription-userinfo", "upload=100; download=200; total=1000; expire=1900000000")
                ex.responseHeaders.add("profile-web-page-url", "http://127.0.0.1/page")
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // good points at the local server, and bad points at the closed port.
        val good = MmkvManager.encodeSubscription("", SubscriptionItem("good", "http://127.0.0.1:${http!!.address.port}/sub"))
        val bad = MmkvManager.encodeSubscription("", SubscriptionItem("bad", "http://127.0.0.1:$closedPort/sub"))
        // kept belongs to the failing subscription and replaced to the working one. Only the
        // working update may replace its group's servers.
        val kept = store(link(3, "Old"), bad)
        val replaced = store(link(4, "Gone"), good)
        refresh()

        vm.onAction(MainAction.UpdateSubscriptions)
        // Each number in the usage header must end up in its own field: upload 100, download 200,
        // total 1000 and expire 1900000000.
        await("usage") { vm.uiState.value.groups.firstOrNull { it.id == good }?.usageInfo != null }
        val usage = vm.uiState.value.groups.first { it.id == good }.usageInfo!!
        assertEquals(100L, usage.upload)
        assertEquals(200L, usage.download)
        assertEquals(1000L, usage.total)
        assertEquals(1900000000L, usage.expire)
        assertEquals("http://127.0.0.1/page", usage.webPageUrl)
        // The good group now holds exactly S1 and S2, its old server is gone from storage, and the
        // bad group still holds its one server.
        assertEquals(listOf("S1", "S2"), servers(good).map { it.profile.remarks })
        assertEquals(null, MmkvManager.decodeServerConfig(replaced))
        assertEquals(listOf(kept), servers(bad).map { it.guid })
        // The failing subscription is named in an error toast.
        await("failure toast") { hasToast(app.getString(R.string.mainvm_subscription_failed, "bad"), true) }
    }

    @Test
    fun tcpTestSortAutoSelectAndRemoveInvalid() {
        val closed = store(link(closedPort, "Closed"))
        val open = store(link(listening.localPort, "Open"))
        refresh()

        // Waits until testing stops and every server has a nonzero delay: positive for the open
        // port, negative for the closed one.
        vm.onAction(MainAction.TestAllServers)
        await("delays") {
            !vm.uiState.value.isTesting && servers().all { it.testDelayMillis != 0L }
        }
        assertTrue(MmkvManager.decodeServerTestDelayMillis(open) > 0)
        assertTrue(MmkvManager.decodeServerTestDelayMillis(closed) < 0)

        // A new server with a different id that has no test result yet.
        val untested = store(link(listening.localPort, "New", "other"))
        refresh()
        vm.onAction(MainAction.SortByTestResults)
        // The sort puts the positive delay first, the untested server next and the negative delay
        // last. It must also store that order in MMKV.
        await("sorted") { servers().map { it.guid } == listOf(open, untested, closed) }
        assertEquals(listOf(open, untested, closed), MmkvManager.decodeServerList(""))

        // The only server with a positive delay is chosen and stored as selected, and its remark
        // is exposed.
        vm.onAction(MainAction.AutoSelectBestServer)
        await("selected") { vm.uiState.value.selectedGuid == open }
        assertEquals(open, MmkvManager.getSelectServer())
        assertEquals("Open", vm.selectedServerRemarks)

        // Only the server with a negative delay is removed. The untested one stays.
        vm.onAction(MainAction.RemoveInvalidServers)
        await("invalid removed") { servers().map { it.guid } == listOf(open, untested) }
    }

    @Test
    fun duplicatesRemovedFirstKept() {
        // Same id and port make the first two servers duplicates, and the first one stored is
        // kept.
        val first = store(link(1, "A", "same"))
        store(link(1, "A copy", "same"))
        val other = store(link(2, "B"))
        refresh()
        vm.onAction(MainAction.RemoveDuplicateServers)
        await("dedupe") { servers().map { it.guid } == listOf(first, other) }

        // Smart clean: a copy that failed its test goes, and its working copy stays.
        val working = store(link(1, "A again", "same"))
        // Marks the kept copy as failed (-1) and the newer copy as working (50 ms). Smart clean
        // drops the failed copy, leaving other followed by working.
        MmkvManager.encodeServerTestDelayMillis(first, -1)
        MmkvManager.encodeServerTestDelayMillis(working, 50)
        refresh()
        vm.onAction(MainAction.SmartCleanServers)
        await("smart clean") { servers().map { it.guid } == listOf(other, working) }
    }

    @Test
    fun qrCodeAndClipboardShare() {
        val guid = store(link(1, "Share"))
        refresh()
        // The QR bitmap appears in the UI state and is cleared again on dismiss.
        vm.onAction(MainAction.ShareQRCode(guid))
        await("qr") { vm.uiState.value.shareQRCodeBitmap != null }
        assertTrue(vm.uiState.value.shareQRCodeBitmap!!.width > 0)
        vm.onAction(MainAction.DismissQRCodeDialog)
        await("dismiss") { vm.uiState.value.shareQRCodeBitmap == null }

        // The copied text must be a vless link that parses back, and a non-error toast confirms
        // the copy.
        vm.onAction(MainAction.ShareClipboard(guid))
        val copied = Utils.getClipboard(app)
        assertTrue(copied, copied.startsWith("vless://"))
        assertNotNull(AngConfigManager.parseShareLink(copied))
        assertTrue(hasToast(app.getString(R.string.mainvm_copied), false))

        store(link(2, "Second"))
        refresh()
        // With two servers stored, the exported text has one line per server.
        vm.onAction(MainAction.ExportAll)
        assertEquals(2, Utils.getClipboard(app).lines().size)
    }

    @Test
    fun errorPathsToast() {
        // Testing with no servers must raise the no-servers error.
        vm.onAction(MainAction.TestAllServers)
        await("no servers") { hasToast(app.getString(R.string.mainvm_no_servers), true) }

        store(link(1, "Untested"))
        refresh()
        // With one untested server, auto-select must refuse and leave nothing selected.
        vm.onAction(MainAction.AutoSelectBestServer)
        assertTrue(hasToast(app.getString(R.string.mainvm_no_tested), true))
        assertEquals(null, MmkvManager.getSelectServer())

        // With no connection running, the current-server test raises an error and sets no status.
        vm.onAction(MainAction.TestCurrentServer)
        assertTrue(hasToast(app.getString(R.string.mainvm_test_not_connected), true))
        assertEquals(null, vm.uiState.value.status)
    }

    @Test
    fun togglesAndLocateAndMove() {
        val a = store(link(1, "A"))
        val b = store(link(2, "B"))
        refresh()
        // Toggling double-column mode must store the opposite of the current value. Hide-offline
        // must turn on.
        val columns = vm.uiState.value.doubleColumnDisplay
        vm.onAction(MainAction.ToggleDoubleColumn)
        vm.onAction(MainAction.ToggleHideOfflineServers)
        assertEquals(!columns, MmkvManager.decodeSettingsBool("pref_double_column_display", true))
        assertTrue(vm.uiState.value.hideOfflineServers)

        vm.onAction(MainAction.SelectServer(b))
        // Locate targets the selected server within the default group, and LocateHandled clears
        // the target.
        vm.onAction(MainAction.LocateSelectedServer)
        assertEquals(MainViewModel.DEFAULT_GROUP_ID, vm.uiState.value.locateTarget?.groupId)
        assertEquals(b, vm.uiState.value.locateTarget?.serverGuid)
        vm.onAction(MainAction.LocateHandled)
        assertEquals(null, vm.uiState.value.locateTarget)

        // Moving index 1 to 0 must change both the stored order and the view model's list.
        vm.moveServer(MainViewModel.DEFAULT_GROUP_ID, 1, 0)
        assertEquals(listOf(b, a), MmkvManager.decodeServerList(""))
        assertEquals(listOf(b, a), servers().map { it.guid })
    }

    @Test
    fun realDelayTestThroughTheCoreStandIn() {
        // Limits the real test to one server at a time.
        MmkvManager.encodeSettings("pref_real_ping_concurrency", "1")
        val closed = store(link(closedPort, "Closed"))
        val open = store(link(listening.localPort, "Open"))
        refresh()
        vm.onAction(MainAction.TestRealAllServers)
        await("real delays") { !vm.uiState.value.isTesting && servers().all { it.testDelayMillis != 0L } }
        assertTrue(MmkvManager.decodeServerTestDelayMillis(open) > 0)
        assertTrue(MmkvManager.decodeServerTestDelayMillis(closed) < 0)
        // The rows must carry the same signs as the stored delays.
        val rows = vm.serverGroupState(MainViewModel.DEFAULT_GROUP_ID).value.rows.associate { it.guid to it.testDelayMillis }
        assertTrue(rows[open]!! > 0 && rows[closed]!! < 0)
    }

    @Test
    fun testCurrentServerWhileConnectedShowsTheTime() {
        // Counts requests, to prove that the test traffic reached the local server.
        val hits = java.util.concurrent.atomic.AtomicInteger()
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A 204 with length -1 sends no body.
            createContext("/204") { ex -> hits.incrementAndGet(); ex.sendResponseHeaders(204, -1); ex.close() }
            start()
        }
        // Points the delay test at the local server instead of its default URL.
        MmkvManager.encodeSettings("pref_delay_test_url", "http://127.0.0.1:${http!!.address.port}/204")
        // As CoreServiceTest starts it: the local HTTP inbound on a free loopback port.
        val httpPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The setting is one below the free port found, so that the HTTP inbound described above
        // ends up on that port.
        MmkvManager.encodeSettings("pref_socks_port", httpPort - 1)
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        MmkvManager.setSelectServer(store(link(listening.localPort, "Local")))
        // startService only sends an intent. The shadow captures it, and the service is then built
        // and started by hand from that intent.
        assertTrue(LauncherManager.startService(app))
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(BunkerVpnService::class.java, intent).create().startCommand(0, 1)
        try {
            await("running") { vm.uiState.value.isRunning }
            vm.onAction(MainAction.TestCurrentServer)
            // Splits the success format around its number placeholder. The status passes once the
            // text left between prefix and suffix parses as a number.
            val (pre, post) = app.resources.getString(R.string.mainvm_test_success).split("%1\$d")
            await("result") {
                vm.formatStatus(vm.uiState.value.status).removeSurrounding(pre, post).toLongOrNull() != null
            }
            assertTrue(hits.get() > 0)
        } finally {
            // Runs in finally so the service and the CoreStub loop stop even when the test fails.
            CoreServiceManager.serviceControl?.get()?.stopService()
            CoreStub.stopLoop()
        }
    }
}
