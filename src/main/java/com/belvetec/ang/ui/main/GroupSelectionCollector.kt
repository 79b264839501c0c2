/*
 * Maps each emitted index to a SelectGroup action carrying the id of the group at that position in
 * the list held at emission time.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.State

import com.belvetec.ang.dto.GroupMapItem

import kotlinx.coroutines.flow.FlowCollector

private class GroupSelectionCollector(
        private val onAction: (MainAction) -> Unit,
        private val latestGroups: State<List<GroupMapItem>>
) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
                val groups = latestGroups.value
                // Out-of-range indices are ignored.
                if (value !in groups.indices) return
                onAction(MainAction.SelectGroup(groups[value].id))
        }
}
