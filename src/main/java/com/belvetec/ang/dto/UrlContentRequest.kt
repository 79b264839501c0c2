package com.belvetec.ang.dto

/**
 * A GET request for [com.belvetec.ang.util.HttpUtil]. A non-zero [httpPort] sends it through the
 * local HTTP proxy on 127.0.0.1, authenticated with [username] / [password] when given.
 */
data class UrlContentRequest(
    val url: String,
    val timeout: Int = 15000,
    val httpPort: Int = 0,
    val username: String? = null,
    val password: String? = null,
    val userAgent: String? = null,
)
