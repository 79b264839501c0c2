/*
 * Looks for a newer app release, first in a version.json file and then, if that gives no newer
 * version or fails, through the GitHub releases API. Each source is fetched directly first and
 * retried once through the local HTTP proxy port from SettingsManager, with the SOCKS credentials,
 * when the direct answer is empty. Versions from either source are ranked by compareVersions
 * against CURRENT_VERSION. For GitHub results, getDownloadUrl then picks an APK asset for the
 * device ABI. All network work runs on Dispatchers.IO inside checkForUpdate.
 */
package com.belvetec.ang.handler

import android.os.Build
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.GitHubRelease
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.extension.concatUrl
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateCheckerManager {
    private const val RELEASES_API_URL = "https://api.github.com/repos/example-dev/BunkerVPN/releases"
    private const val VERSION_JSON_URL =
        "https://raw.githubusercontent.com/example-dev/BunkerVPN/main/version.json"
    private const val CURRENT_VERSION = "1.4.2"
    private const val USER_AGENT = "BunkerVPN/1.4.2"
    private const val API_USER_AGENT = "BunkerVPN/1.4.2 (Android; Linux)"

    /**
     * Checks for a newer version of the application.
     *
     * @param includePreRelease Whether to include pre-release versions in the check
     * @return A [CheckUpdateResult] containing update information if available
     */
    suspend fun checkForUpdate(
        includePreRelease: Boolean = false,
    ): CheckUpdateResult =
        withContext(Dispatchers.IO) {
            // Proxy settings are read once and shared by both retry paths; a port of 0 turns the
            // proxied retries off.
            val proxyUser = SettingsManager.socksUsername
            val proxyPassword = SettingsManager.socksPassword
            val proxyPort = SettingsManager.httpPort
            // version.json для Бункера задействуем как дополнительный источник обновления
            try {
                var vContent = HttpUtil.getUrlContent(
                    UrlContentRequest(
                        url = VERSION_JSON_URL,
                        timeout = 4000,
                        userAgent = USER_AGENT
                    )
                )
                // Direct fetch first; blank content triggers one retry of the same URL through the
                // local proxy on proxyPort.
                if (vContent.isNullOrBlank() && proxyPort != 0) {
                    vContent = HttpUtil.getUrlContent(
                        UrlContentRequest(
                            url = VERSION_JSON_URL,
                            timeout = 4000,
                            httpPort = proxyPort,
                            username = proxyUser,
                            password = proxyPassword,
                            userAgent = USER_AGENT
                        )
                    )
                }
                if (!vContent.isNullOrBlank()) {
                    val vData = JsonUtil.fromJsonSafe(vContent, BunkerVersionPayload::class.java)
                    // Only a strictly newer version returns early; an equal or older version, or a
                    // payload that fails to parse, falls through to the GitHub API.
                    if (vData != null && compareVersions(vData.version, CURRENT_VERSION) > 0) {
                        LogUtil.i("com.bunker.vpn", "UpdateChecker: Found newer version via version.json: ${vData.version}")
                        return@withContext CheckUpdateResult(
                            hasUpdate = true,
                            latestVersion = vData.tagName.ifBlank { "v${vData.version}" },
                            changeLog = vData.releaseNotes,
                            downloadUrl = vData.downloadUrl
                        )
                    }
                }
            } catch (e: Throwable) {
                // Ignore errors, fallback to GitHub API
            }

            // Without pre-releases the /latest endpoint answers with a single release object; with
            // them the plain endpoint answers with an array, and the parsing below follows the
            // same split.
            val url =
                if (!includePreRelease) {
                    RELEASES_API_URL.concatUrl("latest")
                } else {
                    RELEASES_API_URL
                }

            var result =
                HttpUtil.getUrlContent(
                    UrlContentRequest(
                        url = url,
                        timeout = 5000,
                        userAgent = API_USER_AGENT
                    )
                )

            // Unlike the version.json check, only null or empty content triggers the retry, so
            // whitespace-only content is not retried.
            if (result.isNullOrEmpty()) {
                if (proxyPort != 0) {
                    result =
                        HttpUtil.getUrlContent(
                            UrlContentRequest(
                                url = url,
                                timeout = 5000,
                                httpPort = proxyPort,
                                username = proxyUser,
                                password = proxyPassword,
                                userAgent = API_USER_AGENT
                            )
                        )
                }
            }

            if (result.isNullOrEmpty()) {
                // No source answered: a failed check, which the drawer's check reports as such.
                throw java.io.IOException("No update source answered")
            }

            val release =
                if (includePreRelease) {
                    val releases = JsonUtil.fromJsonSafe(result, Array<GitHubRelease>::class.java)
                    // The first array entry is taken as the candidate, whether pre-release or not;
                    // an empty array or a failed parse yields no update.
                    releases?.firstOrNull()
                } else {
                    JsonUtil.fromJsonSafe(result, GitHubRelease::class.java)
                } ?: return@withContext CheckUpdateResult(hasUpdate = false)

            // Turns v1.5.0-beta into 1.5.0; compareVersions normalises again, so this stripped
            // value mainly serves the log line.
            val latestVersion = release.tagName.removePrefix("v").substringBefore("-").trim()

            LogUtil.i("com.bunker.vpn", "Found new version: $latestVersion (current: $CURRENT_VERSION)")

            return@withContext if (compareVersions(latestVersion, CURRENT_VERSION) > 0) {
                // The first supported ABI is the device's preferred one, for example arm64-v8a.
                val abi = Build.SUPPORTED_ABIS[0]
                val downloadUrl = getDownloadUrl(release, abi)

                CheckUpdateResult(
                    hasUpdate = true,
                    latestVersion = release.tagName,
                    changeLog = release.body,
                    downloadUrl = downloadUrl,
                    isPreRelease = release.prerelease,
                )
            } else {
                CheckUpdateResult(hasUpdate = false)
            }
        }

    /**
     * Compares two version strings.
     *
     * @param version1 The first version string
     * @param version2 The second version string
     * @return < 0 if version1 < version2, 0 if equal, > 0 if version1 > version2
     */
    internal fun compareVersions(
        version1: String,
        version2: String,
    ): Int {
        // Both inputs are normalised the same way, so v1.4.2-rc1 becomes 1.4.2.
        val v1 =
            version1
                .removePrefix("v")
                .substringBefore("-")
                .trim()
        val v2 =
            version2
                .removePrefix("v")
                .substringBefore("-")
                .trim()
        val parts1 = v1.split(".")
        val parts2 = v2.split(".")

        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            // Missing parts count as 0 and non-digit characters are dropped, so 1.4 equals 1.4.0
            // and 1.4.2b reads as 1.4.2. A part with no digits, or one too large for Int, becomes
            // 0.
            val part1 = parts1.getOrElse(i) { "0" }.filter { it.isDigit() }.toIntOrNull() ?: 0
            val part2 = parts2.getOrElse(i) { "0" }.filter { it.isDigit() }.toIntOrNull() ?: 0
            if (part1 != part2) {
                // Returns the numeric difference, not just its sign: comparing 1.5.0 with 1.4.2
                // returns 1 at index 1.
                return part1 - part2
            }
        }
        return 0
    }

    /**
     * Determines the appropriate download URL based on the device's ABI.
     *
     * @param release The GitHub release information
     * @param abi The device's supported ABI
     * @return The download URL for the appropriate APK
     */
    internal fun getDownloadUrl(
        release: GitHubRelease,
        abi: String,
    ): String {
        // Assets are searched in order of preference: the device ABI, then arm64, then universal,
        // then any .apk, with each match case-insensitive.
        val targetAsset = release.assets.firstOrNull { it.name.contains(abi, true) }
            ?: release.assets.firstOrNull { it.name.contains("arm64", true) }
            ?: release.assets.firstOrNull { it.name.contains("universal", true) }
            ?: release.assets.firstOrNull { it.name.endsWith(".apk", true) }
        // With no matching asset, the release page is returned instead, or the repository's
        // latest-release page when htmlUrl is blank.
        return targetAsset?.browserDownloadUrl
            ?: release.htmlUrl.ifBlank { "https://github.com/example-dev/BunkerVPN/releases/latest" }
    }
}
