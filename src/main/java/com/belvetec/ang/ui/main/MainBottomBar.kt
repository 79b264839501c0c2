/*
 * Renders a pill-shaped bottom bar, capped in width and padded clear of the navigation bar, that
 * shows a status string beside a round start/stop knob and reports taps to the caller through
 * onAction. The whole pill sends TestCurrentServer, while the knob, drawn on top of it, sends
 * ToggleService after haptic feedback. The bar height is derived from two lines of the largest
 * text size, and the status text shrinks itself until it fits in two lines. The knob icon spins
 * once when the service is started from the stopped state, and layout direction is pinned
 * left-to-right for the frame so the knob stays on the right, then restored for the text.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.colorFabActive
import com.belvetec.ang.ui.compose.colorFabInactiveDark
import com.belvetec.ang.ui.compose.colorFabInactiveLight
import kotlinx.coroutines.launch

/**
 * Line height as a multiple of font size; also used with TEXT_MAX_SP to size the bar for two lines
 * of the largest text.
 */
private const val TEXT_LINE_HEIGHT_FACTOR = 1.3f
private const val TEXT_MAX_SP = 14f
/**
 * Lower bound for the auto-shrink loop; text that still overflows at this size is ellipsized
 * instead.
 */
private const val TEXT_MIN_SP = 10f
private val KNOB_SIZE = 56.dp
private val BAR_MAX_WIDTH = 480.dp

@Composable
fun MainBottomBar(
    displayText: String,
    isRunning: Boolean,
    isDarkTheme: Boolean,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Rotation in degrees for the knob icon; it stays at 360 while running, which looks the same
    // as 0.
    val buttonAnimatable = remember { Animatable(0f) }
    val layoutDirection = LocalLayoutDirection.current

    // Resetting to 0 when the service stops lets the next start animate a full turn from 0 to 360
    // again; without it animateTo(360f) would find nothing left to animate.
    LaunchedEffect(isRunning) {
        if (!isRunning) {
            buttonAnimatable.snapTo(0f)
        }
    }

    // Two lines of the maximum font size: 14 × 1.3 × 2 = 36.4sp, converted to dp with the current
    // density and font scale, so large system font scales make the bar taller.
    val textLineHeight = with(LocalDensity.current) { (TEXT_MAX_SP * TEXT_LINE_HEIGHT_FACTOR * 2).sp.toDp() }
    // At font scale 1 this is max(4 + 56, 36.4 + 20) = 60dp, so the knob plus its 4dp margin wins
    // unless the text needs more room.
    val barHeight = maxOf(4.dp + KNOB_SIZE, textLineHeight + 20.dp)

    // With a 60dp bar this is 2dp, used both as the knob's end inset and in the text's right
    // padding so the knob sits equally inset from top and end.
    val knobTopOffset = (barHeight - KNOB_SIZE) / 2f
    val barModifier = modifier
        .widthIn(max = BAR_MAX_WIDTH)
        .fillMaxWidth()
        .windowInsetsPadding(WindowInsets.navigationBars)
        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp)

    Box(
        modifier = barModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Forcing LTR keeps CenterEnd on the right for the knob in right-to-left locales too; the
        // text block below restores the real direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight)
            ) {
                // --- サーバーテストボタン ---
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .shadow(elevation = 3.dp, shape = CircleShape)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable { onAction(MainAction.TestCurrentServer) }
                )

                // --- テキスト表示 ---
                CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
                    // absolutePadding reserves the right side for the knob whatever the text
                    // direction; with a 60dp bar that is 56 + 2 + 8 = 66dp.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .absolutePadding(
                                left = 20.dp,
                                right = KNOB_SIZE + knobTopOffset + 8.dp,
                            ),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Keyed on displayText so every new string starts again at the maximum
                        // size instead of inheriting a size shrunk for earlier text.
                        val textFontSizeSp = remember(displayText) {
                            mutableFloatStateOf(TEXT_MAX_SP)
                        }
                        Text(
                            text = displayText,
                            modifier = Modifier.semantics {
                                contentDescription = displayText // Tells TalkBack to read ONLY this string
                            },
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = textFontSizeSp.floatValue.sp,
                                lineHeight = (textFontSizeSp.floatValue * TEXT_LINE_HEIGHT_FACTOR).sp,
                                lineHeightStyle = LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.None
                                )
                            ),
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            onTextLayout = { textLayoutResult ->
                                // Shrink the font one step at a time while the text still overflows
                                if (textLayoutResult.hasVisualOverflow && textFontSizeSp.floatValue > TEXT_MIN_SP) {
                                    // Writing the state triggers another composition and layout,
                                    // which calls onTextLayout again, so the size steps 14, 13,
                                    // 12, 11, 10 and stops at the first size that fits or at the
                                    // minimum, after at most four extra passes.
                                    textFontSizeSp.floatValue =
                                        (textFontSizeSp.floatValue - 1f).coerceAtLeast(
                                            TEXT_MIN_SP
                                        )
                                }
                            }
                        )
                    }
                }

                // --- ノブ ---
                FloatingActionButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (!isRunning) {
                            // The spin only plays when starting; stopping relies on the reset
                            // effect above once isRunning turns false, while ToggleService is sent
                            // in both cases. The coroutine runs in the composition's scope, so it
                            // is cancelled if the bar leaves composition.
                            coroutineScope.launch {
                                buttonAnimatable.animateTo(
                                    360f,
                                    tween(700, easing = FastOutSlowInEasing)
                                )
                            }
                        }
                        onAction(MainAction.ToggleService)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = knobTopOffset)
                        .size(KNOB_SIZE),
                    shape = CircleShape,
                    containerColor = if (isRunning) colorFabActive
                    else if (isDarkTheme) colorFabInactiveDark
                    else colorFabInactiveLight
                ) {
                    // The icon and its accessibility label both follow isRunning, showing stop
                    // while running and play otherwise.
                    Icon(
                        painter = if (isRunning) painterResource(R.drawable.ic_stop_24dp)
                        else painterResource(R.drawable.ic_play_24dp),
                        contentDescription = stringResource(if (isRunning) R.string.acc_stop else R.string.acc_start),
                        modifier = Modifier
                            .size(24.dp)
                            .graphicsLayer { rotationZ = buttonAnimatable.value },
                        tint = Color.White
                    )
                }
            }
        }
    }
}
