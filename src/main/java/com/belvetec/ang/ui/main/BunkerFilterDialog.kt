/*
 * Shows a modal panel of list display options, network switches, tool tiles and badges for
 * services detected on the current server. The caller owns the hide-offline, two-column and
 * anti-RKN flags and passes them in with toggle callbacks. The dialog itself owns the fragment,
 * adblock, root TTL and root kill-switch flags: each is read from MmkvManager when first composed
 * and written back on every toggle, and LauncherManager restarts the service only while isRunning
 * is true. Tool tiles call their callback and close the dialog. The theme tile opens a separate
 * picker and leaves this panel open.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.root.RootManager
import kotlinx.coroutines.launch

/**
 * Bunker filter dialog: server display options, network toggles, tools
 * and the services detected for the current server, in a compact panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BunkerFilterDialog(
    hideOfflineServers: Boolean,
    onToggleHideOffline: () -> Unit,
    doubleColumnDisplay: Boolean,
    onToggleDoubleColumn: () -> Unit,
    isAntiRknEnabled: Boolean,
    onToggleAntiRkn: () -> Unit,
    onSortByPing: () -> Unit,
    onRemoveInvalid: () -> Unit,
    onTelegramSos: () -> Unit = {},
    onGenerateWarp: () -> Unit = {},
    onSmartClean: () -> Unit = {},
    onSpeedtestClick: () -> Unit,
    onUpdateSub: () -> Unit,
    currentServerRemark: String? = null,
    serversInGroup: List<ServersCache> = emptyList(),
    isRunning: Boolean = false,
    workingServersCount: Int = 0,
    onDismissRequest: () -> Unit
) {
    // Captured here because the click lambdas below cannot read composition locals. The context is
    // only used to restart the service.
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    // Controls the theme picker drawn after the dialog body. The theme tile sets it and the
    // picker's dismiss callback clears it.
    var showThemeDialog by remember { mutableStateOf(false) }

    // Fragment toggle state — synchronized with MmkvManager
    var fragmentEnabled by remember {
        // Read once, when the dialog first composes, with false when the key is missing. A change
        // to the stored value made elsewhere while the dialog stays open is not picked up.
        mutableStateOf(MmkvManager.decodeSettingsBool("pref_fragment_enabled", false))
    }

    // Recomputed only when one of the four keys differs by equality from its previous value. A
    // recomposition caused by a local toggle reuses the cached list.
    val detectedServices = remember(currentServerRemark, serversInGroup, isRunning, workingServersCount) {
        detectBunkerServices(currentServerRemark, serversInGroup, isRunning, workingServersCount)
    }

    // Back and outside taps reach onDismissRequest through this dialog. The close button and the
    // tool tiles call the same callback directly.
    BasicAlertDialog(onDismissRequest = onDismissRequest) {
        val bunkerShape = RoundedCornerShape(22.dp)
        // Used only for the outer border at 35% alpha. The title and the tiles below read
        // colorFabActive directly.
        val primaryFilterColor = com.belvetec.ang.ui.compose.colorFabActive
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 16.dp),
            shape = bunkerShape,
            color = MaterialTheme.colorScheme.surface,
            border = androidx.compose.foundation.BorderStroke(1.dp, primaryFilterColor.copy(alpha = 0.35f))
        ) {
            // The 20dp padding frames both the fixed header row and the scrolling column below it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // ── Header ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🎛️", fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.bunker_filter_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = com.belvetec.ang.ui.compose.colorFabActive,
                            letterSpacing = 0.5.sp
                        )
                    }
                    // The close circle is a fixed 30dp and simply calls onDismissRequest. It has
                    // no haptic feedback, unlike the other tiles.
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        modifier = Modifier
                            .size(30.dp)
                            .clickable { onDismissRequest() }
                    ) {
                        Text("✕", fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.wrapContentHeight())
                    }
                }

                // The header sits outside the scrolling column that follows, so it stays visible.
                // That column grows with its content up to 480dp and scrolls beyond that.
                Spacer(Modifier.height(14.dp))

                // ── Scrollable filter content ──
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {

                    // ══════════════════════════════════════
                    // SECTION 1: SERVER DISPLAY
                    // ══════════════════════════════════════
                    FilterSectionHeader(stringResource(R.string.bunker_filter_sec_servers))

                    // The lambda ignores the Boolean it receives and calls the caller's toggle.
                    // The switch shows whatever hideOfflineServers the caller passes back, so it
                    // stays put until the caller changes that value.
                    FilterSwitchItem(
                        icon = "⚡",
                        title = stringResource(R.string.bunker_filter_hide_offline),
                        subtitle = stringResource(R.string.bunker_filter_hide_offline_desc),
                        checked = hideOfflineServers,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onToggleHideOffline()
                        }
                    )

                    // This switch also depends on the caller: doubleColumnDisplay is displayed as
                    // passed, and the tap only requests the flip.
                    FilterSwitchItem(
                        icon = "📱",
                        title = stringResource(R.string.bunker_filter_two_columns),
                        subtitle = stringResource(R.string.bunker_filter_two_columns_desc),
                        checked = doubleColumnDisplay,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onToggleDoubleColumn()
                        }
                    )

                    // Both tiles use weight(1f), so they split the row width equally after the 8dp
                    // gap. Alignment.Top keeps them top-aligned if one label wraps to more lines.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        val toolShape = RoundedCornerShape(12.dp)

                        Surface(
                            shape = toolShape,
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            border = androidx.compose.foundation.BorderStroke(1.dp, com.belvetec.ang.ui.compose.colorFabActive.copy(alpha = 0.3f)),
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    onSortByPing()
                                    // Sort runs before the dismiss. The caller's list action
                                    // starts while this dialog is still composed, and the dialog
                                    // is then closed.
                                    onDismissRequest()
                                }
                        ) {
                            FilterTileLabel(stringResource(R.string.header_tile_sort))
                        }

                        // Remove-invalid uses the same run-then-close order as sort, with a muted
                        // outline border instead of the active colour.
                        Surface(
                            shape = toolShape,
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onRemoveInvalid()
                                    onDismissRequest()
                                }
                        ) {
                            FilterTileLabel(stringResource(R.string.header_tile_remove_invalid))
                        }
                    }


                    // ══════════════════════════════════════
                    // SECTION 2: NETWORK & DPI BYPASS
                    // ══════════════════════════════════════
                    FilterSectionHeader(stringResource(R.string.bunker_filter_sec_network))

                    // This is the third caller-owned flag. Unlike the locally stored switches
                    // below, no restart is triggered here; whatever anti-RKN needs is left to
                    // onToggleAntiRkn.
                    FilterSwitchItem(
                        icon = "🇷🇺",
                        title = stringResource(R.string.bunker_filter_anti_rkn),
                        subtitle = stringResource(R.string.bunker_filter_anti_rkn_desc),
                        checked = isAntiRknEnabled,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onToggleAntiRkn()
                        }
                    )

                    // Fragment / TCP Window Split toggle
                    FilterSwitchItem(
                        icon = "🛡️",
                        title = stringResource(R.string.bunker_filter_fragment),
                        subtitle = stringResource(R.string.bunker_filter_fragment_desc),
                        checked = fragmentEnabled,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            fragmentEnabled = !fragmentEnabled
                            MmkvManager.encodeSettings("pref_fragment_enabled", fragmentEnabled)
                            // Restart the running service so the change applies at once
                            if (isRunning) LauncherManager.restartService(context)
                        }
                    )

                    // Anti-Ad Block toggle
                    var adblockEnabled by remember {
                        // Adblock defaults to true when nothing is stored, while fragment defaults
                        // to false. Both follow the same toggle steps: flip the local state,
                        // persist the new value under the same key, and restart only if running. A
                        // stopped service just picks the value up from storage later.
                        mutableStateOf(MmkvManager.decodeSettingsBool("pref_adblock_enabled", true))
                    }
                    FilterSwitchItem(
                        icon = "🚫",
                        title = stringResource(R.string.bunker_filter_adblock),
                        subtitle = stringResource(R.string.bunker_filter_adblock_desc),
                        checked = adblockEnabled,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            adblockEnabled = !adblockEnabled
                            MmkvManager.encodeSettings("pref_adblock_enabled", adblockEnabled)
                            if (isRunning) LauncherManager.restartService(context)
                        }
                    )

                    // ROOT MODE + FIX TTL toggle
                    var rootFixTtl by remember {
                        // This read passes no default, so a missing key falls back to the default
                        // of decodeSettingsBool.
                        mutableStateOf(MmkvManager.decodeSettingsBool("pref_root_fix_ttl"))
                    }
                    // ROOT KILL SWITCH toggle
                    var rootKillSwitch by remember {
                        // The kill switch is read the same way as the TTL flag, with no explicit
                        // default.
                        mutableStateOf(MmkvManager.decodeSettingsBool("pref_root_kill_switch"))
                    }
                    // This scope is cancelled when the dialog leaves the composition. A root
                    // request launched from it does not outlive the dialog.
                    val scope = androidx.compose.runtime.rememberCoroutineScope()
                    FilterSwitchItem(
                        icon = "📡",
                        title = stringResource(R.string.bunker_filter_fix_ttl),
                        subtitle = stringResource(R.string.bunker_filter_fix_ttl_desc),
                        checked = rootFixTtl,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val newVal = !rootFixTtl
                            if (newVal && !RootManager.cachedRoot()) {
                                // Root not known yet: ask for it before enabling
                                scope.launch {
                                    // State, storage and restart change only when root is granted.
                                    // For example, if the switch is off, no root is cached and the
                                    // request returns false, the switch stays off and nothing is
                                    // persisted.
                                    if (RootManager.requestRoot()) {
                                        rootFixTtl = true
                                        MmkvManager.encodeSettings("pref_root_fix_ttl", true)
                                        if (isRunning) LauncherManager.restartService(context)
                                    }
                                }
                            } else {
                                // This branch covers turning the flag off, which needs no root
                                // check, and turning it on when RootManager already reports cached
                                // root. Both apply immediately without the coroutine.
                                rootFixTtl = newVal
                                MmkvManager.encodeSettings("pref_root_fix_ttl", rootFixTtl)
                                if (isRunning) LauncherManager.restartService(context)
                            }
                        }
                    )

                    // The kill switch uses the same flow as the TTL switch. Enabling it without
                    // cached root waits for a granted request, and disabling it applies at once.
                    // Its value goes under its own key.
                    FilterSwitchItem(
                        icon = "🔒",
                        title = stringResource(R.string.bunker_filter_root_killswitch),
                        subtitle = stringResource(R.string.bunker_filter_root_killswitch_desc),
                        checked = rootKillSwitch,
                        onCheckedChange = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val newVal = !rootKillSwitch
                            if (newVal && !RootManager.cachedRoot()) {
                                // Root not known yet: ask for it before enabling
                                scope.launch {
                                    if (RootManager.requestRoot()) {
                                        rootKillSwitch = true
                                        MmkvManager.encodeSettings("pref_root_kill_switch", true)
                                        if (isRunning) LauncherManager.restartService(context)
                                    }
                                }
                            } else {
                                rootKillSwitch = newVal
                                MmkvManager.encodeSettings("pref_root_kill_switch", rootKillSwitch)
                                if (isRunning) LauncherManager.restartService(context)
                            }
                        }
                    )


                    // ══════════════════════════════════════
                    // SECTION 3: TOOLS & ACTIONS
                    // ══════════════════════════════════════
                    FilterSectionHeader(stringResource(R.string.bunker_filter_sec_tools))

                    // The three full-width tool tiles differ only in border colour, label and
                    // callback. Each calls onDismissRequest before its action, as the comment
                    // inside explains.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF229ED9).copy(alpha = 0.45f)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Tool actions close this dialog before running, so a dialog or
                                // screen they open is not stacked under it. Sort,
                                // remove-invalid and update-subs run first and close afterwards.
                                onDismissRequest()
                                onTelegramSos()
                            }
                    ) {
                        FilterTileLabel(stringResource(R.string.header_tile_telegram_sos))
                    }

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFF6821F).copy(alpha = 0.45f)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onDismissRequest()
                                onGenerateWarp()
                            }
                    ) {
                        FilterTileLabel(stringResource(R.string.header_tile_warp))
                    }

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.45f)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onDismissRequest()
                                onSmartClean()
                            }
                    ) {
                        FilterTileLabel(stringResource(R.string.header_tile_smart_clean))
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // Speedtest follows the close-then-act order of the tool tiles
                                    // above, so the caller's screen does not open under this
                                    // dialog.
                                    onDismissRequest()
                                    onSpeedtestClick()
                                }
                        ) {
                            FilterTileLabel(stringResource(R.string.header_tile_speedtest))
                        }

                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // Update-subs is the exception in this row: it starts the
                                    // refresh and closes afterwards, the same order as sort and
                                    // remove-invalid.
                                    onUpdateSub()
                                    onDismissRequest()
                                }
                        ) {
                            FilterTileLabel(stringResource(R.string.header_tile_update_subs))
                        }
                    }

                    // This tile only raises showThemeDialog and does not dismiss. The picker is
                    // composed outside the BasicAlertDialog, so it appears while the filter panel
                    // stays open.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showThemeDialog = true }
                    ) {
                        FilterTileLabel(stringResource(R.string.header_tile_theme))
                    }

                    // SECTION: CURRENT SERVER SPECIFIC SERVICES
                    if (detectedServices.isNotEmpty()) {
                        // The section title and badges appear only when detectBunkerServices
                        // returned at least one entry. An empty list leaves the Tools section
                        // last.
                        FilterSectionHeader(stringResource(R.string.bunker_filter_sec_services))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each badge gets weight(1f), so the badges share the width equally.
                            // With three badges and two 6dp gaps, each gets (width − 12dp) / 3.
                            for (service in detectedServices) {
                                ServiceBadge(service, Modifier.weight(1f))
                            }
                        }
                    }

                } // end scrollable content
            }
        }
    }

    // Theme picker
    if (showThemeDialog) {
        // Dismissing the picker only clears the flag. The filter dialog underneath is not closed
        // and keeps its local switch state.
        BunkerThemeDialog(
            onDismiss = {
                showThemeDialog = false
            }
        )
    }
}

// ════════════════════════════════════════════
// HELPER COMPOSABLES
// ════════════════════════════════════════════

/** The word label of a tile. */
@Composable
private fun FilterTileLabel(text: String) {
    // The padding gives every tile the same 12dp by 10dp inner spacing. Tile height therefore
    // follows the label's line count.
    Text(text, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
}

/**
 * This header draws 10sp bold text in onSurfaceVariant at 65% alpha. The explicit fontSize
 * overrides the size from labelSmall.
 */
@Composable
private fun FilterSectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
        letterSpacing = 0.8.sp,
        fontSize = 10.sp,
        modifier = Modifier.padding(top = 2.dp)
    )
}

/**
 * The whole card is clickable and calls onCheckedChange(!checked). The Switch calls the same
 * callback with its own new value, so both paths request the same flip. Every caller in this file
 * ignores the argument and toggles its own state instead.
 */
@Composable
private fun FilterSwitchItem(
    icon: String,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    val bgColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
    // A checked item gets an active-colour border at 50% alpha, an unchecked one a faint outline
    // at 20%. This makes the state visible even apart from the switch.
    val borderColor = if (checked) com.belvetec.ang.ui.compose.colorFabActive.copy(alpha = 0.5f)
                      else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f)

    Surface(
        shape = shape,
        color = bgColor,
        border = androidx.compose.foundation.BorderStroke(1.dp, borderColor),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight lets the icon and text take all the width the switch does not need. Long
            // titles or subtitles wrap instead of pushing the switch out of the card.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start
            ) {
                Text(icon, fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        title,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 14.sp,
                        fontSize = 11.sp
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // The switch shows the passed checked value unchanged. A parent that ignores the
            // callback leaves it unmoved, while the local toggles in the dialog redraw it at once.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.Black,
                    checkedTrackColor = com.belvetec.ang.ui.compose.colorFabActive
                )
            )
        }
    }
}
