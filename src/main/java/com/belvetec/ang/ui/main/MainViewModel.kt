/*
 * Holds the main screen's state and carries out its actions against stored servers, subscriptions
 * and settings. UI events arrive through onAction, and most storage and network work runs on the
 * IO dispatcher through launchIo. Results come back as MainUiState updates, toasts, or new
 * ServerGroupUiState values on the per-group flows. Server lists are read once into
 * groupDataCache, and refreshGroups clears that cache and rebuilds every flow handed out. Searches
 * and test results rebuild from the cache without reading storage again, and a lock on groupFlows
 * serialises those rebuilds between concurrent test coroutines.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.BunkerUniversalImporter
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OrphanProfileCleaner
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.StoredProfileReference
import com.belvetec.ang.handler.TelegramSosManager
import com.belvetec.ang.handler.WarpManager
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Removes stored servers for [MainViewModel] (used by smartCleanServers).
 */
internal object MainDataSource {
    fun removeServer(guid: String) = MmkvManager.removeServer(guid)
}

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application, not an activity, backs every string lookup, toast and service restart here.
     */
    private val context: Application get() = getApplication()

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Starts true so the loading line shows until the first group setup in init has finished.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val dataSource = MainDataSource
    internal val cacheMutex = Mutex()
    // Servers of each group as last read from storage; cleared to make the next refresh read again.
    internal val groupDataCache: MutableMap<String, List<ServersCache>> = ConcurrentHashMap()
    // The flows handed out by serverGroupState; they live as long as the view model.
    private val groupFlows = ConcurrentHashMap<String, MutableStateFlow<ServerGroupUiState>>()
    /**
     * The trimmed form of this query filters every group's rows by remarks. It is applied on each
     * rebuild rather than kept in the flows.
     */
    private var searchQuery = ""

    /** Remarks of the selected server; null when none is selected. */
    val selectedServerRemarks: String?
        get() = _uiState.value.selectedGuid?.let { MmkvManager.decodeServerConfig(it)?.remarks }

    /**
     * Settings and the stored selection are read synchronously so the first state is filled in,
     * while the group lists load on IO.
     */
    init {
        _uiState.update { readSettings(it).copy(selectedGuid = MmkvManager.getSelectServer()) }
        viewModelScope.launch(Dispatchers.IO) {
            setupGroupTab(true)
            // isLoading turns false only once the first full setup, server lists included, has
            // run.
            _isLoading.value = false
        }
        viewModelScope.launch {
            // Each emission starts its own IO job, so the collector stays free for further signals
            // while a setup runs.
            SettingsChangeManager.setupGroupTab.collect {
                launch(Dispatchers.IO) { setupGroupTab(true) }
            }
        }
        viewModelScope.launch {
            CoreServiceManager.runningState.collect { running ->
                // A new connection state drops the last test result.
                _uiState.update { it.copy(isRunning = running, status = null) }
            }
        }
    }

    /**
     * A stored status, such as a test result, takes precedence. Without one, the text follows
     * isRunning at call time.
     */
    fun formatStatus(status: String?): String = status
        ?: context.getString(if (_uiState.value.isRunning) R.string.connection_connected else R.string.connection_not_connected)

    /**
     * The first request for a group builds its state from the cache, reading storage if needed,
     * and keeps the flow. Later requests for that id get the same flow, which refreshGroups,
     * searches and test results keep updating.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> =
        groupFlows.getOrPut(groupId) { MutableStateFlow(buildGroupState(groupId)) }

    fun moveServer(groupId: String, from: Int, to: Int) {
        // The "all" group has no stored order of its own.
        if (groupId == ALL_GROUP_ID) return
        // The list comes from loadGroup, so repeated guids and guids without a readable config are
        // not in it and are not written back.
        val guids = loadGroup(groupId).map { it.guid }.toMutableList()
        if (from !in guids.indices || to !in guids.indices || from == to) return
        // from and to index the group's full stored list, not the search-filtered rows. For
        // example, guids [a, b, c, d] with from 0 and to 2 remove a and insert it at index 2,
        // giving [b, c, a, d].
        guids.add(to, guids.removeAt(from))
        MmkvManager.encodeServerList(guids, groupId)
        // Clears the cache so every flow shows the new order as read from storage.
        refreshGroups()
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectGroup -> _uiState.update { it.copy(selectedGroupId = action.groupId) }
            is MainAction.Search -> {
                // Only the query changes and the cached lists stay, so filtering reads nothing
                // from storage.
                searchQuery = action.query
                rebuildGroupFlows()
            }
            MainAction.RestartService -> LauncherManager.restartService(context)
            is MainAction.SelectServer -> selectServer(action.guid)
            MainAction.ImportClipboard -> {
                // The clipboard is read on the calling (main) thread.
                val text = Utils.getClipboard(context)
                launchIo { importText(text) }
            }
            MainAction.UpdateSubscriptions -> launchIo { updateSubscriptions(null) }
            is MainAction.UpdateGroupSubscription -> launchIo {
                // From the all group this becomes null, which updates every enabled subscription
                // instead of one.
                updateSubscriptions(action.groupId.takeIf { it != ALL_GROUP_ID })
            }
            MainAction.ToggleHideOfflineServers -> {
                // The setting is stored before the state changes, and readSettings picks the same
                // key up again on the next group setup.
                val value = !_uiState.value.hideOfflineServers
                MmkvManager.encodeSettings(PREF_HIDE_OFFLINE, value)
                _uiState.update { it.copy(hideOfflineServers = value) }
            }
            MainAction.ToggleDoubleColumn -> {
                val value = !_uiState.value.doubleColumnDisplay
                // This is the same key readSettings reads, where it defaults to true when never
                // stored.
                MmkvManager.encodeSettings("pref_double_column_display", value)
                _uiState.update { it.copy(doubleColumnDisplay = value) }
            }
            MainAction.LocateSelectedServer -> locateSelected()
            MainAction.LocateHandled -> _uiState.update { it.copy(locateTarget = null) }
            MainAction.TestAllServers -> launchIo { testAll(real = false) }
            MainAction.TestRealAllServers -> launchIo { testAll(real = true) }
            MainAction.TestCurrentServer -> testCurrentServer()
            MainAction.SortByTestResults -> launchIo { sortByTestResults() }
            // Runs on the calling thread and works from cached delays; no new test is started.
            MainAction.AutoSelectBestServer -> autoSelectBest()
            is MainAction.RemoveServer -> launchIo { removeServers(listOf(action.guid), toastCount = false) }
            MainAction.RemoveAllServers -> launchIo { removeServers(currentServers().map { it.guid }) }
            MainAction.RemoveDuplicateServers -> launchIo {
                val identities = mutableSetOf<String>()
                // The first server with an identity stays; complex types have no single address.
                removeServers(currentServers().filter {
                    // add returns false for an identity already seen. Among servers [A, B, C]
                    // where C shares A's identity, only C is removed.
                    !it.profile.configType.isComplexType() && !identities.add(it.profile.duplicateIdentity())
                }.map { it.guid })
            }
            MainAction.RemoveInvalidServers -> launchIo {
                // Only failed tests count, since a failure is stored as -1 while 0 means untested,
                // so untested servers stay.
                removeServers(currentServers().filter { it.testDelayMillis < 0 }.map { it.guid })
            }
            MainAction.SmartCleanServers -> launchIo { smartCleanServers() }
            is MainAction.ShareQRCode -> launchIo {
                val bitmap = shareLinkOf(action.guid)?.let { createQRCode(it) }
                // A missing link and a failed encoding both give null. The toast is shown, and the
                // bitmap in the state is still set, to null.
                if (bitmap == null) toastError(R.string.toast_failure)
                _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
            }
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            is MainAction.ShareClipboard -> {
                val link = shareLinkOf(action.guid)
                if (link == null) {
                    toastError(R.string.toast_failure)
                } else {
                    Utils.setClipboard(context, link)
                    toast(context.getString(R.string.mainvm_copied))
                }
            }
            MainAction.ExportAll -> {
                // Servers with no share link are left out, so the exported count can be lower than
                // the group's size.
                val links = currentServers().mapNotNull { AngConfigManager.shareLink(it.profile) }
                if (links.isEmpty()) {
                    toastError(R.string.mainvm_no_servers)
                } else {
                    Utils.setClipboard(context, links.joinToString("\n"))
                    toast(context.getString(R.string.mainvm_exported, links.size))
                }
            }
            is MainAction.SaveServer -> launchIo {
                MmkvManager.encodeServerConfig(action.guid, action.profile)
                refreshGroups()
                // A running service picks up the edited profile of the selected server.
                if (action.guid == MmkvManager.getSelectServer() && CoreServiceManager.isRunning()) {
                    LauncherManager.restartService(context)
                }
            }
            // MainActivity handles these: the toggle asks for the VPN permission first, the edit
            // opens its dialog (nothing is stored until SaveServer).
            MainAction.ToggleService, is MainAction.EditServer -> Unit
            is MainAction.OpenSubscriptionLink -> Utils.openUri(context, action.url)
            MainAction.TelegramSos -> TelegramSosManager.launchTelegramProxy(context)
            MainAction.GenerateWarp -> launchIo {
                // null = registration failed, nothing stored; else the new profile is selected
                val profile = WarpManager.generateWarpProfile()?.let { MmkvManager.decodeServerConfig(it) }
                // The tabs are rebuilt whether or not a profile came back.
                setupGroupTab(true)
                if (profile != null) {
                    toast(context.getString(R.string.warp_generated, profile.remarks))
                    if (CoreServiceManager.isRunning()) LauncherManager.restartService(context)
                } else {
                    toastError(R.string.warp_failed)
                }
            }
        }
    }

    /** Servers of the visible group, in stored order. */
    internal fun currentServers(): List<ServersCache> = loadGroup(_uiState.value.selectedGroupId)

    /** Rebuilds the group tabs and settings; [refresh] also reloads every group's servers. */
    internal fun setupGroupTab(refresh: Boolean) {
        // Tab order is the all group when enabled, then the default group, then each subscription
        // in the order decodeSubscriptions returns them.
        val groups = buildList {
            if (MmkvManager.decodeSettingsBool("pref_group_all_display")) {
                add(GroupMapItem(ALL_GROUP_ID, context.getString(R.string.mainvm_group_all)))
            }
            add(GroupMapItem(DEFAULT_GROUP_ID, context.getString(R.string.mainvm_group_default)))
            MmkvManager.decodeSubscriptions().forEach { (subId, item) ->
                add(GroupMapItem(subId, item.remarks, MmkvManager.decodeSubscriptionUsage(subId)))
            }
        }
        // The previous group stays selected if it still exists, else the first tab. The default
        // group is always added, so first() always has an element.
        _uiState.update { state ->
            readSettings(state).copy(
                groups = groups,
                selectedGroupId = state.selectedGroupId.takeIf { id -> groups.any { it.id == id } } ?: groups.first().id,
                selectedGuid = MmkvManager.getSelectServer()
            )
        }
        // Without refresh, only the tabs and settings change and the cached lists stay.
        if (refresh) refreshGroups()
    }

    internal fun toast(message: String) = context.toast(message)

    internal fun toastError(@StringRes id: Int) = context.toastError(id)

    /**
     * Stores a new order: working servers by delay, then untested, then failed. The "all" group
     * sorts every stored list, another group only its own.
     */
    internal fun sortByTestResultsInternal() {
        val groupId = _uiState.value.selectedGroupId
        val listIds = if (groupId == ALL_GROUP_ID) {
            // The all group covers the default list and every subscription's list, each sorted and
            // stored separately rather than merged.
            listOf("") + MmkvManager.decodeSubscriptions().map { it.first }
        } else {
            listOf(groupId)
        }
        for (listId in listIds) {
            // Delays a=120, b=0, c=-1 and d=45 give the keys (0,120), (1,0), (2,0) and (0,45), so
            // the stored order becomes d, a, b, c. sortedWith is stable, so failed servers keep
            // their relative order.
            val sorted = MmkvManager.decodeServerList(listId).sortedWith(compareBy({ guid ->
                val delay = MmkvManager.decodeServerTestDelayMillis(guid)
                when {
                    delay > 0 -> 0
                    delay == 0L -> 1
                    else -> 2
                }
            }, { guid -> MmkvManager.decodeServerTestDelayMillis(guid).coerceAtLeast(0) }))
            // Only storage changes here; the cache and the flows stay as they were.
            MmkvManager.encodeServerList(sorted, listId)
        }
    }

    private fun launchIo(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.e("com.bunker.vpn", "Main action failed", e)
                toastError(R.string.toast_failure)
            }
        }
    }

    /**
     * Called from init and from every setupGroupTab, so stored settings changed elsewhere reach
     * the state on the next group setup.
     */
    private fun readSettings(state: MainUiState) = state.copy(
        doubleColumnDisplay = MmkvManager.decodeSettingsBool("pref_double_column_display", true),
        hideOfflineServers = MmkvManager.decodeSettingsBool(PREF_HIDE_OFFLINE),
        confirmRemove = MmkvManager.decodeSettingsBool("pref_confirm_remove")
    )

    /**
     * Results are cached per group id until refreshGroups clears the cache. The all group
     * concatenates the default list with each subscription's list.
     */
    private fun loadGroup(groupId: String): List<ServersCache> = groupDataCache.getOrPut(groupId) {
        val guids = if (groupId == ALL_GROUP_ID) {
            MmkvManager.decodeServerList("") + MmkvManager.decodeSubscriptions().flatMap { MmkvManager.decodeServerList(it.first) }
        } else {
            MmkvManager.decodeServerList(groupId)
        }
        // distinct keeps only a guid's first position, and guids whose config cannot be decoded
        // are dropped. Each entry carries its stored test delay.
        guids.distinct().mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it, MmkvManager.decodeServerTestDelayMillis(guid)) }
        }
    }

    private fun buildGroupState(groupId: String): ServerGroupUiState {
        val servers = loadGroup(groupId)
        // Only the "all" group mixes subscriptions, so only its rows carry a subscription badge.
        val subRemarks = if (groupId == ALL_GROUP_ID) MmkvManager.decodeSubscriptions().toMap() else emptyMap()
        // A query of " node " becomes "node" and matches remarks "Node-1", since case is ignored.
        // An empty query keeps every server.
        val query = searchQuery.trim()
        val rows = servers
            .filter { query.isEmpty() || it.profile.remarks.contains(query, ignoreCase = true) }
            .map { buildServerRowUiModel(it, subRemarks[it.profile.subscriptionId]?.remarks.orEmpty(), context) }
        // servers keeps the whole group, and only rows are narrowed by the query.
        return ServerGroupUiState(servers, rows)
    }

    private fun rebuildGroupFlows() {
        // Rebuilds every flow ever handed out, not just the visible one. The lock keeps two
        // rebuilds, such as from parallel test results, from interleaving their writes.
        synchronized(groupFlows) {
            groupFlows.forEach { (groupId, flow) -> flow.value = buildGroupState(groupId) }
        }
    }

    /** Reads every group again from storage and updates the flows handed out. */
    private fun refreshGroups() {
        synchronized(groupFlows) {
            // Clearing and rebuilding under one lock means updateDelay, which takes the same lock,
            // never patches a list between the two steps.
            groupDataCache.clear()
            rebuildGroupFlows()
        }
        // A removal or subscription update can change the stored selection, so it is read back
        // here.
        _uiState.update { it.copy(selectedGuid = MmkvManager.getSelectServer()) }
    }

    private fun selectServer(guid: String) {
        // The choice is stored before the restart, so a running service starts again with the new
        // server.
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
        if (CoreServiceManager.isRunning()) LauncherManager.restartService(context)
    }

    private fun importText(text: String) {
        // Share links in the text are stored as servers first, and the added and skipped counts
        // come from that batch import.
        val (added, skipped) = AngConfigManager.importBatchConfig(text, "")
        val knownUrls = MmkvManager.decodeSubscriptions().map { it.second.url }.toMutableSet()
        val urls = BunkerUniversalImporter.extractSubscriptionUrls(text)
        var subscriptions = 0
        for (url in urls) {
            // add returns false both for an already stored subscription URL and for a URL repeated
            // in the text, so each is stored once.
            if (!knownUrls.add(url)) continue
            // The URL's host serves as the remark, or the whole URL when it has no host.
            MmkvManager.encodeSubscription("", SubscriptionItem(remarks = Uri.parse(url).host ?: url, url = url))
            subscriptions++
        }
        // The "nothing" toast appears only when no link was added or skipped and no URL was found.
        // URLs that were all known already still give the result toast, with 0 subscriptions.
        if (added == 0 && skipped == 0 && urls.isEmpty()) {
            toastError(R.string.mainvm_import_nothing)
        } else {
            toast(context.getString(R.string.mainvm_import_result, added, subscriptions))
        }
        // A full setup makes new subscriptions appear as tabs and new servers appear in the lists.
        setupGroupTab(true)
    }

    /** Updates one subscription, or every enabled one when [subId] is null. */
    private fun updateSubscriptions(subId: String?) {
        val subscriptions = MmkvManager.decodeSubscriptions().filter { (id, item) ->
            if (subId == null) item.enabled else id == subId
        }
        if (subscriptions.isEmpty()) {
            toastError(R.string.mainvm_no_subscriptions)
            return
        }
        // Every matching subscription is tried even after a failure, and each failure shows its
        // own toast inside updateSubscription.
        val updated = subscriptions.count { (id, item) -> updateSubscription(id, item) }
        // The orphan cleanup and the tab rebuild run even when every update failed.
        cleanOrphans()
        setupGroupTab(true)
        // The toast gets the success count and the number tried, for example 2 and 3. With no
        // success, only the per-subscription failure toasts remain.
        if (updated > 0) toast(context.getString(R.string.mainvm_subscriptions_updated, updated, subscriptions.size))
    }

    private fun updateSubscription(subId: String, item: SubscriptionItem): Boolean {
        val httpPort = SettingsManager.httpPort
        // The first request goes direct. Only when it returns null and a local HTTP port is set is
        // it retried through that port.
        val response = HttpUtil.getUrlResponse(UrlContentRequest(item.url))
            ?: if (httpPort != 0) HttpUtil.getUrlResponse(UrlContentRequest(item.url, httpPort = httpPort)) else null
        val profiles = response?.let { resp ->
            AngConfigManager.extractLinks(resp.body).mapNotNull { AngConfigManager.parseShareLink(it, subId) }
        }
        // A body with no parseable share link counts as a failure, just like no response.
        if (response == null || profiles.isNullOrEmpty()) {
            // The group keeps its servers when nothing usable came back.
            context.toastError(context.getString(R.string.mainvm_subscription_failed, item.remarks.ifEmpty { item.url }))
            return false
        }
        // The selected server keeps its guid when the new list has the same server.
        val selected = MmkvManager.getSelectServer()
        // Only a selected server from this subscription is tracked, and its identity, not its
        // guid, is matched in the new list.
        val selectedIdentity = selected?.let { MmkvManager.decodeServerConfig(it) }
            ?.takeIf { it.subscriptionId == subId }?.duplicateIdentity()
        MmkvManager.removeServerViaSubid(subId)
        var selectedKept = false
        for (profile in profiles) {
            // Only the first profile with the matching identity takes the old guid. Later matches
            // and all other profiles are stored without it.
            val reuse = !selectedKept && selectedIdentity != null && profile.duplicateIdentity() == selectedIdentity
            MmkvManager.encodeServerConfig(if (reuse) selected!! else "", profile)
            if (reuse) selectedKept = true
        }
        // Removing the old servers cleared the selection; it comes back with its server.
        if (selectedKept) MmkvManager.setSelectServer(selected)
        // A missing web page header keeps the stored URL on the subscription, but the usage record
        // gets the header value as it came, possibly null.
        val webPageUrl = response.headers["profile-web-page-url"]
        MmkvManager.encodeSubscriptionUsage(subId, parseUsage(response.headers["subscription-userinfo"], webPageUrl))
        // lastUpdated is stamped only on a successful update.
        MmkvManager.encodeSubscription(subId, item.copy(lastUpdated = System.currentTimeMillis(), webPageUrl = webPageUrl ?: item.webPageUrl))
        return true
    }

    /** "upload=1; download=2; total=3; expire=4" → usage; null when neither header came. */
    private fun parseUsage(userInfo: String?, webPageUrl: String?): SubscriptionUsageInfo? {
        // With only a web page URL, a usage with every counter at 0 and that URL is still
        // returned.
        if (userInfo.isNullOrBlank() && webPageUrl.isNullOrBlank()) return null
        // For "upload=1; download=2.5e3; total=abc" this gives upload 1, download 2500, total 0
        // and expire 0. Parts without '=' are dropped, keys are trimmed and lowercased, and a
        // value that does not parse becomes 0.
        val values = userInfo.orEmpty().split(';').mapNotNull { part ->
            val pieces = part.split('=', limit = 2)
            if (pieces.size == 2) pieces[0].trim().lowercase() to (pieces[1].trim().toDoubleOrNull()?.toLong() ?: 0L) else null
        }.toMap()
        return SubscriptionUsageInfo(
            upload = values["upload"] ?: 0L,
            download = values["download"] ?: 0L,
            total = values["total"] ?: 0L,
            expire = values["expire"] ?: 0L,
            webPageUrl = webPageUrl
        )
    }

    private fun cleanOrphans() {
        // Every stored guid is paired with its config's subscription id, which is null when the
        // config cannot be decoded.
        val profiles = MmkvManager.decodeAllServerGuids().map {
            StoredProfileReference(it, MmkvManager.decodeServerConfig(it)?.subscriptionId)
        }
        // The default group and each subscription map to the set of their stored list, or to null
        // when decodeServerListOrNull gives null.
        val index = buildMap<String, Set<String>?> {
            put(DEFAULT_GROUP_ID, MmkvManager.decodeServerListOrNull("")?.toSet())
            MmkvManager.decodeSubscriptions().forEach { (id, _) -> put(id, MmkvManager.decodeServerListOrNull(id)?.toSet()) }
        }
        // The selected guid is passed along, every guid the cleaner returns is removed, and a null
        // result removes nothing.
        OrphanProfileCleaner.findOrphans(profiles, index, MmkvManager.getSelectServer())?.forEach {
            MmkvManager.removeServer(it)
        }
    }

    private fun locateSelected() {
        val guid = MmkvManager.getSelectServer()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
        if (guid == null || profile == null) {
            toastError(R.string.mainvm_no_selected_server)
            return
        }
        val visible = _uiState.value.selectedGroupId
        // If the selected server belongs to a subscription while the default tab is shown, the
        // view switches to that subscription's tab. In the all tab, which lists it, the view stays
        // put.
        val groupId = if (currentServers().any { it.guid == guid }) visible else profile.subscriptionId.ifEmpty { DEFAULT_GROUP_ID }
        // The tab and the target are set in one update, so the target always names the tab it is
        // in.
        _uiState.update { it.copy(selectedGroupId = groupId, locateTarget = LocateTarget(groupId, guid)) }
    }

    private suspend fun testAll(real: Boolean) {
        // Complex types are never tested, as in duplicate removal.
        val servers = currentServers().filter { !it.profile.configType.isComplexType() }
        if (servers.isEmpty()) {
            toastError(R.string.mainvm_no_servers)
            return
        }
        _uiState.update { it.copy(isTesting = true) }
        try {
            // Old results are cleared and the lists refreshed first, so rows show untested until
            // each new result arrives.
            MmkvManager.clearAllTestDelayResults(servers.map { it.guid })
            refreshGroups()
            // Real tests run at most the configured number at once: 32 by default, at least 1, and
            // 32 again when the setting does not parse. TCP tests get a permit for every server,
            // so all of them start together.
            val concurrency = MmkvManager.decodeSettingsString("pref_real_ping_concurrency", "32")
                ?.toIntOrNull()?.coerceAtLeast(1) ?: 32
            val semaphore = Semaphore(if (real) concurrency else servers.size)
            // coroutineScope waits for every test, and a failing one cancels the rest before the
            // error reaches launchIo.
            coroutineScope {
                servers.map { server ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                            val delay = if (real) CoreServiceManager.measureOutboundDelay(server.profile) else tcpDelay(server.profile)
                            // Any delay of 0 or below is stored as -1, so a finished test never
                            // reads as untested.
                            val result = if (delay > 0) delay else -1L
                            MmkvManager.encodeServerTestDelayMillis(server.guid, result)
                            // Each result is written to storage and patched into the cache at
                            // once, so rows update one by one rather than when all tests are done.
                            updateDelay(server.guid, result)
                        }
                    }
                }.awaitAll()
            }
        } finally {
            // isTesting drops even when a test throws or the job is cancelled.
            _uiState.update { it.copy(isTesting = false) }
        }
    }

    private fun updateDelay(guid: String, delay: Long) {
        synchronized(groupFlows) {
            // A server can sit in several cached groups, such as its own group and the all group,
            // so every cached list is patched.
            groupDataCache.replaceAll { _, list -> list.map { if (it.guid == guid) it.copy(testDelayMillis = delay) else it } }
            rebuildGroupFlows()
        }
    }

    /** TCP connect time in ms (at least 1), or -1 when the connect fails within 3 s. */
    private fun tcpDelay(profile: ProfileItem): Long {
        // No host, or a port that is not a number, gives -1 without opening a socket.
        val host = profile.server ?: return -1L
        val port = profile.serverPort?.toIntOrNull() ?: return -1L
        return try {
            // The result is at least 1 ms, so a very fast connect still differs from 0, which
            // means untested. Any exception, including a timeout, an unresolved host or an
            // out-of-range port, gives -1.
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), 3000)
                ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
            }
        } catch (e: Exception) {
            -1L
        }
    }

    private fun testCurrentServer() {
        if (!CoreServiceManager.isRunning()) {
            toastError(R.string.mainvm_test_not_connected)
            return
        }
        // The testing text shows at once, before the request starts on IO.
        _uiState.update { it.copy(status = context.getString(R.string.mainvm_testing)) }
        viewModelScope.launch(Dispatchers.IO) {
            val status = try {
                val port = SettingsManager.httpPort
                // Without a local HTTP inbound the request goes direct (through the VPN in VPN mode).
                val proxy = if (port != 0) Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)) else Proxy.NO_PROXY
                val connection = URL(SettingsManager.getDelayTestUrl()).openConnection(proxy) as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.useCaches = false
                try {
                    // elapsed spans connecting and waiting for the response headers, since
                    // responseCode blocks until they arrive.
                    val start = System.currentTimeMillis()
                    val code = connection.responseCode
                    val elapsed = System.currentTimeMillis() - start
                    // Any 2xx or 3xx code counts as success, for example 204 or 302. A 404 is
                    // reported as "HTTP 404".
                    if (code in 200..399) {
                        context.getString(R.string.mainvm_test_success, elapsed)
                    } else {
                        context.getString(R.string.mainvm_test_failed, "HTTP $code")
                    }
                } finally {
                    // disconnect runs after success and error alike.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                LogUtil.w("com.bunker.vpn", "Connection test failed", e)
                // Failures, including timeouts after 15 s, become the failed text with the
                // exception message, or with its class name when there is no message.
                context.getString(R.string.mainvm_test_failed, e.message ?: e.javaClass.simpleName)
            }
            _uiState.update { it.copy(status = status) }
        }
    }

    private fun autoSelectBest() {
        // Uses the cached delays of the visible group, skipping untested (0) and failed (-1)
        // servers. The first of equal minimums wins.
        val best = currentServers().filter { it.testDelayMillis > 0 }.minByOrNull { it.testDelayMillis }
        if (best == null) {
            toastError(R.string.mainvm_no_tested)
            return
        }
        // selectServer also restarts a running service.
        selectServer(best.guid)
        toast(context.getString(R.string.mainvm_best_selected, best.profile.remarks, best.testDelayMillis))
    }

    private fun removeServers(guids: List<String>, toastCount: Boolean = true) {
        if (guids.isEmpty()) {
            if (toastCount) toastError(R.string.mainvm_nothing_removed)
            return
        }
        // Each guid is removed first, and then storage is read back once for all of them.
        guids.forEach { dataSource.removeServer(it) }
        refreshGroups()
        if (toastCount) toast(context.getString(R.string.mainvm_removed, guids.size))
    }

    private fun shareLinkOf(guid: String): String? =
        MmkvManager.decodeServerConfig(guid)?.let { AngConfigManager.shareLink(it) }

    private fun createQRCode(text: String, size: Int = 800): Bitmap? = try {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixel i lies at x = i % size and y = i / size. With size 800, i = 801 is the pixel (1,
        // 1).
        val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
    } catch (e: Exception) {
        // Any encoding error, such as text too long for a QR code, gives null.
        LogUtil.e("com.bunker.vpn", "QR code failed", e)
        null
    }

    companion object {
        /**
         * Id of the group that lists every server (shown when pref_group_all_display is on); the
         * pager allows no reordering in it, as it has no stored order of its own.
         */
        const val ALL_GROUP_ID = ""
        /** Id of the group of servers with no subscription: the key their list is stored under. */
        const val DEFAULT_GROUP_ID = "__bunker_subscription__"
        /**
         * Shared by readSettings and the hide-offline toggle, so both use the same stored value.
         */
        const val PREF_HIDE_OFFLINE = "pref_hide_offline_servers"
    }
}
