package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

/**
 * The fields of a GitHub release (releases API JSON) the update check reads. Every field has a
 * default, so Gson keeps it when the JSON leaves it out.
 */
data class GitHubRelease(
    @SerializedName("tag_name")
    val tagName: String = "",
    @SerializedName("body")
    val body: String? = null,
    @SerializedName("html_url")
    val htmlUrl: String = "",
    @SerializedName("prerelease")
    val prerelease: Boolean = false,
    @SerializedName("assets")
    val assets: List<Asset> = emptyList(),
) {
    data class Asset(
        @SerializedName("name")
        val name: String = "",
        @SerializedName("browser_download_url")
        val browserDownloadUrl: String = "",
    )
}
