/*
 * Runs the VPN service end to end under Robolectric. Each test starts the service through
 * LauncherManager, builds it from the queued intent, then checks one area: the notification, the
 * generated core config, logged root commands, widget text, the settings the VPN builder received,
 * or boot handling. setUp stores the ports and a loopback profile before each test. tearDown stops
 * the service and the core loop and resets the su path property, so every test starts from the
 * same state. RecordingVpnBuilder shadows VpnService.Builder and exposes what the last established
 * builder received through its companion fields.
 */
package com.belvetec.ang.core

import android.app.Application
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import com.belvetec.ang.corestub.CoreStub
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.receiver.WidgetProvider
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.service.BunkerVpnService
import com.belvetec.ang.ui.main.enableRootFixTtl
import com.belvetec.ang.ui.main.enableRootKillSwitch
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/**
 * The service toggle, the speed tick through the core stand-in, the anti-RKN rule in the
 * config, the root switches (through the su stand-ins), the tun and port settings and start on
 * boot. Only loopback addresses are used.
 */
@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private lateinit var app: Application
    /**
     * Listens on a free loopback port but never accepts connections. The profile uses that port as
     * its server address.
     */
    private val target = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private var httpPort = 0

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Opens and closes a socket to find a free port. The SOCKS port is stored one below it,
        // and the config check expects the HTTP proxy on httpPort, one above SOCKS.
        httpPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        MmkvManager.encodeSettings("pref_socks_port", httpPort - 1)
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        val profile = ProfileItem(EConfigType.VLESS, remarks = "Local Bunker", server = "127.0.0.1",
            serverPort = target.localPort.toString(), password = "00000000-0000-0000-0000-000000000001")
        // Stores the profile and selects the key that is returned, so that startService has a
        // server to run.
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", profile))
    }

    @After
    fun tearDown() {
        // The safe-call chain skips the stop when no service has registered a control.
        CoreServiceManager.serviceControl?.get()?.stopService()
        CoreStub.stopLoop()
        target.close()
        // Back to the stand-in (as the build sets it): a cleared property would reach this host's su.
        System.setProperty("bunker.su", File("stubs/su").absolutePath)
    }

    /**
     * LauncherManager only queues the start intent in the shadow application. Robolectric then
     * creates the service from it and delivers onStartCommand with flags 0 and start id 1.
     */
    private fun startService(): BunkerVpnService {
        assertTrue(LauncherManager.startService(app))
        val intent = shadowOf(app).nextStartedService
        assertEquals(BunkerVpnService::class.java.name, intent.component?.className)
        return Robolectric.buildService(BunkerVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun toggleStartsServiceAndBroadcastKey4StopsIt() {
        val service = startService()
        assertTrue(CoreServiceManager.isRunning())
        assertTrue(CoreServiceManager.runningState.value)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification's title is the selected profile's remarks.
        assertEquals("Local Bunker", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        app.sendBroadcast(Intent("com.bunker.vpn.action.service").apply {
            `package` = "com.bunker.vpn"
            putExtra("key", 4)
        })
        // Runs the queued broadcast. Without this idle the receiver has not run, and the service
        // would still look active.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutSelectedServerReturnsFalse() {
        MmkvManager.setSelectServer(null)
        // Once the selection is cleared, the launcher reports that it did not start.
        assertFalse(LauncherManager.startService(app))
    }

    @Test
    fun speedTickAfterProxyTrafficShowsProxySpeed() {
        // A local server that returns 200 000 bytes gives the proxy traffic in both directions:
        // the request upstream and the body downstream.
        val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        web.createContext("/") { ex ->
            val body = ByteArray(200_000) { 'b'.code.toByte() }
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        web.start()
        try {
            val service = startService()
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort))
            val conn = URL("http://127.0.0.1:${web.address.port}/file").openConnection(proxy) as HttpURLConnection
            assertEquals(200, conn.responseCode)
            assertEquals(200_000, conn.inputStream.use { it.readBytes().size })
            // The tick skips intervals shorter than 3 s since the notification was shown.
            Thread.sleep(3200)
            NotificationManager.updateSpeedNotificationOnce(false)
            val (down, up) = MmkvManager.decodeTrafficSpeed()
            assertTrue("down=$down", down > 0)
            assertTrue("up=$up", up > 0)
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The notification with id 1 must not show a zero download rate after the tick.
            val text = shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            assertFalse(text, text.contains("↓ 0 B/s"))
        } finally {
            web.stop(0)
        }
    }

    @Test
    fun configHasAntiRknRuleOnlyWhenOn() {
        val profile = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!
        SettingsManager.toggleAntiRknRouting(app, false)
        // Built directly, without the service. With the switch off, the config has no geoip:ru
        // rule and still carries the HTTP port stored in setUp.
        val off = CoreServiceManager.buildConfig(app, profile)
        assertFalse(off.contains("geoip:ru"))
        assertTrue(off.contains("\"port\": ${httpPort}"))
        SettingsManager.toggleAntiRknRouting(app, true)
        assertTrue(CoreServiceManager.buildConfig(app, profile).contains("geoip:ru"))
    }

    @Test
    fun rootRefusedLeavesSwitchOff() = runBlocking {
        // This su script prints a non-root id and exits with status 1. requestRoot must then
        // return false, and the cached root flag must stay false.
        val su = File.createTempFile("su-refuse", ".sh").apply {
            writeText("#!/bin/sh\necho 'uid=10123(u0_a123) gid=10123'\nexit 1\n")
            setExecutable(true)
            deleteOnExit()
        }
        System.setProperty("bunker.su", su.absolutePath)
        assertFalse(RootManager.requestRoot())
        assertFalse(RootManager.cachedRoot())
        // With root refused, enabling fix TTL must leave both the state and its stored setting
        // off.
        val fixTtl = mutableStateOf(false)
        enableRootFixTtl(false, app, fixTtl)
        assertFalse(fixTtl.value)
        assertFalse(MmkvManager.decodeSettingsBool("pref_root_fix_ttl"))

        // Back on the stubs/su script, enabling the kill switch succeeds: it caches root, turns
        // the state on and stores the setting.
        System.setProperty("bunker.su", File("stubs/su").absolutePath)
        val killSwitch = mutableStateOf(false)
        enableRootKillSwitch(false, app, killSwitch)
        assertTrue(killSwitch.value)
        assertTrue(RootManager.cachedRoot())
        assertTrue(MmkvManager.decodeSettingsBool("pref_root_kill_switch"))
    }

    @Test
    fun widgetShowsRunningSpeedsThenIdleAndItsTapStarts() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        // A tap on the idle widget queues the service start intent.
        widgets.getViewFor(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BunkerVpnService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        val service = startService()
        // The speeds 2048 down and 512 up must appear in the running text, formatted by
        // toSpeedString.
        MmkvManager.encodeTrafficSpeed(2048, 512)
        WidgetProvider.updateAllWidgets(app)
        assertEquals(app.getString(R.string.core_widget_running), text(R.id.widget_status))
        assertEquals(app.getString(R.string.core_widget_speed, 2048L.toSpeedString(), 512L.toSpeedString()), text(R.id.widget_speed))
        // Stopping the ticker puts the widget back to its stopped texts, even though the service
        // object still exists.
        WidgetProvider.stopLiveTicker(app)
        assertEquals(app.getString(R.string.core_widget_stopped), text(R.id.widget_status))
        assertEquals(app.getString(R.string.core_widget_tap_to_connect), text(R.id.widget_speed))
        service.stopService()
    }

    @Test
    fun filterToggleRestartsRunningServiceWithItsRule() {
        SettingsManager.toggleAntiRknRouting(app, false)
        val service = startService()
        // CoreStub.config is read after each start and restart, to check which rules the core was
        // given.
        assertFalse(CoreStub.config!!.contains("geoip:ru"))
        // As MainScreen / BunkerFilterDialog do: store the switch, then restart a running service.
        SettingsManager.toggleAntiRknRouting(app, true)
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        LauncherManager.restartService(app)
        assertTrue(CoreServiceManager.isRunning())
        // A restart keeps the same service instance. The new config carries both the geoip:ru rule
        // and the fragment dialer proxy.
        assertSame(service, CoreServiceManager.serviceControl?.get())
        val config = CoreStub.config!!
        assertTrue(config.contains("geoip:ru"))
        assertTrue(config.contains("\"dialerProxy\": \"fragment\""))
    }

    @Test
    fun rootRulesOfStartAreRemovedAfterTheSwitchIsTurnedOff() {
        val log = File.createTempFile("su-log", ".txt").apply { deleteOnExit() }
        val su = File.createTempFile("su-rec", ".sh").apply {
            // This recording su drops its first argument and appends the rest to the log, one line
            // per call, then prints uid=0. Each root command therefore becomes exactly one log
            // line.
            writeText("#!/bin/sh\nshift\necho \"$*\" >> '${log.absolutePath}'\necho uid=0\n")
            setExecutable(true)
            deleteOnExit()
        }
        System.setProperty("bunker.su", su.absolutePath)
        // Each switch is turned off while the service runs; its stop still removes what its start added.
        fun awaitCalls(count: Int) {
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 000 ms until the log has count lines, because the su calls may
            // finish after stopService returns.
            while (log.readLines().size < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }
        MmkvManager.encodeSettings("pref_root_fix_ttl", true)
        val first = startService()
        MmkvManager.encodeSettings("pref_root_fix_ttl", false)
        first.stopService()
        // A su process still being forked may hold a copy of the stopped core's port.
        awaitCalls(2)
        MmkvManager.encodeSettings("pref_root_kill_switch", true)
        val second = startService()
        MmkvManager.encodeSettings("pref_root_kill_switch", false)
        second.stopService()
        awaitCalls(4)
        val calls = log.readLines()
        assertEquals(calls.toString(), 4, calls.size)
        // Expected order: the first run adds the TTL rule and then deletes it. The second run
        // creates the BUNKER_KS chain and deletes its OUTPUT jump, and its start adds no TTL rule.
        assertTrue(calls[0], calls[0].startsWith("iptables -t mangle -A POSTROUTING -j TTL --ttl-set 64"))
        assertTrue(calls[1], calls[1].startsWith("iptables -t mangle -D POSTROUTING -j TTL --ttl-set 64"))
        assertTrue(calls[2], calls[2].startsWith("iptables -N BUNKER_KS") && !calls[2].contains("TTL"))
        assertTrue(calls[3], calls[3].startsWith("iptables -D OUTPUT -j BUNKER_KS"))
    }

    @Test
    @Config(shadows = [RecordingVpnBuilder::class])
    fun perAppProxySetReachesTheVpnBuilder() {
        // Installs both packages in Robolectric's package manager, so that verifyApp in the shadow
        // builder accepts them.
        val apps = listOf("org.telegram.messenger", "com.discord")
        apps.forEach { pkg ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", apps.joinToString(","))
        // Reads a public field of the builder's private mConfig by reflection, from the builder
        // kept at establish.
        fun applied(field: String): Any? {
            val builder = RecordingVpnBuilder.established!!
            val config = VpnService.Builder::class.java.getDeclaredField("mConfig").apply { isAccessible = true }.get(builder)
            return config.javaClass.getField(field).get(config)
        }
        RecordingVpnBuilder.established = null
        // No app checked: every app goes through the tun, except this one.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", "")
        startService()
        assertEquals(listOf(app.packageName), applied("disallowedApplications"))
        MmkvManager.encodeSettings("pref_per_app_proxy_set", apps.joinToString(","))
        LauncherManager.restartService(app)
        // A non-empty set with bypass off lists exactly those apps as allowed, in the order they
        // were stored.
        assertEquals(apps, applied("allowedApplications"))
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        LauncherManager.restartService(app)
        // With bypass on, the same apps become disallowed, and this app is added after them.
        assertEquals(apps + app.packageName, applied("disallowedApplications"))
    }

    @Test
    @Config(shadows = [RecordingVpnBuilder::class])
    fun tunAddressAndLanRoutesFollowTheSettings() {
        MmkvManager.encodeSettings("pref_ipv6_enabled", true)
        // The test pins that these stored values, with IPv6 on, give exactly the addresses and the
        // two full routes asserted below.
        MmkvManager.encodeSettings("pref_vpn_interface_address_config_index", "3")
        MmkvManager.encodeSettings("pref_vpn_bypass_lan", "2")
        startService()
        assertEquals(listOf("172.31.0.1/30", "fc00::172:31:0:1/126"), RecordingVpnBuilder.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), RecordingVpnBuilder.routes)

        // Bypass LAN: the routes cover everything but the private and link-local ranges.
        MmkvManager.encodeSettings("pref_vpn_bypass_lan", "1")
        LauncherManager.restartService(app)
        // Parses each recorded route into its address bytes and prefix length.
        val routes = RecordingVpnBuilder.routes.map { route ->
            route.split("/").let { (a, l) -> InetAddress.getByName(a).address to l.toInt() }
        }
        fun routed(ip: String) = InetAddress.getByName(ip).address.let { bytes ->
            routes.count { (net, len) -> net.size == bytes.size && (0 until len).all { bit ->
                (net[bit / 8].toInt() shr (7 - bit % 8) and 1) == (bytes[bit / 8].toInt() shr (7 - bit % 8) and 1)
            } }
        }
        // Public addresses, including ones just outside the private blocks, must be covered by
        // exactly one route, so the routes neither leave gaps nor overlap there.
        listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "255.255.255.255", "2001:db8::1", "fe00::1").forEach {
            assertEquals(it, 1, routed(it))
        }
        // Private, link-local and unique-local addresses must match no route.
        listOf("10.1.2.3", "172.20.0.1", "192.168.1.1", "169.254.0.1", "fd00::1", "fe80::1").forEach {
            assertEquals(it, 0, routed(it))
        }
    }

    @Test
    fun dynamicSocksPortStartsOnAFreePortThatHttpPortReports() {
        MmkvManager.encodeSettings("pref_dynamic_socks_port", true)
        startService()
        val port = SettingsManager.httpPort
        // With a dynamic port, the HTTP port differs from the stored one, stays one above the
        // SOCKS port and appears in the config.
        assertTrue(port > 0 && port != httpPort)
        assertEquals(SettingsManager.getSocksPort() + 1, port)
        assertTrue(CoreStub.config!!.contains("\"port\": $port"))
        // Connecting proves that something is listening on that port.
        Socket(InetAddress.getLoopbackAddress(), port).close()
    }

    @Test
    fun bootStartsTheSelectedServerOnlyWhenOnAndPermitted() {
        // The first broadcast has start on boot off, so nothing is queued. The second has it on,
        // but prepare returns an intent, meaning consent is still needed, so nothing starts. The
        // third has prepare return null, so the start is queued.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        MmkvManager.encodeSettings("pref_is_booted", true)
        ShadowVpnService.setPrepareResult(Intent())
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BunkerVpnService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}


/**
 * Keeps the builder the service establishes (Robolectric 4.18 has no shadow that records it); the
 * address calls are only recorded, as they need InetAddress.parseNumericAddress, which the host JVM
 * lacks, and apps are checked with Robolectric's package manager instead of the system's package
 * service.
 */
@Implements(VpnService.Builder::class)
class RecordingVpnBuilder {
    /**
     * The builder whose calls are shadowed. Each method returns it so that calls can still be
     * chained.
     */
    @RealObject
    lateinit var real: VpnService.Builder
    /**
     * These lists belong to one builder. They are published to the companion only at establish, so
     * the companion shows the last established configuration.
     */
    private val added = mutableListOf<String>()
    private val routed = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { added += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routed += "$address/$prefixLength" }

    /**
     * Accepts a DNS server without recording or parsing it.
     */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun verifyApp(packageName: String) {
        // Throws for a package that is not installed in Robolectric's package manager. This is why
        // perAppProxySetReachesTheVpnBuilder installs its packages first.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        established = real
        addresses = added
        routes = routed
        // Returns no file descriptor, so no real tun is opened.
        return null
    }

    companion object {
        /**
         * These fields are static and outlive a test, so a test that needs a fresh value resets
         * established first.
         */
        var established: VpnService.Builder? = null
        var addresses = listOf<String>()
        var routes = listOf<String>()
    }
}
