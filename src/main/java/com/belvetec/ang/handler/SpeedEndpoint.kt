/*
 * Target for a speed test: a download URL and a host and port to ping, with a 10 MiB default
 * payload.
 */
package com.belvetec.ang.handler

data class SpeedEndpoint(
    val url: String,
    val pingHost: String,
    val pingPort: Int = 443,
    val payloadBytes: Long = 10 * 1024 * 1024L,
)
