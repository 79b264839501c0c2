package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.colorFabActive

// Main hero card: the title row, the status badges, the connect button, the status and
// timer text, the testing and server-count panels, and the bottom action buttons.
@Composable
fun BunkerHeroHeader(
    // VPN connection state
    isActive: Boolean,
    isTesting: Boolean,
    // Theme
    isDark: Boolean,
    // Stats
    tested: Int,
    total: Int,
    working: Int,
    onWorkingClick: () -> Unit,
    // Haptic feedback
    feedback: HapticFeedback,
    // Available update version
    updateVersion: String?,
    onUpdateClick: () -> Unit,
    // Badges in the title row; either one also highlights the filters button
    showOnline: Boolean,
    showAntiRkn: Boolean,
    // Animated pulse alpha
    pulse: State<Float>,
    // Subtitle under the status; tap-to-connect hint is shown when null or blank
    subtitle: String?,
    // Elapsed session time in seconds
    elapsedSeconds: MutableLongState,
    // Panel flags set by the header chip and the filters button
    infoVisible: MutableState<Boolean>,
    filtersVisible: MutableState<Boolean>,
    // Flags handed to the timer summary
    detailsVisible: MutableState<Boolean>,
    proofVisible: MutableState<Boolean>,
    // Callbacks
    onConnectClick: () -> Unit,
    onLeftClick: () -> Unit,
    onMiddleClick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    // Read once from the theme and reused for the title, the off status and the hint, so these
    // follow light and dark mode together.
    val secondaryTextColor = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // === LAYER 1: Title ===
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // App title
                Text(
                    text = "BUNKER VPN",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = secondaryTextColor.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall,
                    letterSpacing = 0.8.sp
                )

                // Compact online status badge
                if (showOnline) {
                    // The gap sits inside the condition so a hidden badge leaves no stray space
                    // before the next one.
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.bunker_hero_badge_online),
                        fontSize = 8.5.sp,
                        color = Color(0xFF10B981),
                        fontWeight = FontWeight.Bold
                    )
                }

                // Compact anti-rkn indicator on top
                if (showAntiRkn) {
                    // As with the online badge, the spacing exists only when this badge is shown.
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.bunker_hero_badge_anti_rkn),
                        fontSize = 8.5.sp,
                        color = Color(0xFF38BDF8),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // This chip only ever sets infoVisible to true. Clearing it is left to whoever shows
            // the info panel.
            Surface(
                modifier = Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); infoVisible.value = true },
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
            }
        }

        Spacer(Modifier.height(4.dp))

        // === TWO ZONES: Logo | Status ===
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // === LEFT: Logo + glow ring ===
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clickable {
                        // Connect and update taps use the stronger LongPress haptic. All other
                        // taps in this header use TextHandleMove.
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress); onConnectClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Glow ring for ON only
                if (isActive) {
                    // The ring fill uses 20% of the pulse value and the border uses the full
                    // value. At pulse 0.5 the fill alpha is 0.1 and the border alpha is 0.5.
                    // Reading pulse.value here ties this ring to every pulse change.
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .clip(CircleShape)
                            .background(colorFabActive.copy(alpha = pulse.value * 0.2f))
                            .border(1.5.dp, colorFabActive.copy(alpha = pulse.value), CircleShape)
                    )
                }

                // Logo (42dp)
                Image(
                    painter = painterResource(id = R.drawable.bunker_logo),
                    contentDescription = "Bunker Cat Button",
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .shadow(if (isActive) 4.dp else 1.dp, CircleShape)
                )
            }

            Spacer(Modifier.width(10.dp))

            // === CENTER: Status + detail ===
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Status
                val statusText = if (isActive) stringResource(R.string.bunker_hero_status_active) else stringResource(R.string.bunker_hero_status_protection_off)
                // The off state reuses the muted secondary colour so it matches the title and hint
                // text.
                val statusColor = if (isActive) colorFabActive else secondaryTextColor
                Text(
                    text = statusText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = statusColor,
                    style = MaterialTheme.typography.titleSmall,
                    letterSpacing = 0.3.sp
                )

                Spacer(Modifier.height(1.dp))

                // Detail
                if (!subtitle.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The dot is green while active and cyan otherwise, even though the text
                        // beside it is the same colour either way.
                        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(if (isActive) Color(0xFF10B981) else Color(0xFF06B6D4)))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = subtitle,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                } else {
                    // The tap-to-connect hint replaces any null or blank subtitle, whether or not
                    // the connection is active.
                    Text(
                        text = stringResource(R.string.bunker_hero_tap_to_connect),
                        fontSize = 10.sp,
                        color = secondaryTextColor.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // === Summary Timer ===
        if (isActive) {
            // Only one status panel shows at a time. The timer wins while active, the testing
            // banner wins while testing, and the result panel shows only after at least one server
            // was tested.
            Spacer(Modifier.height(5.dp))
            // Splits the elapsed seconds into clock parts. For example, 3725 s gives hours 1, mins
            // 2, secs 5, and 125 s gives hours 0, mins 2, secs 5.
            val hours = elapsedSeconds.longValue / 3600
            val mins = (elapsedSeconds.longValue % 3600) / 60
            val secs = elapsedSeconds.longValue % 60
            // The hours field is shown only once it is non-zero, so 3725 s reads "01:02:05" and
            // 125 s reads "02:05". Minutes and seconds are always zero-padded to two digits.
            val timerText = if (hours > 0) String.format("%02d:%02d:%02d", hours, mins, secs)
                            else String.format("%02d:%02d", mins, secs)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.55f),
                border = BorderStroke(1.dp, colorFabActive.copy(alpha = 0.2f))
            ) {
                // The formatted text and both flags are handed on unchanged. This header never
                // reads detailsVisible or proofVisible itself.
                timerSummary(timerText, detailsVisible, proofVisible)
            }
        } else if (isTesting) {
            // Testing banner
            Spacer(Modifier.height(4.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = if (isDark) Color(0xFF0F172A).copy(alpha = 0.85f) else Color(0xFFE0F2FE),
                border = BorderStroke(1.dp, Color(0xFF06B6D4).copy(alpha = pulse.value))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The arguments go in the order tested, total, working, and the string
                    // placeholders must follow the same order.
                    Text(
                        text = stringResource(R.string.bunker_hero_testing_progress, tested, total, working),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
                    )
                }
            }
        } else if (tested > 0) {
            Spacer(Modifier.height(4.dp))

            // Calculate percent
            val workingPercent = if (total > 0) (working * 100 / total) else 0

            Surface(
                modifier = Modifier.fillMaxWidth().clickable(enabled = working > 0) {
                    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onWorkingClick()
                },
                shape = RoundedCornerShape(8.dp),
                color = if (working > 0) {
                    if (isDark) Color(0xFF064E3B).copy(alpha = 0.45f) else Color(0xFFDCFCE7)
                } else {
                    if (isDark) Color(0xFF7F1D1D).copy(alpha = 0.45f) else Color(0xFFFEE2E2)
                },
                border = BorderStroke(1.dp, if (working > 0) Color(0xFF10B981).copy(alpha = 0.5f) else Color(0xFFEF4444).copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (working > 0) {
                            // The percent is working * 100 / total in integer math, so it
                            // truncates: 2 of 3 gives 66, not 67. It is 0 when total is 0, which
                            // avoids a divide by zero. The placeholders must take working, total
                            // and percent in that order. The filter-worded string is used when the
                            // online badge is off.
                            if (!showOnline) stringResource(R.string.bunker_hero_working_nodes_filter, working, total, workingPercent)
                            else stringResource(R.string.bunker_hero_working_nodes, working, total, workingPercent)
                        } else {
                            // With nothing working, only total is passed, so this string must have
                            // a single placeholder.
                            stringResource(R.string.bunker_hero_no_servers, total)
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (working > 0) {
                            if (isDark) Color(0xFF34D399) else Color(0xFF14532D)
                        } else {
                            if (isDark) Color(0xFFF87171) else Color(0xFF991B1B)
                        }
                    )
                }
            }
        }

        // === Update banner ===
        if (!updateVersion.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    onUpdateClick()
                },
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                border = BorderStroke(1.dp, Color(0xFF06B6D4))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "🚀", fontSize = 10.sp)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.bunker_hero_update_available, updateVersion),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF38BDF8)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.bunker_hero_update_btn),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF10B981)
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))

        // === FOOTER: Buttons ===
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left slot
            Surface(
                modifier = Modifier.weight(1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onLeftClick() },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
                border = BorderStroke(1.dp, colorFabActive.copy(alpha = 0.5f))
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
            }

            // Middle slot
            Surface(
                modifier = Modifier.weight(1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onMiddleClick() },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
            }

            // Filters Slot
            Surface(
                modifier = Modifier.weight(1.1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); filtersVisible.value = true },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
                border = if (showOnline || showAntiRkn) BorderStroke(1.dp, Color(0xFF10B981)) else null
            ) {
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_outline_filter_alt_24),
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (showOnline || showAntiRkn) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = stringResource(R.string.bunker_btn_filters),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (showOnline || showAntiRkn) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1
                    )
                    if (showOnline || showAntiRkn) {
                        Spacer(Modifier.width(3.dp))
                        Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(Color(0xFF10B981)))
                    }
                }
            }

            // Right slot
            Surface(
                modifier = Modifier.weight(1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onFilterClick() },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f)
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
            }
        }
    }
}
