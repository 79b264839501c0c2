package com.belvetec.ang.dto.entities

/**
 * A profile with its guid and last test result (0 = untested, >0 = delay ms, <0 = failed).
 */
data class ServersCache(
    val guid: String,
    val profile: ProfileItem,
    val testDelayMillis: Long = 0L,
)
