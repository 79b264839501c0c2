/*
 * Shared Compose building blocks that give the app's screens the same look. The scrollbar
 * modifiers turn a ScrollState, LazyListState or LazyGridState into two numbers, the visible
 * fraction and a 0..1 scroll position. They pass both to drawScrollbar, which draws the content
 * first and paints the thumb over it. The reorderable wrappers pair the reorder library's
 * long-press drag handle with liftWhen, which scales, fades and shadows the dragged item. The
 * divider and scrollbar colours follow LocalDarkTheme and the theme colour values.
 */
package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Top bar with a back arrow; [isLoading] shows a thin progress line under it.
 */
@Composable
fun AppTopBar(
    title: String,
    onBackClick: () -> Unit,
    isLoading: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The Column places the progress line directly under the bar.
    Column {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.composekit_back))
                }
            },
            actions = actions
        )
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun AppDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, color = if (LocalDarkTheme.current) dividerColorDark else dividerColorLight)
}

/** Takes the height of the navigation bar, for screens that draw behind it. */
@Composable
fun NavigationBarsSpacer() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

@Composable
fun QRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    // Keying remember on the bitmap converts it once and converts again only when a different
    // bitmap is passed.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = androidx.compose.ui.Alignment.Center) {
                Image(
                    bitmap = image,
                    contentDescription = stringResource(R.string.composekit_qr_code),
                    modifier = Modifier.size(260.dp)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        }
    )
}

/**
 * An ARGB value for a half-transparent grey.
 */
private val scrollbarColor = Color(0x80808080)

/**
 * Draws a thin thumb at the right edge: [fraction] is the visible part of the content, [position]
 * how far it is scrolled (0..1). Nothing is drawn when everything is visible.
 */
private fun ContentDrawScope.drawScrollbar(fraction: Float, position: Float) {
    drawContent()
    // The content is already drawn, so returning here skips only the thumb.
    if (fraction >= 1f || fraction <= 0f) return
    val width = 4.dp.toPx()
    // The thumb is at least 24dp tall but never taller than the viewport; with a 1000px viewport
    // and a fraction of 0.01, the 10px result is raised to 24dp.
    val thumb = (size.height * fraction).coerceAtLeast(24.dp.toPx()).coerceAtMost(size.height)
    // The thumb moves within the space left over; with a height of 1000, a thumb of 200 and a
    // position of 0.5, the top is 400.
    val top = (size.height - thumb) * position.coerceIn(0f, 1f)
    drawRoundRect(
        color = scrollbarColor,
        topLeft = Offset(size.width - width - 2.dp.toPx(), top),
        size = Size(width, thumb),
        cornerRadius = CornerRadius(width / 2)
    )
}

/** Apply before verticalScroll, so the bar is drawn on the viewport. */
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = drawWithContent {
    val max = state.maxValue
    // When maxValue is 0 there is nothing to scroll, and Int.MAX_VALUE is treated as not yet
    // known; both draw no bar.
    if (max <= 0 || max == Int.MAX_VALUE) {
        drawContent()
    } else {
        // With an 800px viewport and a maxValue of 1200, the fraction is 800/2000 = 0.4, and a
        // value of 600 gives the position 0.5.
        drawScrollbar(size.height / (size.height + max), state.value.toFloat() / max)
    }
}

fun Modifier.verticalScrollbar(state: LazyListState): Modifier = drawWithContent {
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo
    if (total == 0 || visible.isEmpty()) {
        drawContent()
    } else {
        val first = visible.first()
        // The share of the first item already scrolled off; an offset of -30 on a 120px item gives
        // 0.25.
        val firstPart = if (first.size > 0) (-first.offset).toFloat() / first.size else 0f
        // This counts the items that are not visible, kept at least 1 so the division cannot be by
        // zero.
        val scrollable = (total - visible.size).coerceAtLeast(1)
        // With 50 items, 10 of them visible and first index 20 at 0.25, the fraction is 0.2 and
        // the position is 20.25/40, about 0.51.
        drawScrollbar(visible.size.toFloat() / total, (first.index + firstPart) / scrollable)
    }
}

fun Modifier.verticalScrollbar(state: LazyGridState): Modifier = drawWithContent {
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo
    if (total == 0 || visible.isEmpty()) {
        drawContent()
    } else {
        val scrollable = (total - visible.size).coerceAtLeast(1)
        // The grid uses only the first visible index, with no partial-item term, so the thumb
        // moves in steps.
        drawScrollbar(visible.size.toFloat() / total, visible.first().index.toFloat() / scrollable)
    }
}

/**
 * Row wrapper inside ReorderableItem: a long press starts the drag, and the dragged row is lifted.
 */
@Composable
fun ReorderableCollectionItemScope.ReorderableListItem(isDragging: Boolean, content: @Composable () -> Unit) {
    // The drag handle covers the whole row, so a long press anywhere on it starts the drag.
    Box(modifier = Modifier.longPressDraggableHandle().liftWhen(isDragging)) { content() }
}

/** Grid cell wrapper inside ReorderableItem; same handling as [ReorderableListItem]. */
@Composable
fun ReorderableCollectionItemScope.ReorderableGridItem(isDragging: Boolean, content: @Composable () -> Unit) {
    Box(modifier = Modifier.longPressDraggableHandle().liftWhen(isDragging)) { content() }
}

/**
 * When the item is not dragging, the values go back to scale 1, alpha 1 and no shadow, so a
 * dropped item returns to its normal look.
 */
private fun Modifier.liftWhen(isDragging: Boolean): Modifier = graphicsLayer {
    val scale = if (isDragging) 1.03f else 1f
    scaleX = scale
    scaleY = scale
    alpha = if (isDragging) 0.92f else 1f
    shadowElevation = if (isDragging) 8.dp.toPx() else 0f
}
