package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtil {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    /**
     * Parses [json] into [cls]; null for null or blank input and for malformed JSON.
     */
    fun <T> fromJsonSafe(json: String?, cls: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, cls)
        } catch (e: Exception) {
            LogUtil.w("com.bunker.vpn", "Failed to parse JSON", e)
            null
        }
    }
}
