package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.warpstub.WarpRegistrationStub
import java.math.BigInteger
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WARP profile generation against the local registration stand-in. */
@RunWith(RobolectricTestRunner::class)
class WarpManagerTest {
    @Before
    fun setUp() {
        MmkvManager.init(ApplicationProvider.getApplicationContext())
    }

    /** WireGuard public key of a raw base64 private key: X25519(private, base point 9). */
    private fun publicKeyOf(privateKey: String): String {
        val kf = KeyFactory.getInstance("X25519")
        val priv = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getDecoder().decode(privateKey)))
        val base = kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
        val ka = KeyAgreement.getInstance("X25519").apply { init(priv); doPhase(base, true) }
        return Base64.getEncoder().encodeToString(ka.generateSecret())
    }

    @Test
    fun generationStoresSelectedWireguardProfileForTheRegisteredKey() {
        val stub = WarpRegistrationStub().start()
        try {
            MmkvManager.encodeSettings(WarpManager.PREF_WARP_API_URL, stub.url)
            val before = MmkvManager.decodeAllServerGuids().size
            val guid = runBlocking { WarpManager.generateWarpProfile() }
            assertNotNull(guid)
            assertEquals(before + 1, MmkvManager.decodeAllServerGuids().size)
            assertEquals(guid, MmkvManager.getSelectServer())
            assert(guid in MmkvManager.decodeServerList(""))
            val profile = MmkvManager.decodeServerConfig(guid!!)!!
            assertEquals(EConfigType.WIREGUARD, profile.configType)
            assertEquals("WARP", profile.remarks)
            assertEquals("127.0.0.1", profile.server)
            assertEquals("2408", profile.serverPort)
            assertEquals("172.16.0.2/32,fd01::2/128", profile.localAddress)
            assertEquals(1280, profile.mtu)
            assertEquals(44, profile.publicKey!!.length)
            assertEquals(listOf(publicKeyOf(profile.secretKey!!)), stub.registeredKeys)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun unreachableApiStoresNothing() {
        val port = ServerSocket(0).use { it.localPort }
        MmkvManager.encodeSettings(WarpManager.PREF_WARP_API_URL, "http://127.0.0.1:$port/v0a2158")
        MmkvManager.setSelectServer(null)
        val before = MmkvManager.decodeAllServerGuids()
        assertNull(runBlocking { WarpManager.generateWarpProfile() })
        assertEquals(before, MmkvManager.decodeAllServerGuids())
        assertNull(MmkvManager.getSelectServer())
    }
}
