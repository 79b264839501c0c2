package com.belvetec.ang.dto

/**
 * Outcome of an update check. Without an update only [hasUpdate] = false is set.
 */
data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val changeLog: String? = null,
    val downloadUrl: String? = null,
    val isPreRelease: Boolean = false,
)
