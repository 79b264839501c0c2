/*
 * Renders one group's page of the server pager and the helper that moves the pager between pages.
 * GroupPagerPage collects the group's rows from MainViewModel and builds filter chips from the row
 * remarks. It filters the rows by the chosen chip and the hide-offline setting, then hands them to
 * ServerListPage. ServerListPage draws a single list or a two-column grid whose scroll state lives
 * in caller-owned maps keyed by group id, so the scroll position is kept between pages. Drag
 * reordering and locate-scrolling report back through the view model, and ServerListItem draws
 * each card with its latency badge.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.compose.colorConfigType
import com.belvetec.ang.ui.compose.verticalScrollbar
import java.util.Locale
import kotlin.math.abs
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Shows the chip bar above a Box that holds the server list, with the subscription card drawn over
 * the list's top edge. The list's top padding grows by the card's measured height, so the first
 * row starts below the card.
 */
@Composable
internal fun GroupPagerPage(
    groupId: String,
    mainViewModel: MainViewModel,
    selectedGuid: String?,
    locateTarget: LocateTarget?,
    doubleColumnDisplay: Boolean,
    hideOfflineServers: Boolean = false,
    searchQuery: String,
    lazyListStates: MutableMap<String, LazyListState>,
    lazyGridStates: MutableMap<String, LazyGridState>,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, ProfileItem) -> Unit,
    onShareServer: (String, ProfileItem) -> Unit,
    onMoreServer: (String, ProfileItem) -> Unit,
    onRemoveServer: (String, String) -> Unit,
    usageInfo: SubscriptionUsageInfo?,
    groupTitle: String,
    onOpenLink: (String) -> Unit,
    contentPadding: PaddingValues
) {
    // Keying remember on groupId keeps one flow object per group, so recomposition does not start
    // a new collection. collectAsStateWithLifecycle pauses collection while the lifecycle is below
    // STARTED.
    val groupState by remember(groupId) { mainViewModel.serverGroupState(groupId) }.collectAsStateWithLifecycle()

    // null means no chip has been picked, and every check below treats it like ID_ALL. Keying on
    // groupId resets the choice when the page shows another group, and rememberSaveable keeps it
    // across configuration changes.
    var selectedCountryFilter by rememberSaveable(groupId) { mutableStateOf<String?>(null) }
    // The labels are resolved here because the calculation lambda of remember is not composable.
    // They are also remember keys below, so a locale change rebuilds the chips.
    val filterAllLabel = stringResource(R.string.bunker_filter_all)
    val filterOnlineLabel = stringResource(R.string.bunker_filter_online)
    val filterAutoLabel = stringResource(R.string.bunker_filter_auto)
    val filterOtherLabel = stringResource(R.string.bunker_filter_other)

    // A policy group counts as online whatever its delay; any other row needs a positive delay, so
    // 0 (untested) and negative (timeout) count as offline. The filter at 158 uses the same test,
    // and the two must stay in step or the Online chip's count will not match the rows it shows.
    val onlineCount = remember(groupState.rows) {
        groupState.rows.count { row ->
            row.profile.configType == EConfigType.POLICYGROUP || row.testDelayMillis > 0
        }
    }

    // Example: keys X, AUTO, Y, X, OTHER with 3 rows online give All(5), Online(3), AUTO(1), X(2),
    // Y(1), OTHER(1). AUTO is ranked first and OTHER last, and the rest are ordered by count
    // descending. Equal counts keep first-seen order, because linkedMapOf keeps insertion order
    // and sortedWith is stable.
    val filterItems = remember(
        groupState.rows,
        onlineCount,
        filterAllLabel,
        filterOnlineLabel,
        filterAutoLabel,
        filterOtherLabel
    ) {
        // No rows gives no chips, so the bar stays hidden through the size check at 203.
        if (groupState.rows.isEmpty()) emptyList()
        else {
            val countryCounts = linkedMapOf<String, Int>()
            for (row in groupState.rows) {
                val key = CountryFilterHelper.extractFilterKey(row.remarks)
                countryCounts[key] = (countryCounts[key] ?: 0) + 1
            }
            val sorted = countryCounts.entries.sortedWith(
                compareBy<Map.Entry<String, Int>> {
                    when (it.key) {
                        CountryFilterHelper.ID_AUTO -> 0
                        CountryFilterHelper.ID_OTHER -> 2
                        else -> 1
                    }
                }.thenByDescending { it.value }
            )
            buildList {
                // All is always first and carries the total row count, whatever filter is active.
                add(CountryFilterItem(CountryFilterHelper.ID_ALL, filterAllLabel, groupState.rows.size))
                // "Online" filter only when some, but not all, servers are online
                if (onlineCount > 0 && onlineCount < groupState.rows.size) {
                    add(CountryFilterItem(CountryFilterHelper.ID_ONLINE, filterOnlineLabel, onlineCount))
                }
                for (entry in sorted) {
                    // Keys other than AUTO and OTHER are shown as they are, with no label lookup.
                    val label = when (entry.key) {
                        CountryFilterHelper.ID_AUTO -> filterAutoLabel
                        CountryFilterHelper.ID_OTHER -> filterOtherLabel
                        else -> entry.key
                    }
                    add(CountryFilterItem(entry.key, label, entry.value))
                }
            }
        }
    }

    // The offline test runs when the setting is on or when the Online chip is chosen. The country
    // test runs only for a real key chip. Example: with Online chosen, 5 rows and 3 online, the
    // result is those 3 rows and no key match is applied.
    val filteredRows = remember(groupState.rows, selectedCountryFilter, hideOfflineServers) {
        var rows = groupState.rows
        // Filter offline servers when setting is enabled
        if (hideOfflineServers || selectedCountryFilter == CountryFilterHelper.ID_ONLINE) {
            rows = rows.filter { row ->
                // Policy groups are always kept
                row.profile.configType == EConfigType.POLICYGROUP || row.testDelayMillis > 0
            }
        }
        // Filter by country
        if (selectedCountryFilter != null && selectedCountryFilter != CountryFilterHelper.ID_ALL
            && selectedCountryFilter != CountryFilterHelper.ID_ONLINE) {
            // extractFilterKey must give the same key here as at 124, or a chip's count will
            // differ from the rows it shows.
            rows = rows.filter { CountryFilterHelper.extractFilterKey(it.remarks) == selectedCountryFilter }
        }
        rows
    }

    // Reordering is allowed only when the shown rows are the whole group in stored order. The
    // indexes passed to moveServer are positions in filteredRows, and they equal positions in the
    // group only when nothing is filtered out. An empty group id or a search query also turns it
    // off.
    val canReorderAll = groupId.isNotEmpty() && searchQuery.isEmpty() && !hideOfflineServers &&
        (selectedCountryFilter == null || selectedCountryFilter == CountryFilterHelper.ID_ALL)

    // Actions holder remembered across recompositions
    val actions = remember(onSelectServer, onEditServer, onShareServer, onMoreServer, onRemoveServer) {
        ServerRowActions(
            onSelectServer,
            onEditServer,
            onShareServer,
            onMoreServer,
            onRemoveServer
        )
    }

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Holds the card's height in pixels, written by onSizeChanged at 237. It starts at 0, so the
    // first frame has no extra padding and the next recomposition adds it.
    val subscriptionHeightPx = remember { mutableIntStateOf(0) }
    // Pages of other groups get null here, so their LocateTargetEffect returns at once.
    val locateTargetForGroup = locateTarget?.takeIf { it.groupId == groupId }
    // Example: a base top of 8 dp and a 240 px card at density 3 give 8 + 80 = 88 dp of top
    // padding. Start and end are resolved with the layout direction because PaddingValues stores
    // them that way.
    val serverContentPadding = if (usageInfo != null) {
        PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = contentPadding.calculateTopPadding() +
                with(density) { subscriptionHeightPx.intValue.toDp() },
            end = contentPadding.calculateEndPadding(layoutDirection),
            bottom = contentPadding.calculateBottomPadding()
        )
    } else {
        contentPadding
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Filter bar only when there are more than two filter items
        if (filterItems.size > 2) {
            CountryFilterBar(
                items = filterItems,
                selectedKey = selectedCountryFilter,
                onSelect = { selectedCountryFilter = it }
            )
        }

        // weight(1f) gives the list all the height left below the chip bar.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            ServerListPage(
                rows = filteredRows,
                selectedGuid = selectedGuid,
                locateTarget = locateTargetForGroup,
                canReorder = canReorderAll,
                doubleColumnDisplay = doubleColumnDisplay,
                groupId = groupId,
                lazyListStates = lazyListStates,
                lazyGridStates = lazyGridStates,
                actions = actions,
                onLocateHandled = { mainViewModel.onAction(MainAction.LocateHandled) },
                onMoveServer = { from, to -> mainViewModel.moveServer(groupId, from, to) },
                contentPadding = serverContentPadding
            )
            // Drawn after the list in the Box, so the card sits on top of the list content that
            // scrolls under it.
            if (usageInfo != null) {
                SubscriptionInfoCard(
                    usageInfo = usageInfo,
                    groupTitle = groupTitle,
                    onOpenLink = onOpenLink,
                    onForceUpdate = { mainViewModel.onAction(MainAction.UpdateGroupSubscription(groupId)) },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .onSizeChanged { subscriptionHeightPx.intValue = it.height }
                )
            }
        }
    }
}

/**
 * Picks the grid or list branch. Each branch fetches its scroll state from the caller's map by
 * groupId, creating it on first use, so leaving a page and coming back keeps its scroll position.
 * Reorder state exists only when reordering is allowed.
 */
@Composable
private fun ServerListPage(
    rows: List<ServerRowUiModel>,
    selectedGuid: String?,
    locateTarget: LocateTarget?,
    canReorder: Boolean,
    doubleColumnDisplay: Boolean,
    groupId: String,
    lazyListStates: MutableMap<String, LazyListState>,
    lazyGridStates: MutableMap<String, LazyGridState>,
    actions: ServerRowActions,
    onLocateHandled: () -> Unit,
    onMoveServer: (Int, Int) -> Unit,
    contentPadding: PaddingValues
) {
    if (doubleColumnDisplay) {
        // getOrPut writes into the caller's map, so the state outlives this composable;
        // remember(groupId) returns the same instance while the group stays the same.
        val grid = remember(groupId) { lazyGridStates.getOrPut(groupId) { LazyGridState() } }
        val reorderState = if (canReorder) {
            // from.index and to.index are positions within rows, the same list the items are built
            // from.
            rememberReorderableLazyGridState(grid) { from, to ->
                onMoveServer(from.index, to.index)
            }
        } else {
            null
        }

        // Runs before the grid is emitted; the effect scrolls the same state object the grid uses.
        LocateTargetEffect(
            target = locateTarget,
            rows = rows,
            gridState = grid,
            onHandled = onLocateHandled
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(grid),
            state = grid,
            contentPadding = contentPadding
        ) {
            // Rows are keyed by guid so item state follows a row when it moves or is filtered.
            // ReorderableItem uses the same key. Lazy layouts reject duplicate keys, so guids must
            // be unique within rows.
            // reorderState is null whenever canReorder is false; the item content checks both.
            val itemContent = ServerGridItemContent(rows, canReorder, reorderState, selectedGuid, actions)
            itemsIndexed(rows, key = { _, item -> item.guid }) { index, _ -> itemContent(index) }
        }
    } else {
        // List counterpart of 260; list and grid states live in separate maps, so switching layout
        // starts from a fresh state for that kind.
        val list = remember(groupId) { lazyListStates.getOrPut(groupId) { LazyListState() } }
        val reorderState = if (canReorder) {
            rememberReorderableLazyListState(list) { from, to ->
                onMoveServer(from.index, to.index)
            }
        } else {
            null
        }

        LocateTargetEffect(
            target = locateTarget,
            rows = rows,
            listState = list,
            onHandled = onLocateHandled
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(list),
            state = list,
            contentPadding = contentPadding
        ) {
            // Builds list items the same way as the grid branch, keyed by guid, so the key rules
            // noted for the grid apply here too.
            val itemContent = ServerLazyItemContent(rows, canReorder, reorderState, selectedGuid, actions)
            itemsIndexed(rows, key = { _, item -> item.guid }) { index, _ -> itemContent(index) }
        }
    }
}

/**
 * Restarts whenever the target or the rows change. A target whose guid is not in rows (for
 * example, filtered out) does nothing, and onHandled is not called, so the target stays pending
 * until the rows contain it.
 */
@Composable
private fun LocateTargetEffect(
    target: LocateTarget?,
    rows: List<ServerRowUiModel>,
    listState: LazyListState,
    onHandled: () -> Unit
) {
    if (target == null) return
    LaunchedEffect(target, rows) {
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        // The offset is minus a third of the viewport height, e.g. -600 for an 1800 px viewport.
        // Before the first layout the viewport height is 0, so the offset is 0.
        val offset = -(listState.layoutInfo.viewportSize.height / 3)
        listState.scrollToItem(index, scrollOffset = offset)
        // Called only after scrollToItem returns; if the effect is cancelled mid-scroll, the
        // target is not cleared.
        onHandled()
    }
}

/**
 * Grid counterpart of the list version, with the same restart keys, missing-target behaviour and
 * third-of-viewport offset.
 */
@Composable
private fun LocateTargetEffect(
    target: LocateTarget?,
    rows: List<ServerRowUiModel>,
    gridState: LazyGridState,
    onHandled: () -> Unit
) {
    if (target == null) return
    LaunchedEffect(target, rows) {
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        val offset = -(gridState.layoutInfo.viewportSize.height / 3)
        gridState.scrollToItem(index, scrollOffset = offset)
        onHandled()
    }
}

/**
 * Always draws the card with doubleColumnDisplay set to false.
 */
@Composable
fun ServerItemRow(
    row: ServerRowUiModel,
    isSelected: Boolean,
    actions: ServerRowActions
) {
    ServerListItem(
        model = row,
        isSelected = isSelected,
        doubleColumnDisplay = false,
        actions = actions
    )
}

/**
 * Passes the column flag through to ServerListItem unchanged.
 */
@Composable
fun ServerItemColumn(
    row: ServerRowUiModel,
    isSelected: Boolean,
    doubleColumnDisplay: Boolean,
    actions: ServerRowActions
) {
    ServerListItem(
        model = row,
        isSelected = isSelected,
        doubleColumnDisplay = doubleColumnDisplay,
        actions = actions
    )
}

/**
 * Draws one server card. A selected card gets a primary-tinted fill, a border and a bar on its
 * leading edge, and a tap anywhere on the card selects it.
 */
@Composable
private fun ServerListItem(
    model: ServerRowUiModel,
    isSelected: Boolean,
    @Suppress("UNUSED_PARAMETER") doubleColumnDisplay: Boolean,
    actions: ServerRowActions
) {
    // Only a selected card gets a stateDescription; others set none.
    val semanticsDescription = if (isSelected) stringResource(R.string.acc_selected_server) else null
    val containerColor = if (isSelected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    }
    val containerBorder = if (isSelected) {
        Modifier.border(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
            shape = RoundedCornerShape(14.dp)
        )
    } else {
        Modifier
    }
    // clip comes before background so the fill takes the rounded shape, and the border is drawn
    // after it. IntrinsicSize.Min gives the row a fixed height, so the leading bar's fillMaxHeight
    // matches the text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(containerColor)
            .then(containerBorder)
            .semantics(mergeDescendants = false) {
                if (semanticsDescription != null) {
                    stateDescription = semanticsDescription
                }
            }
            .clickable { actions.select(model.guid) }
    ) {
        // The 8 dp slot is always present, so the text does not shift sideways when selection
        // changes.
        Box(
            modifier = Modifier
                .width(8.dp)
                .fillMaxHeight()
        ) {
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .padding(vertical = 8.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 6.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = model.remarks,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // This button calls more rather than select; its icon has no content description.
                IconButton(
                    onClick = { actions.more(model.guid, model.profile) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge shows only for a non-blank value. Locale.ROOT keeps the uppercase
                // letters the same on every device locale.
                if (model.subscriptionBadge.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = model.subscriptionBadge.uppercase(Locale.ROOT),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Text(
                    text = model.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight with fill = false lets the type label shrink and ellipsize but not grow,
                // so the latency badge stays at the end.
                Text(
                    text = model.typeDescription,
                    color = colorConfigType,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(8.dp))
                // A delay of 0 shows no badge and a negative delay shows the timeout label. Each
                // positive band has its own prefix and color: for example, 85 and 120 get the
                // first band, 200 the second, and 251 the third.
                if (model.testDelayMillis != 0L) {
                    val timeoutLabel = stringResource(R.string.bunker_badge_timeout)
                    val (text, color, bg) = when {
                        model.testDelayMillis < 0 ->
                            Triple(timeoutLabel, Color(0xFFEF4444), Color(0xFFEF4444).copy(alpha = 0.16f))
                        model.testDelayMillis <= 120 ->
                            Triple("⚡ ${model.testDelayMillis} ms", Color(0xFF10B981), Color(0xFF10B981).copy(alpha = 0.16f))
                        model.testDelayMillis <= 250 ->
                            Triple("● ${model.testDelayMillis} ms", Color(0xFF06B6D4), Color(0xFF06B6D4).copy(alpha = 0.16f))
                        else ->
                            Triple("▲ ${model.testDelayMillis} ms", Color(0xFFF59E0B), Color(0xFFF59E0B).copy(alpha = 0.16f))
                    }
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = bg,
                        border = BorderStroke(1.dp, color.copy(alpha = 0.35f))
                    ) {
                        Text(
                            text = text,
                            color = color,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Moves the pager, measured from settledPage so a scroll in progress counts from its last resting
 * page. Example: 5 pages, settled on 2 and target 9 give 4, a difference of 2, so it jumps with
 * scrollToPage. A target of 3 animates, unless animateAdjacentPage is false.
 */
internal suspend fun PagerState.navigateToPageOptimized(
    targetPage: Int,
    animateAdjacentPage: Boolean = true
) {
    // With no pages, coerceIn(0, -1) would throw, so it returns first.
    if (pageCount <= 0) return
    val clampedTarget = targetPage.coerceIn(0, pageCount - 1)
    val safeCurrent = settledPage.coerceIn(0, pageCount - 1)
    if (clampedTarget == safeCurrent) return
    // Only adjacent pages are animated; farther jumps scroll directly
    val diff = abs(clampedTarget - safeCurrent)
    if (diff == 1 && animateAdjacentPage) {
        animateScrollToPage(clampedTarget)
    } else {
        scrollToPage(clampedTarget)
    }
}
