/*
 * Renders one header row whose look and actions depend on two flags, isAutoConnectMode and
 * isConnected. The row reads speedText and glowAlpha as state, so it recomposes when either value
 * changes. It writes to only two states, showDetailsSheet and showSettingsMenu, and leaves showing
 * the sheet and the menu to whatever observes them. Logo and auto-chip taps go out through
 * onLogoClick and onAutoClick. Each tap plays haptic feedback before its action runs.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * Content row of the hero header: the logo button, the status and tap-to-connect texts,
 * and the small action chips.
 */
@Composable
internal fun bunkerHeroHeaderRowContent(
    feedback: HapticFeedback,
    onLogoClick: () -> Unit,
    isAutoConnectMode: Boolean,
    onAutoClick: () -> Unit,
    hasWarningSettings: Boolean,
    hasErrorSettings: Boolean,
    showSettingsMenu: MutableState<Boolean>,
    isConnected: Boolean,
    glowAlpha: State<Float>,
    statusText: String?,
    speedText: MutableState<String>,
    showDetailsSheet: MutableState<Boolean>
) {
    // The information column has weight 1f, so it takes all the width left over while the chips
    // keep their natural size. Long status texts therefore end in an ellipsis instead of pushing
    // the chips off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ==================== 1. LOGO ====================
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(36.dp)
                .clickable {
                    // The feedback plays first and then the callback runs. The row itself changes
                    // no state when the logo is tapped.
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLogoClick()
                }
        ) {
            // In auto mode the logo becomes a 32dp circular badge: a done icon on a faint green
            // fill when connected, or a lock icon otherwise. The glow ring belongs only to the
            // other branch, so glowAlpha is not read here.
            if (isAutoConnectMode) {
                Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(if (isConnected) Color(0x2610B981) else MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
                    Icon(painter = painterResource(if (isConnected) R.drawable.ic_action_done else R.drawable.ic_lock_24dp), contentDescription = "VPN Status", tint = if (isConnected) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                }
            } else {
                // The ring is drawn before the logo, so the 30dp image sits centred over the 36dp
                // border. Its alpha is read from glowAlpha's value here, so the ring follows that
                // state as it changes.
                if (isConnected) Box(modifier = Modifier.size(36.dp).clip(CircleShape).border(1.5.dp, colorFabActive.copy(alpha = glowAlpha.value), CircleShape))
                Image(painter = painterResource(R.drawable.bunker_logo), contentDescription = "Bunker Cat Button", modifier = Modifier.size(30.dp).clip(CircleShape))
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        // ==================== 2. INFORMATION ====================
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The 6dp dot is green when connected and slate grey when not, whatever the mode.
                Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(if (isConnected) Color(0xFF10B981) else Color(0xFF94A3B8)))
                Spacer(Modifier.width(4.dp))

                val statusTextDisplay = if (isConnected) {
                    // The speed appears only when speedText is not exactly "0 B/s". For example,
                    // "1.2 KB/s" yields the active-with-speed string, while "0 B/s" falls back to
                    // the plain active text. Because the match is exact, any other spelling of
                    // zero is still shown as a speed.
                    if (speedText.value != "0 B/s") stringResource(R.string.bunker_hero_status_active_speed, speedText.value)
                    else stringResource(R.string.bunker_hero_status_active)
                } else stringResource(R.string.bunker_hero_status_off)

                // The status colour is chosen in three cases: connected in auto mode gives green,
                // connected in manual mode gives colorFabActive, and disconnected gives
                // onSurfaceVariant.
                Text(text = statusTextDisplay, color = if (isConnected) { if (isAutoConnectMode) Color(0xFF10B981) else colorFabActive } else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = MaterialTheme.typography.labelSmall)
            }

            // A null statusText falls back to the tap-to-connect string. Any non-null value is
            // shown as given, cut to one line.
            Text(text = statusText ?: stringResource(R.string.bunker_hero_tap_to_connect), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(modifier = Modifier.width(4.dp))

        // ==================== 3. AUTO BUTTON ====================
        Surface(modifier = Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onAutoClick() }, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, border = BorderStroke(1.dp, if (isAutoConnectMode) Color(0xFF263042) else colorFabActive.copy(alpha = 0.35f))) {
            // In manual mode the label gets a target emoji prefix and takes colorFabActive for its
            // text and a translucent version of it for its border. Auto mode shows the plain label
            // in light blue with a dark border.
            Text(if (isAutoConnectMode) stringResource(R.string.bunker_btn_auto) else "🎯 " + stringResource(R.string.bunker_btn_auto), modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp), color = if (isAutoConnectMode) Color(0xFF38BDF8) else colorFabActive, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.width(4.dp))

        // ==================== 4. SETTINGS BUTTON ====================
        Surface(modifier = Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); showDetailsSheet.value = true }, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, border = if (hasWarningSettings || hasErrorSettings) BorderStroke(1.dp, Color(0xFF10B981)) else null) {
            // Tapping this chip only sets showDetailsSheet to true and never sets it back to
            // false, so closing the sheet is left to its observer.
            Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (isAutoConnectMode) "⚙" else "🎛️", fontSize = 11.sp)
                // The green border and the dot both appear when either flag is true, so a warning
                // and an error look the same in this chip.
                if (hasWarningSettings || hasErrorSettings) { Spacer(modifier = Modifier.width(2.dp)); Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(Color(0xFF10B981))) }
            }
        }

        // ==================== 5. MENU BUTTON ====================
        if (!isAutoConnectMode) {
            // The spacer sits inside the mode check so that auto mode, which has no menu chip,
            // leaves no trailing gap after the settings chip.
            Spacer(modifier = Modifier.width(4.dp))
            // This chip exists only outside auto mode. In auto mode this row offers no way to set
            // showSettingsMenu.
            Surface(modifier = Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); showSettingsMenu.value = true }, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu", modifier = Modifier.padding(6.dp).size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
