package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/**
 * One stored server profile: what a share link carries, plus its subscription and remarks.
 */
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var remarks: String = "",
    var description: String? = null,
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,     // vless/vmess uuid, trojan/ss/hy2/tuic/socks password
    var method: String? = null,       // ss cipher, vmess security, vless encryption
    var flow: String? = null,
    var username: String? = null,     // socks user, tuic uuid
    var network: String? = null,      // tcp, ws, grpc, h2, httpupgrade, xhttp, quic, kcp
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,         // ws/h2/httpupgrade path, grpc serviceName
    var security: String? = null,     // tls, reality or null
    var sni: String? = null,
    var alpn: String? = null,
    var fingerPrint: String? = null,
    var publicKey: String? = null,    // reality pbk, wireguard peer public key
    var shortId: String? = null,
    var spiderX: String? = null,
    var insecure: Boolean? = null,
    var secretKey: String? = null,    // wireguard private key
    var preSharedKey: String? = null,
    var localAddress: String? = null, // wireguard interface addresses, comma separated
    var reserved: String? = null,
    var mtu: Int? = null,
    var obfsPassword: String? = null, // hysteria2 salamander
) {
    /**
     * What makes two profiles the same server: type, address, credentials and transport.
     * Remarks, description, subscription and added time are left out.
     */
    fun duplicateIdentity(): String = listOf(
        configType.name,
        server?.lowercase(),
        serverPort,
        password,
        method,
        flow,
        username,
        network,
        headerType,
        host,
        path,
        security,
        sni,
        alpn,
        publicKey,
        shortId,
        secretKey,
        preSharedKey,
        localAddress,
        reserved,
        obfsPassword,
    ).joinToString("|") { it.orEmpty() }
}
