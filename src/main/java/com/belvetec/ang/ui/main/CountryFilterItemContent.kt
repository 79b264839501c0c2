/*
 * Renders one entry of a lazy country-filter list: each invoke call looks up the item by index,
 * decides whether it is the active filter, picks a matching colour set, and wraps the label in a
 * clickable rounded surface whose click handler is rebuilt only when its inputs change.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

internal class CountryFilterItemContent(
    private val items: List<CountryFilterItem>,
    private val selectedFilter: String?,
    private val haptic: HapticFeedback,
    private val onSelectFilter: (String?) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // A null filter selects the "all countries" entry
        val isSelected = selectedFilter == null && item.id == CountryFilterHelper.ID_ALL || selectedFilter == item.id
        val bg: Color
        val fg: Color
        val muted: Color
        val cardBorder: BorderStroke
        if (isSelected) {
            bg = MaterialTheme.colorScheme.primary
            fg = Color.White
            muted = Color.White.copy(alpha = 0.85f)
            cardBorder = BorderStroke(1.5.dp, Color(0xFFC084FC))
        } else {
            bg = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.75f)
            fg = MaterialTheme.colorScheme.onSurface
            muted = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            cardBorder = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        }

        val shape = RoundedCornerShape(12.dp)
        Surface(
            modifier = Modifier
                .clickable(
                    onClick = remember(haptic, item, selectedFilter, onSelectFilter) {
                        // The handler captures every key listed above, so dropping one would leave
                        // it acting on stale values.
                        CountryFilterItemClick(haptic, item, selectedFilter, onSelectFilter)
                    },
                ),
            shape = shape,
            color = bg,
            border = cardBorder,
        ) {
            // The label gets fg and muted so its text contrasts with the chosen background.
            CountryFilterItemLabel(item, isSelected, fg, muted)
        }
    }
}
