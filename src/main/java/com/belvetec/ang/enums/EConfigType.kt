package com.belvetec.ang.enums

/**
 * Kinds of server profiles. CUSTOM (a full core config) and POLICYGROUP (a balancer over a
 * subscription's servers) are the complex types that have no single address.
 */
enum class EConfigType {
    VMESS,
    CUSTOM,
    SHADOWSOCKS,
    SOCKS,
    HTTP,
    VLESS,
    TROJAN,
    WIREGUARD,
    TUIC,
    HYSTERIA2,
    POLICYGROUP,
}
