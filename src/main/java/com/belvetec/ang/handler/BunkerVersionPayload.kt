package com.belvetec.ang.handler

/**
 * Content of the app's version.json: {"version": "1.5.0", "tagName": "v1.5.0",
 * "releaseNotes": "...", "downloadUrl": "https://.../app.apk"}. Every field has a default, so Gson
 * keeps it when the JSON leaves it out.
 */
data class BunkerVersionPayload(
    val version: String = "",
    val tagName: String = "",
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
)
