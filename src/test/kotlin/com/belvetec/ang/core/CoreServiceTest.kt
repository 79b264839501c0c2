package com.belvetec.ang.core

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.belvetec.ang.corestub.CoreStub
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.service.BunkerVpnService
import com.belvetec.ang.ui.main.enableRootFixTtl
import com.belvetec.ang.ui.main.enableRootKillSwitch
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL

/**
 * J6/J10: the service toggle, the speed tick through the core stand-in, the anti-RKN rule in the
 * config and the root switches (through the su stand-ins). Only loopback addresses are used.
 */
@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private lateinit var app: Application
    private val target = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private var httpPort = 0

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        httpPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        MmkvManager.encodeSettings("pref_socks_port", httpPort - 1)
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        val profile = ProfileItem(EConfigType.VLESS, remarks = "Local Bunker", server = "127.0.0.1",
            serverPort = target.localPort.toString(), password = "00000000-0000-0000-0000-000000000001")
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", profile))
    }

    @After
    fun tearDown() {
        CoreServiceManager.serviceControl?.get()?.stopService()
        CoreStub.stopLoop()
        target.close()
        System.clearProperty("bunker.su")
    }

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
        assertEquals("Local Bunker", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        app.sendBroadcast(Intent("com.bunker.vpn.action.service").apply {
            `package` = "com.bunker.vpn"
            putExtra("key", 4)
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutSelectedServerReturnsFalse() {
        MmkvManager.setSelectServer(null)
        assertFalse(LauncherManager.startService(app))
    }

    @Test
    fun speedTickAfterProxyTrafficShowsProxySpeed() {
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
        val off = CoreServiceManager.buildConfig(app, profile)
        assertFalse(off.contains("geoip:ru"))
        assertTrue(off.contains("\"port\": ${httpPort}"))
        SettingsManager.toggleAntiRknRouting(app, true)
        assertTrue(CoreServiceManager.buildConfig(app, profile).contains("geoip:ru"))
    }

    @Test
    fun rootRefusedLeavesSwitchOff() = runBlocking {
        val su = File.createTempFile("su-refuse", ".sh").apply {
            writeText("#!/bin/sh\necho 'uid=10123(u0_a123) gid=10123'\nexit 1\n")
            setExecutable(true)
            deleteOnExit()
        }
        System.setProperty("bunker.su", su.absolutePath)
        assertFalse(RootManager.requestRoot())
        assertFalse(RootManager.cachedRoot())
        val fixTtl = mutableStateOf(false)
        enableRootFixTtl(false, app, fixTtl)
        assertFalse(fixTtl.value)
        assertFalse(MmkvManager.decodeSettingsBool("pref_root_fix_ttl"))

        System.setProperty("bunker.su", File("stubs/su").absolutePath)
        val killSwitch = mutableStateOf(false)
        enableRootKillSwitch(false, app, killSwitch)
        assertTrue(killSwitch.value)
        assertTrue(RootManager.cachedRoot())
        assertTrue(MmkvManager.decodeSettingsBool("pref_root_kill_switch"))
    }
}
