/*
 * Draws a horizontal, lazily composed row of filter chips and turns a chip tap into a new selected
 * key for the caller. CountryFilterBar builds one CountryFilterItemContent for the whole list and
 * calls it for each index. CountryFilterItemClick holds one chip's tap logic, and
 * CountryFilterItemLabel draws a chip's label and count. The selected key is not stored here: the
 * caller receives it through onSelect and passes it back as selectedKey.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The country chips above a group's list. A null selectedKey selects the "all" chip.
 */
@Composable
internal fun CountryFilterBar(
    items: List<CountryFilterItem>,
    selectedKey: String?,
    onSelect: (String?) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Because it is keyed on all four inputs, the content lambda is rebuilt only when the list,
    // the selection, the haptic handle or the callback changes, not on every recomposition.
    val itemContent = remember(items, selectedKey, haptic, onSelect) {
        CountryFilterItemContent(items, selectedKey, haptic, onSelect)
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Item ids serve as LazyRow keys, so they must be unique within items, because Compose
        // throws on a duplicate key. Stable keys also let a chip keep its item state when the list
        // is reordered.
        items(items.size, key = { index -> items[index].id }) { index ->
            itemContent(this, index)
        }
    }
}

/**
 * A chip's click: selecting the chip already selected goes back to all servers (null).
 */
internal class CountryFilterItemClick(
    private val haptic: HapticFeedback,
    private val item: CountryFilterItem,
    private val selectedFilter: String?,
    private val onSelectFilter: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // With "FR" selected, tapping FR sends null and tapping DE sends "DE".
        onSelectFilter(if (item.id == selectedFilter) null else item.id)
    }
}

/**
 * A chip's text: the label, then its server count in the muted colour.
 */
@Composable
internal fun CountryFilterItemLabel(
    item: CountryFilterItem,
    isSelected: Boolean,
    fg: Color,
    muted: Color
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.label,
            color = fg,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = item.count.toString(),
            color = muted,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
