/*
 * Renders the main server screen: it collects the view model's UI state, keeps local state for
 * dialogs, search, the update offer and scroll positions, and turns gestures into MainAction
 * callbacks or onNavigate calls. A horizontal pager shows one page per group. Two effects keep the
 * pager's settled page and the selected group id in step in both directions without looping. The
 * bottom bar is drawn over the pager, and its measured height is fed back as bottom content
 * padding on each page. The dialogs are declared before the drawer, and each one shows only while
 * its state is set.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.InAppUpdateDialog
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.LocalHasWallpaper
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each new
    // state recomposes this function, so the values read below are snapshots for the current
    // composition only.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = uiState.groups
    // The loading flag comes from its own flow and is used only by the top bar's indicator.
    val isInitialLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val isRunning = uiState.isRunning
    // formatStatus runs again on every recomposition, and its result feeds both the hero header
    // and the bottom bar.
    val statusText = mainViewModel.formatStatus(uiState.status)
    val selectedGuid = uiState.selectedGuid
    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val hideOfflineServers = uiState.hideOfflineServers
    val confirmRemove = uiState.confirmRemove
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    val isDarkTheme = LocalDarkTheme.current

    // Custom UI state
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read in composition, so a change made here or on the drawer's Routing screen shows at once.
    val isAntiRknEnabled = SettingsManager.isAntiRknRoutingEnabled()
    // These three values are filled only by the background update check below. Together they gate
    // the update dialog and the header's update badge.
    var availableUpdateVersion by remember { mutableStateOf<String?>(null) }
    var updateDownloadUrl by remember { mutableStateOf<String?>(null) }
    var updateReleaseNotes by remember { mutableStateOf<String?>(null) }
    // Only the hero header's update click sets this true. The dialog also needs a non-blank
    // version and URL before it appears.
    var showUpdateDialog by remember { mutableStateOf(false) }
    var isSearchVisible by remember { mutableStateOf(false) }
    // The query is held here, sent through MainAction.Search, and passed to every pager page for
    // filtering.
    var searchQuery by remember { mutableStateOf("") }

    // Dialog & action states
    var showRemoveAllDialog by remember { mutableStateOf(false) }
    var showRemoveDuplicateDialog by remember { mutableStateOf(false) }
    var showRemoveInvalidDialog by remember { mutableStateOf(false) }
    // This is the only dialog state kept with rememberSaveable and a custom saver, so a pending
    // single-server delete confirmation survives recreation. The bulk-delete flags use plain
    // remember and reset.
    var deleteTarget by rememberSaveable(
        stateSaver = ServerDeleteTarget.saver
    ) { mutableStateOf<ServerDeleteTarget?>(null) }
    // isCustom is false when this comes from the share button and true when it comes from the more
    // button, and ShareMethodDialog receives it unchanged.
    var shareTarget by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) } // guid, item, isCustom
    // onSizeChanged on the bottom bar writes this. It stays 0 until the first measure, so the
    // first frame pads the pages by only the fixed 36dp.
    var bottomBarHeightPx by remember { mutableIntStateOf(0) }

    var showBunkerSpeedtest by remember { mutableStateOf(false) }

    // Scroll states kept per group id
    val listStates = remember { mutableStateMapOf<String, LazyListState>() }
    // State maps are keyed by group id and handed to each page, so a page's scroll position
    // outlives the page when the pager disposes it.
    val gridStates = remember { mutableStateMapOf<String, LazyGridState>() }

    // Check for updates in background
    LaunchedEffect(Unit) {
        // The callback may run off the main thread. Writes to snapshot state are allowed from any
        // thread and schedule a recomposition.
        withContext(Dispatchers.IO) {
            checkForInAppUpdate { version, downloadUrl, releaseNotes ->
                availableUpdateVersion = version
                updateDownloadUrl = downloadUrl
                updateReleaseNotes = releaseNotes
            }
        }
    }

    // One pager page per group
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })

    // Free scroll state for groups that no longer exist
    LaunchedEffect(groups) {
        // Runs each time the group list changes. For example, with groups [a, b] and saved states
        // for a, b and c, retainAll on the key sets drops c from both maps.
        val validGroupIds = groups.map { it.id }.toSet()
        listStates.keys.retainAll(validGroupIds)
        gridStates.keys.retainAll(validGroupIds)
    }

    // Keep the pager on the selected group
    LaunchedEffect(groups, uiState.selectedGroupId) {
        if (groups.isEmpty()) return@LaunchedEffect
        // If the selected id is not found, the target falls back to page 0. For example,
        // selectedGroupId "x" with groups [a, b] gives index -1, which becomes 0.
        val targetIndex = groups.indexOfFirst { it.id == uiState.selectedGroupId }.takeIf { it >= 0 } ?: 0
        // Nothing moves while a scroll is in progress, so a drag is not interrupted. Comparing
        // against settledPage skips a scroll that would land on the current page.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != targetIndex) {
            // The jump is instant with no animation. Only the tab bar uses animateScrollToPage.
            pagerState.scrollToPage(targetIndex)
        }
    }

    // Sync pager scrolls to group selection
    val latestGroups by rememberUpdatedState(groups)
    LaunchedEffect(pagerState) {
        // settledPage changes only after a scroll finishes, so one SelectGroup goes out per
        // landing. When that action updates selectedGroupId, the effect above re-runs, sees
        // settledPage already equal to the target and does nothing, which closes the loop.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                latestGroups.getOrNull(page)?.let { onAction(MainAction.SelectGroup(it.id)) }
            }
    }

    // Service actions
    val onToggleAntiRknRouting = {
        val newEnabled = !isAntiRknEnabled
        SettingsManager.toggleAntiRknRouting(context, newEnabled)
        if (newEnabled) {
            // The message follows the value that was just written, not the one read during
            // composition.
            context.toast("⚡ Включен режим Анти-РКН: банки и РФ-сайты идут напрямую!")
        } else {
            context.toast("🌐 Включен Полный туннель: весь интернет идет через VPN")
        }
        if (isRunning) {
            // Restarting only while running lets the new routing setting take effect at once. A
            // stopped service picks it up on its next start.
            LauncherManager.restartService(context)
        }
    }

    // Server action request handler wrapper with confirm dialog support
    val onRequestRemove: (String, String) -> Unit = { guid, name ->
        if (confirmRemove) {
            // With confirmRemove on, the name is kept for the dialog and the delete is sent later
            // by onConfirmDeleteServer. Otherwise the delete is sent straight away.
            deleteTarget = ServerDeleteTarget(guid, name)
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }

    // Each confirm callback clears its own flag before sending its action, so the dialog closes
    // even if handling the action is slow.
    MainDialogs(
        showRemoveAllDialog = showRemoveAllDialog,
        onDismissRemoveAll = { showRemoveAllDialog = false },
        onConfirmRemoveAll = {
            showRemoveAllDialog = false
            onAction(MainAction.RemoveAllServers)
        },
        showRemoveDuplicateDialog = showRemoveDuplicateDialog,
        onDismissRemoveDuplicate = { showRemoveDuplicateDialog = false },
        onConfirmRemoveDuplicate = {
            showRemoveDuplicateDialog = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        showRemoveInvalidDialog = showRemoveInvalidDialog,
        onDismissRemoveInvalid = { showRemoveInvalidDialog = false },
        onConfirmRemoveInvalid = {
            showRemoveInvalidDialog = false
            onAction(MainAction.RemoveInvalidServers)
        },
        deleteTarget = deleteTarget,
        onDismissDeleteServer = { deleteTarget = null },
        onConfirmDeleteServer = { guid ->
            deleteTarget = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    // Speed test dialog
    if (showBunkerSpeedtest) {
        // The port is read when the dialog is composed and passed as the proxy port the speed test
        // goes through.
        val httpPort = SettingsManager.httpPort
        BunkerSpeedtestDialog(
            show = true,
            onDismiss = { showBunkerSpeedtest = false },
            serverName = mainViewModel.selectedServerRemarks,
            proxyPort = httpPort
        )
    }

    // SHARING CONFIG Dialog
    shareTarget?.let { (guid, profile, isCustom) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            isCustom = isCustom,
            onDismiss = { shareTarget = null },
            onAction = onAction,
            onServerRemove = onRequestRemove
        )
    }

    // QR Code Dialog
    if (shareQRCodeBitmap != null) {
        // Visibility is driven by view-model state, so dismissal goes back through an action
        // instead of clearing a local flag.
        QRCodeDialog(
            bitmap = shareQRCodeBitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    // UPDATE Dialog
    if (showUpdateDialog && !availableUpdateVersion.isNullOrBlank() && !updateDownloadUrl.isNullOrBlank()) {
        // The enclosing condition has already required both values to be non-blank, so the !!
        // operators below succeed.
        InAppUpdateDialog(
            version = availableUpdateVersion!!,
            releaseNotes = updateReleaseNotes,
            downloadUrl = updateDownloadUrl!!,
            onDismiss = { showUpdateDialog = false }
        )
    }

    // Modal Drawer containing main sidebar elements
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(
                drawerState = drawerState,
                onNavigate = { destination ->
                    coroutineScope.launch {
                        // close() is a suspend function, so it runs in the scope. onNavigate is
                        // called right away and does not wait for the close animation.
                        drawerState.close()
                    }
                    onNavigate(destination)
                }
            )
        }
    ) {
        // Scaffold with the custom top bar
        Scaffold(
            topBar = {
                MainTopBar(
                    isLoading = isInitialLoading,
                    isSearchVisible = isSearchVisible,
                    searchQuery = searchQuery,
                    onSearchQueryChanged = { query ->
                        searchQuery = query
                        onAction(MainAction.Search(query))
                    },
                    onCloseSearch = {
                        searchQuery = ""
                        onAction(MainAction.Search(""))
                        isSearchVisible = false
                    },
                    onShowSearch = { visible -> isSearchVisible = visible },
                    onMenuClick = {
                        coroutineScope.launch {
                            // open() suspends until the drawer animation finishes, so it needs the
                            // coroutine scope.
                            drawerState.open()
                        }
                    },
                    onAction = onAction,
                    onMoreMenuAction = { mainMoreMenuAction ->
                        when (mainMoreMenuAction) {
                            // The three delete entries only raise a confirmation flag, and
                            // MainDialogs sends the action after the user confirms. Every other
                            // entry sends its action directly.
                            MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                            MainMoreMenuAction.DeleteAll -> showRemoveAllDialog = true
                            MainMoreMenuAction.DeleteDuplicate -> showRemoveDuplicateDialog = true
                            MainMoreMenuAction.DeleteInvalid -> showRemoveInvalidDialog = true
                            MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                            MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                            MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                            MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                            MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                            MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                        }
                    }
                )
            },
            containerColor = if (LocalHasWallpaper.current) Color.Transparent else MaterialTheme.colorScheme.background,
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets
        ) { paddingValues ->
            val layoutDirection = LocalLayoutDirection.current
            // The bar's measured pixel height is converted with the current density so it can be
            // added to dp padding.
            val bottomBarHeightDp = with(LocalDensity.current) { bottomBarHeightPx.toDp() }
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Main content column (tabs, header, pager)
                if (groups.isNotEmpty()) {
                    // No bottom padding is applied here, so the pager runs underneath the overlaid
                    // bottom bar. The space is reserved instead through contentPadding on each
                    // page.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = paddingValues.calculateStartPadding(layoutDirection),
                                top = paddingValues.calculateTopPadding(),
                                end = paddingValues.calculateEndPadding(layoutDirection)
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Group tab bar at the top
                        if (groups.size > 1) {
                            // The tab bar appears only with two or more groups. A tap animates the
                            // pager, and the settledPage collector then sends SelectGroup once the
                            // scroll lands.
                            GroupTabBar(
                                groups = groups,
                                currentPage = pagerState.currentPage.coerceIn(0, groups.lastIndex),
                                viewModel = mainViewModel,
                                onSelectGroup = { page ->
                                    coroutineScope.launch {
                                        pagerState.animateScrollToPage(page)
                                    }
                                }
                            )
                        }

                        // Server stats for the visible group
                        val currentPageIndex = pagerState.currentPage.coerceIn(0, groups.lastIndex)
                        // currentPage is clamped because the pager's page count can briefly differ
                        // from the group list while it changes. orEmpty covers the case where no
                        // group is found.
                        val activeGroupId = groups.getOrNull(currentPageIndex)?.id.orEmpty()
                        // Keyed on the id, so a new group flow is requested only when the visible
                        // group changes, not on every recomposition.
                        val activeGroupState = remember(activeGroupId) {
                            mainViewModel.serverGroupState(activeGroupId)
                        }
                        val activeGroup by activeGroupState.collectAsStateWithLifecycle()
                        val serversCache = activeGroup.servers
                        // POLICYGROUP entries are dropped so the header counts only real servers.
                        // The filter runs again only when the servers list instance changes.
                        val realServers = remember(serversCache) {
                            serversCache.filter { it.profile.configType != EConfigType.POLICYGROUP }
                        }
                        // A delay of 0 counts as untested, a positive delay as working, and a
                        // negative delay as tested but not working. For example, delays [120, -1,
                        // 0] give 2 tested, 1 working and 3 in total.
                        val testedSubscriptionServers = realServers.count { item -> item.testDelayMillis != 0L }
                        val workingSubscriptionServers = realServers.count { item -> item.testDelayMillis > 0L }

                        // The header gets counts for the visible page's group, which can differ
                        // from the selected group during a swipe, because currentPage changes
                        // before settledPage.
                        BunkerHeroHeader(
                            isRunning = isRunning,
                            statusText = statusText,
                            currentServerRemark = mainViewModel.selectedServerRemarks,
                            isTesting = uiState.isTesting,
                            workingServersCount = workingSubscriptionServers,
                            totalServersCount = realServers.size,
                            testedServersCount = testedSubscriptionServers,
                            serversInGroup = realServers,
                            isAntiRknEnabled = isAntiRknEnabled,
                            onToggleAntiRkn = onToggleAntiRknRouting,
                            availableUpdateVersion = availableUpdateVersion,
                            onUpdateClick = { showUpdateDialog = true },
                            onToggle = { onAction(MainAction.ToggleService) },
                            onTestPing = { onAction(MainAction.TestRealAllServers) },
                            onAutoSelect = { onAction(MainAction.AutoSelectBestServer) },
                            onSortByPing = { onAction(MainAction.SortByTestResults) },
                            onSpeedtestClick = { showBunkerSpeedtest = true },
                            onUpdateSub = { onAction(MainAction.UpdateSubscriptions) },
                            hideOfflineServers = hideOfflineServers,
                            onToggleHideOffline = { onAction(MainAction.ToggleHideOfflineServers) },
                            doubleColumnDisplay = doubleColumnDisplay,
                            onToggleDoubleColumn = { onAction(MainAction.ToggleDoubleColumn) },
                            onRemoveInvalid = { onAction(MainAction.RemoveInvalidServers) },
                            onTelegramSos = { onAction(MainAction.TelegramSos) },
                            onGenerateWarp = { onAction(MainAction.GenerateWarp) },
                            onSmartClean = { onAction(MainAction.SmartCleanServers) }
                        )

                        // One extra page is composed on each side of the visible one. Keys use the
                        // group id so pages keep their state when groups reorder, with a
                        // positional key when the index is out of range.
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            beyondViewportPageCount = 1,
                            key = { page -> groups.getOrNull(page)?.id ?: "group-page-$page" }
                        ) { page ->
                            val group = groups.getOrNull(page) ?: return@HorizontalPager
                            // The same locate target goes to every composed page.
                            val locateTarget = uiState.locateTarget

                            // The bottom padding is the bar height plus 36dp, so the last items
                            // can scroll clear of the overlaid bar. For example, a 180px bar at
                            // density 3 is 60dp, giving 96dp of padding.
                            GroupPagerPage(
                                groupId = group.id,
                                mainViewModel = mainViewModel,
                                selectedGuid = selectedGuid,
                                locateTarget = locateTarget,
                                doubleColumnDisplay = doubleColumnDisplay,
                                hideOfflineServers = hideOfflineServers,
                                searchQuery = searchQuery,
                                lazyListStates = listStates,
                                lazyGridStates = gridStates,
                                onSelectServer = { guid -> onAction(MainAction.SelectServer(guid)) },
                                onEditServer = { guid, profile -> onAction(MainAction.EditServer(guid, profile)) },
                                onShareServer = { guid, profile -> shareTarget = Triple(guid, profile, false) },
                                onMoreServer = { guid, profile -> shareTarget = Triple(guid, profile, true) },
                                onRemoveServer = onRequestRemove,
                                usageInfo = group.usageInfo,
                                groupTitle = group.remarks,
                                onOpenLink = { url -> onAction(MainAction.OpenSubscriptionLink(url)) },
                                contentPadding = PaddingValues(bottom = bottomBarHeightDp + 36.dp)
                            )
                        }
                    }
                }

                // Drawn above the page content at the bottom
                MainBottomBar(
                    displayText = statusText,
                    isRunning = isRunning,
                    isDarkTheme = isDarkTheme,
                    onAction = onAction,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .onSizeChanged { bottomBarHeightPx = it.height }
                )
            }
        }
    }
}
