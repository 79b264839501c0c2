/*
 * Renders one server entry in a lazy grid by index as a double-column ServerItemColumn, marked
 * selected when its guid equals selectedGuid. When reordering is enabled and a grid state is
 * supplied, the cell is wrapped in a draggable item keyed by guid; otherwise it is drawn without
 * drag support.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ReorderableGridItem
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

class ServerGridItemContent(
    private val items: List<ServerRowUiModel>,
    private val canReorder: Boolean,
    private val reorderableGridState: ReorderableLazyGridState?,
    private val selectedGuid: String?,
    private val actions: ServerRowActions
) {
    @Composable
    context(scope: LazyGridItemScope)
    operator fun invoke(index: Int) {
        val model = items[index]
        // Built once so that both branches below draw identical cell content.
        val itemContent: @Composable () -> Unit = {
            ServerItemColumn(
                row = model,
                isSelected = model.guid == selectedGuid,
                doubleColumnDisplay = true,
                actions = actions
            )
        }

        // A null grid state falls back to the static cell even when canReorder is true.
        if (canReorder && reorderableGridState != null) {
            scope.ReorderableItem(state = reorderableGridState, key = model.guid) { isDragging ->
                ReorderableGridItem(isDragging = isDragging) {
                    itemContent()
                }
            }
        } else {
            itemContent()
        }
    }
}
