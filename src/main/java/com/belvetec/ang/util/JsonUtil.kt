package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtil {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    /**
     * Parses [json] into [cls]; null for null or blank input. Malformed JSON throws.
     */
    fun <T> fromJson(json: String?, cls: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return gson.fromJson(json, cls)
    }

    /**
     * Like [fromJson], but null instead of an exception for malformed JSON.
     */
    fun <T> fromJsonSafe(json: String?, cls: Class<T>): T? =
        try {
            fromJson(json, cls)
        } catch (e: Exception) {
            LogUtil.w("com.bunker.vpn", "Failed to parse JSON", e)
            null
        }
}
