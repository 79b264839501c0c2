package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.enums.EConfigType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Share-link parsing, batch import and storage. */
@RunWith(RobolectricTestRunner::class)
class DataStorageTest {
    private val b64 = java.util.Base64.getEncoder()

    @Test
    fun everyProtocolParsesAndRoundTripsThroughItsShareLink() {
        val vmessJson = """{"v":"2","ps":"VM","add":"1.2.3.4","port":10086,"id":"id-1","net":"ws","path":"/ws","tls":"tls"}"""
        val links = mapOf(
            "vless://uuid-1@example.com:443?security=reality&sni=a.com&fp=chrome&pbk=PBK&sid=ab&flow=xtls-rprx-vision#%F0%9F%87%A9%F0%9F%87%AA%20DE" to EConfigType.VLESS,
            "vless://uuid-2@[2001:db8::1]:8443?security=tls&type=grpc&serviceName=svc&allowInsecure=1#v6" to EConfigType.VLESS,
            "vmess://" + b64.encodeToString(vmessJson.toByteArray()) to EConfigType.VMESS,
            "trojan://pa%2Bss@t.example.org:443?sni=t.example.org#Trojan+One" to EConfigType.TROJAN,
            "ss://" + b64.encodeToString("aes-256-gcm:pw".toByteArray()) + "@5.6.7.8:8388#SIP002" to EConfigType.SHADOWSOCKS,
            "ss://" + b64.encodeToString("chacha20-ietf-poly1305:pw@9.9.9.9:443".toByteArray()) + "#old" to EConfigType.SHADOWSOCKS,
            "hysteria2://pw@hy.example.com:443?sni=hy.example.com&insecure=1&obfs=salamander&obfs-password=ob#HY" to EConfigType.HYSTERIA2,
            "hy2://pw@h.example.com:1234" to EConfigType.HYSTERIA2,
            "wireguard://cHJpdg%3D%3D@wg.example.com:51820?publickey=cHVi&address=10.0.0.2%2F32&mtu=1280#WG" to EConfigType.WIREGUARD,
            "wg://key@1.2.3.4:51820" to EConfigType.WIREGUARD,
            "socks://" + b64.encodeToString("user:pass".toByteArray()) + "@127.0.0.1:1080#S" to EConfigType.SOCKS,
            "tuic://uuid-t:pw@tu.example.com:443?congestion_control=bbr&alpn=h3&sni=tu.example.com#TUIC" to EConfigType.TUIC,
        )
        for ((link, type) in links) {
            val profile = AngConfigManager.parseShareLink(link, "sub1")
            assertNotNull(link, profile)
            assertEquals(link, type, profile!!.configType)
            assertEquals("sub1", profile.subscriptionId)
            val again = AngConfigManager.parseShareLink(AngConfigManager.shareLink(profile)!!, "sub1")
            assertEquals(link, profile, again!!.copy(addedTime = profile.addedTime))
        }
        val v6 = AngConfigManager.parseShareLink(links.keys.elementAt(1))!!
        assertEquals("[2001:db8::1]:8443", AngConfigManager.generateDescription(v6))
        assertEquals("🇩🇪 DE", AngConfigManager.parseShareLink(links.keys.first())!!.remarks)
        assertEquals("pa+ss", AngConfigManager.parseShareLink(links.keys.elementAt(3))!!.password)
        for (bad in listOf("vless://no-port-here", "vmess://!!!", "ss://abc", "ssr://xyz", "trojan://p@h:99999", "text")) {
            assertNull(bad, AngConfigManager.parseShareLink(bad))
        }
    }

    @Test
    fun importBatchConfigStoresParsableLinksAndCountsTheRest() {
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("", ""))
        assertEquals(0 to 0, AngConfigManager.importBatchConfig(null, ""))
        assertEquals(0 to 0, AngConfigManager.importBatchConfig("no links in this text", ""))

        val text = "vless://uuid-1@a.example.com:443#A\ntrojan://broken-no-port@b.example.com#B\nssr://xyz"
        assertEquals(1 to 2, AngConfigManager.importBatchConfig(text, ""))
        val guids = MmkvManager.decodeServerList("")
        assertEquals(1, guids.size)
        assertEquals("A", MmkvManager.decodeServerConfig(guids[0])!!.remarks)
    }

    @Test
    fun serverListsSubscriptionsAndBackupRoundTrip() {
        val profile = ProfileItem(EConfigType.SOCKS, remarks = "S", server = "127.0.0.1", serverPort = "1080")
        val guid = MmkvManager.encodeServerConfig("", profile)
        assertEquals(profile, MmkvManager.decodeServerConfig(guid))
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
        assertTrue(MmkvManager.exportAll().contains("__bunker_subscription__"))
        MmkvManager.setSelectServer(guid)
        MmkvManager.encodeServerTestDelayMillis(guid, 42)
        assertEquals(42L, MmkvManager.decodeServerTestDelayMillis(guid))

        val subId = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Sub", url = "http://127.0.0.1/sub"))
        assertEquals(listOf(subId), MmkvManager.decodeSubscriptions().map { it.first })
        assertEquals(emptyList<String>(), MmkvManager.decodeServerListOrNull(subId))
        assertNull(MmkvManager.decodeServerListOrNull("never-stored"))
        val subGuid = MmkvManager.encodeServerConfig("", profile.copy(subscriptionId = subId))
        assertEquals(listOf(subGuid), MmkvManager.decodeServerList(subId))
        MmkvManager.encodeSubscriptionUsage(subId, SubscriptionUsageInfo(upload = 1, total = 10))
        assertEquals(10L, MmkvManager.decodeSubscriptionUsage(subId)!!.total)

        val backup = MmkvManager.exportAll()
        MmkvManager.removeSubscription(subId)
        assertNull(MmkvManager.decodeServerConfig(subGuid))
        assertNull(MmkvManager.decodeSubscription(subId))
        MmkvManager.removeServer(guid)
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList())
        assertNull(MmkvManager.getSelectServer())
        assertEquals(0L, MmkvManager.decodeServerTestDelayMillis(guid))

        assertTrue(MmkvManager.importAll(backup))
        assertEquals(listOf(guid), MmkvManager.decodeServerList())
        assertEquals(listOf(subGuid), MmkvManager.decodeServerList(subId))
        assertEquals(guid, MmkvManager.getSelectServer())
        assertEquals(false, MmkvManager.importAll("not json"))
    }
}
