package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.reflect.TypeToken

/**
 * The app's storage. MMKV's native library cannot load on the host, so everything lives in the
 * platform's SharedPreferences, one file per kind of data. Every value is stored as a string:
 * settings as their text, objects as JSON through [JsonUtil].
 */
object MmkvManager {
    private const val PREFS_SETTINGS = "bunker_settings"
    private const val PREFS_PROFILES = "bunker_profiles"
    private const val PREFS_SERVER_LISTS = "bunker_server_lists"
    private const val PREFS_SUBSCRIPTIONS = "bunker_subscriptions"
    private const val PREFS_SUB_USAGE = "bunker_sub_usage"
    private const val PREFS_TEST_RESULTS = "bunker_test_results"
    private const val PREFS_STATE = "bunker_state"
    private val ALL_PREFS = listOf(
        PREFS_SETTINGS, PREFS_PROFILES, PREFS_SERVER_LISTS, PREFS_SUBSCRIPTIONS,
        PREFS_SUB_USAGE, PREFS_TEST_RESULTS, PREFS_STATE,
    )

    /** The server list of the empty subscription id is stored under this key. */
    private const val DEFAULT_SUBSCRIPTION_KEY = "__bunker_subscription__"
    private const val KEY_SELECTED_SERVER = "selected_server"
    private const val KEY_TRAFFIC_SPEED = "traffic_speed"

    private lateinit var appContext: Context
    private val listLock = Any()

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
        // The default group always exists, so its (empty) index counts as stored.
        if (!prefs(PREFS_SERVER_LISTS).contains(DEFAULT_SUBSCRIPTION_KEY)) {
            encodeServerList(emptyList(), "")
        }
    }

    private fun prefs(name: String): SharedPreferences {
        check(::appContext.isInitialized) { "MmkvManager.init(context) was not called" }
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun listKey(subid: String): String = subid.ifEmpty { DEFAULT_SUBSCRIPTION_KEY }

    //region settings

    fun decodeSettingsString(key: String): String? = decodeSettingsString(key, null)

    fun decodeSettingsString(key: String, defaultValue: String?): String? =
        prefs(PREFS_SETTINGS).getString(key, null) ?: defaultValue

    fun decodeSettingsBool(key: String): Boolean = decodeSettingsBool(key, false)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean =
        decodeSettingsString(key)?.toBooleanStrictOrNull() ?: defaultValue

    fun decodeSettingsInt(key: String, defaultValue: Int): Int =
        decodeSettingsString(key)?.trim()?.toIntOrNull() ?: defaultValue

    fun encodeSettings(key: String, value: String?): Boolean {
        val editor = prefs(PREFS_SETTINGS).edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
        return true
    }

    fun encodeSettings(key: String, value: Boolean): Boolean = encodeSettings(key, value.toString())

    fun encodeSettings(key: String, value: Int): Boolean = encodeSettings(key, value.toString())

    fun encodeTrafficSpeed(downSpeed: Long, upSpeed: Long) {
        prefs(PREFS_STATE).edit().putString(KEY_TRAFFIC_SPEED, "$downSpeed,$upSpeed").apply()
    }

    /** (down, up) bytes per second of the last speed tick. */
    fun decodeTrafficSpeed(): Pair<Long, Long> {
        val parts = prefs(PREFS_STATE).getString(KEY_TRAFFIC_SPEED, null)?.split(",")
        return Pair(
            parts?.getOrNull(0)?.toLongOrNull() ?: 0L,
            parts?.getOrNull(1)?.toLongOrNull() ?: 0L,
        )
    }

    /**
     * A state bound to a boolean setting: it starts from the stored value and every write is
     * stored at once.
     */
    @Composable
    fun rememberMmkvBool(key: String, defaultValue: Boolean): MutableState<Boolean> =
        remember(key) {
            StoredState(decodeSettingsBool(key, defaultValue)) { encodeSettings(key, it) }
        }

    /** Like [rememberMmkvBool], for a string setting. */
    @Composable
    fun rememberMmkvString(key: String, defaultValue: String): MutableState<String> =
        remember(key) {
            StoredState(decodeSettingsString(key, defaultValue) ?: defaultValue) { encodeSettings(key, it) }
        }

    private class StoredState<T>(initial: T, private val store: (T) -> Unit) : MutableState<T> {
        private val state = mutableStateOf(initial)
        override var value: T
            get() = state.value
            set(newValue) {
                state.value = newValue
                store(newValue)
            }

        override fun component1(): T = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    //endregion

    //region servers

    /**
     * Stores [profile] under [guid] (a blank guid gets a new one) and adds the guid to its
     * subscription's server list. Returns the guid.
     */
    fun encodeServerConfig(guid: String, profile: ProfileItem): String {
        val key = guid.ifBlank { Utils.getUuid() }
        synchronized(listLock) {
            val previous = decodeServerConfig(key)
            prefs(PREFS_PROFILES).edit().putString(key, JsonUtil.toJson(profile)).apply()
            if (previous != null && previous.subscriptionId != profile.subscriptionId) {
                val oldList = decodeServerList(previous.subscriptionId)
                if (oldList.remove(key)) encodeServerList(oldList, previous.subscriptionId)
            }
            val list = decodeServerList(profile.subscriptionId)
            if (key !in list) {
                list.add(key)
                encodeServerList(list, profile.subscriptionId)
            }
        }
        return key
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        return JsonUtil.fromJsonSafe(prefs(PREFS_PROFILES).getString(guid, null), ProfileItem::class.java)
            // Gson leaves a missing enum null; such an entry is unusable.
            ?.takeIf { (it.configType as Any?) != null }
    }

    /** Removes the profile, its entry in its subscription's list and its test result. */
    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        synchronized(listLock) {
            val profile = decodeServerConfig(guid)
            val subIds = listOfNotNull(profile?.subscriptionId, "").distinct()
            for (subId in subIds) {
                val list = decodeServerList(subId)
                if (list.remove(guid)) encodeServerList(list, subId)
            }
            prefs(PREFS_PROFILES).edit().remove(guid).apply()
            prefs(PREFS_TEST_RESULTS).edit().remove(guid).apply()
            if (getSelectServer() == guid) setSelectServer(null)
        }
    }

    /** Removes every server of subscription [subid]; its (now empty) list stays stored. */
    fun removeServerViaSubid(subid: String) {
        synchronized(listLock) {
            val guids = decodeServerList(subid).toMutableSet()
            decodeAllServerGuids().filterTo(guids) { decodeServerConfig(it)?.subscriptionId == subid }
            guids.forEach { removeServer(it) }
            encodeServerList(emptyList(), subid)
        }
    }

    fun decodeServerList(subid: String = ""): MutableList<String> =
        decodeServerListOrNull(subid) ?: mutableListOf()

    /** Null when the list of [subid] was never stored. */
    fun decodeServerListOrNull(subid: String): MutableList<String>? {
        val json = prefs(PREFS_SERVER_LISTS).getString(listKey(subid), null) ?: return null
        return JsonUtil.fromJsonSafe(json, Array<String>::class.java)?.toMutableList() ?: mutableListOf()
    }

    fun encodeServerList(list: List<String>, subid: String = "") {
        prefs(PREFS_SERVER_LISTS).edit().putString(listKey(subid), JsonUtil.toJson(list.distinct())).apply()
    }

    fun decodeAllServerGuids(): List<String> = prefs(PREFS_PROFILES).all.keys.toList()

    fun getSelectServer(): String? =
        prefs(PREFS_STATE).getString(KEY_SELECTED_SERVER, null)?.takeIf { it.isNotBlank() }

    fun setSelectServer(guid: String?) {
        val editor = prefs(PREFS_STATE).edit()
        if (guid.isNullOrBlank()) editor.remove(KEY_SELECTED_SERVER) else editor.putString(KEY_SELECTED_SERVER, guid)
        editor.apply()
    }

    fun encodeServerTestDelayMillis(guid: String, delay: Long) {
        prefs(PREFS_TEST_RESULTS).edit().putString(guid, delay.toString()).apply()
    }

    /** 0 = untested, >0 = delay in ms, <0 = failed. */
    fun decodeServerTestDelayMillis(guid: String): Long =
        prefs(PREFS_TEST_RESULTS).getString(guid, null)?.toLongOrNull() ?: 0L

    fun clearAllTestDelayResults(guids: List<String>) {
        val editor = prefs(PREFS_TEST_RESULTS).edit()
        guids.forEach { editor.remove(it) }
        editor.apply()
    }

    //endregion

    //region subscriptions

    /** (subId, item) pairs in the order they were added. */
    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        prefs(PREFS_SUBSCRIPTIONS).all.mapNotNull { (id, json) ->
            JsonUtil.fromJsonSafe(json as? String, SubscriptionItem::class.java)?.let { id to it }
        }.sortedWith(compareBy({ it.second.addedTime }, { it.first }))

    fun decodeSubscription(subId: String): SubscriptionItem? {
        if (subId.isBlank()) return null
        return JsonUtil.fromJsonSafe(prefs(PREFS_SUBSCRIPTIONS).getString(subId, null), SubscriptionItem::class.java)
    }

    /** Stores [item] under [subId] (a blank id gets a new one) and returns the id. */
    fun encodeSubscription(subId: String, item: SubscriptionItem): String {
        val key = subId.ifBlank { Utils.getUuid() }
        prefs(PREFS_SUBSCRIPTIONS).edit().putString(key, JsonUtil.toJson(item)).apply()
        // A new subscription has no servers yet; its empty index counts as stored.
        synchronized(listLock) {
            if (decodeServerListOrNull(key) == null) encodeServerList(emptyList(), key)
        }
        return key
    }

    /** Removes the subscription, its servers, its list and its usage info. */
    fun removeSubscription(subId: String) {
        if (subId.isBlank()) return
        removeServerViaSubid(subId)
        prefs(PREFS_SERVER_LISTS).edit().remove(listKey(subId)).apply()
        prefs(PREFS_SUBSCRIPTIONS).edit().remove(subId).apply()
        prefs(PREFS_SUB_USAGE).edit().remove(subId).apply()
    }

    fun encodeSubscriptionUsage(subId: String, info: SubscriptionUsageInfo?) {
        val editor = prefs(PREFS_SUB_USAGE).edit()
        if (info == null) editor.remove(subId) else editor.putString(subId, JsonUtil.toJson(info))
        editor.apply()
    }

    fun decodeSubscriptionUsage(subId: String): SubscriptionUsageInfo? =
        JsonUtil.fromJsonSafe(prefs(PREFS_SUB_USAGE).getString(subId, null), SubscriptionUsageInfo::class.java)

    //endregion

    //region backup

    /** Every stored key and value, as JSON: { file: { key: value } }. */
    fun exportAll(): String {
        val all = ALL_PREFS.associateWith { name ->
            prefs(name).all.mapValues { it.value?.toString() }
        }
        return JsonUtil.toJson(all)
    }

    /** Replaces the stored data with an [exportAll] JSON; false when it cannot be read. */
    fun importAll(json: String): Boolean {
        return try {
            val type = object : TypeToken<Map<String, Map<String, String?>>>() {}.type
            val all: Map<String, Map<String, String?>> = JsonUtil.gson.fromJson(json, type) ?: return false
            if (all.keys.none { it in ALL_PREFS }) return false
            synchronized(listLock) {
                for ((name, values) in all) {
                    if (name !in ALL_PREFS) continue
                    val editor = prefs(name).edit().clear()
                    values.forEach { (key, value) -> if (value != null) editor.putString(key, value) }
                    editor.commit()
                }
            }
            true
        } catch (e: Exception) {
            LogUtil.e("com.bunker.vpn", "Failed to import backup", e)
            false
        }
    }

    //endregion
}
