/*
 * Renders one server entry in a lazy list by index as a ServerItemRow, marked selected when its
 * guid equals selectedGuid. When reordering is allowed and a list state is present, the row is
 * wrapped in a draggable item keyed by guid, which passes the drag flag to ReorderableListItem;
 * otherwise the row is drawn without drag support.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

class ServerLazyItemContent(
    private val items: List<ServerRowUiModel>,
    private val canReorder: Boolean,
    private val reorderableState: ReorderableLazyListState?,
    private val selectedGuid: String?,
    private val actions: ServerRowActions
) {
    @Composable
    context(scope: LazyItemScope)
    operator fun invoke(index: Int) {
        val model = items[index]
        // A null list state falls back to the plain row even if canReorder is true.
        if (canReorder && reorderableState != null) {
            scope.ReorderableItem(state = reorderableState, key = model.guid) { isDragging ->
                Column {
                    ReorderableListItem(isDragging = isDragging) {
                        ServerItemRow(
                            row = model,
                            isSelected = model.guid == selectedGuid,
                            actions = actions
                        )
                    }
                }
            }
        } else {
            ServerItemRow(
                row = model,
                isSelected = model.guid == selectedGuid,
                actions = actions
            )
        }
    }
}
