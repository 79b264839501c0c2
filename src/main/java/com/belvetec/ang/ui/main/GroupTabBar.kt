package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.GroupMapItem

/**
 * One tab per group. A click only reports the page; the pager and the group selection follow in
 * MainScreen.
 */
@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    currentPage: Int,
    @Suppress("UNUSED_PARAMETER") viewModel: MainViewModel,
    onSelectGroup: (Int) -> Unit
) {
    ScrollableTabRow(
        selectedTabIndex = currentPage.coerceIn(0, (groups.size - 1).coerceAtLeast(0)),
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        edgePadding = 8.dp
    ) {
        groups.forEachIndexed { index, group ->
            Tab(
                selected = index == currentPage,
                onClick = { onSelectGroup(index) },
                text = {
                    Text(
                        text = group.remarks,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}
