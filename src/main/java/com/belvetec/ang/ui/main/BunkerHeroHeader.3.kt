package com.belvetec.ang.ui.main

import android.net.TrafficStats
import android.os.Process
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.LocalStealthMode
import com.belvetec.ang.ui.compose.ThemeManager
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun BunkerHeroHeader(
    isRunning: Boolean,
    statusText: String,
    currentServerRemark: String? = null,
    isTesting: Boolean = false,
    workingServersCount: Int = 0,
    totalServersCount: Int = 0,
    testedServersCount: Int = 0,
    serversInGroup: List<ServersCache> = emptyList(),
    isAntiRknEnabled: Boolean = false,
    onToggleAntiRkn: () -> Unit = {},
    availableUpdateVersion: String? = null,
    onUpdateClick: () -> Unit = {},
    onToggle: () -> Unit,
    onTestPing: () -> Unit,
    onAutoSelect: () -> Unit = {},
    onSortByPing: () -> Unit = {},
    onSpeedtestClick: () -> Unit = {},
    onUpdateSub: () -> Unit,
    hideOfflineServers: Boolean = false,
    onToggleHideOffline: () -> Unit = {},
    doubleColumnDisplay: Boolean = false,
    onToggleDoubleColumn: () -> Unit = {},
    onRemoveInvalid: () -> Unit = {},
    onTelegramSos: () -> Unit = {},
    onGenerateWarp: () -> Unit = {},
    onSmartClean: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val isStealthCompositionLocal = LocalStealthMode.current
    // The theme flow is only collected when the composition local does not already force stealth mode
    val isStealth = isStealthCompositionLocal || ThemeManager.isStealthMode().collectAsState().value
    // rememberSaveable keeps the expanded/collapsed choice across configuration changes. The
    // filter dialog flag below does not survive them.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var showFiltersDialog by remember { mutableStateOf(false) }
    val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val infiniteTransition = rememberInfiniteTransition(label = "bunker_pulse")
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Reverse),
        label = "pulse_alpha"
    )

    // These are held outside the effect so the values survive recomposition and the loop can write
    // to them from its coroutine.
    val currentDownSpeed = remember { mutableStateOf("0 B/s") }
    val currentUpSpeed = remember { mutableStateOf("0 B/s") }
    val elapsedSeconds = remember { mutableLongStateOf(0L) }
    val trafficIntensity = remember { mutableFloatStateOf(0f) }

    // Keyed on isRunning, so each start or stop cancels the previous sampling loop and starts a
    // new run. Stopping clears the speeds, timer and intensity, and returns before any sampling.
    LaunchedEffect(isRunning) {
        if (!isRunning) {
            currentDownSpeed.value = "0 B/s"
            currentUpSpeed.value = "0 B/s"
            elapsedSeconds.longValue = 0L
            trafficIntensity.floatValue = 0f
            return@LaunchedEffect
        }
        var lastUpdateTime = System.currentTimeMillis()
        val myUid = Process.myUid()
        // Per-UID counters give -1 (TrafficStats.UNSUPPORTED) where they are not supported, so the
        // baseline falls back to device-wide totals. It is read before the first delay, so the
        // first tick measures a full interval.
        var lstDownTotal = TrafficStats.getUidRxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalRxBytes()
        var lstUpTotal = TrafficStats.getUidTxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalTxBytes()

        // isRunning is fixed for this run of the effect, so in practice the loop ends through
        // cancellation when the key changes or the composable leaves.
        while (isActive && isRunning) {
            delay(1000)
            // The timer counts loop ticks, not wall-clock time, so it falls behind whenever delay
            // runs late.
            elapsedSeconds.longValue += 1L
            val now = System.currentTimeMillis()
            // Divides by the real elapsed time in seconds, not an assumed 1 s, because delay can
            // run late. It is floored at 0.1 s so a clock jump cannot blow up the rate. Example:
            // 2,000,000 bytes over 1500 ms gives 2,000,000 / 1.5 = 1,333,333 B/s.
            val dur = (now - lastUpdateTime).coerceAtLeast(100L).toDouble() / 1000.0
            
            val currentDownTotal = TrafficStats.getUidRxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalRxBytes()
            val currentUpTotal = TrafficStats.getUidTxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalTxBytes()
            
            // If the counter has gone backwards or either sample is negative, the rate is 0 rather
            // than negative.
            val downloadSpeed = if (currentDownTotal >= 0L && lstDownTotal >= 0L && currentDownTotal >= lstDownTotal) {
                ((currentDownTotal - lstDownTotal) / dur).toLong().coerceAtLeast(0L)
            } else 0L
            
            val uploadSpeed = if (currentUpTotal >= 0L && lstUpTotal >= 0L && currentUpTotal >= lstUpTotal) {
                ((currentUpTotal - lstUpTotal) / dur).toLong().coerceAtLeast(0L)
            } else 0L
            
            // Shows the larger of the local measurement and the stored speeds. The first value of
            // the pair is used as download and the second as upload.
            val curSpeeds = MmkvManager.decodeTrafficSpeed()
            val finalDownloadSpeed = max(downloadSpeed, curSpeeds.first)
            val finalUploadSpeed = max(uploadSpeed, curSpeeds.second)

            currentDownSpeed.value = finalDownloadSpeed.toSpeedString()
            currentUpSpeed.value = finalUploadSpeed.toSpeedString()
            
            // Map combined throughput to 0.2..1; it reaches 1 at 2 MiB/s
            val totalSpeed = finalDownloadSpeed + finalUploadSpeed
            // Worked numbers: 1 MiB/s (1,048,576 B/s) gives 0.5 * 0.75 + 0.25 = 0.625. Any nonzero
            // speed gives at least 0.25, so 0.2 only ever means idle.
            trafficIntensity.floatValue = if (totalSpeed > 0L) ((totalSpeed / 2097152.0).toFloat() * 0.75f + 0.25f).coerceIn(0.2f, 1f) else 0.2f

            // The baselines move forward only after both rates are computed, so each tick measures
            // just the last interval.
            lstDownTotal = currentDownTotal
            lstUpTotal = currentUpTotal
            lastUpdateTime = now
        }
    }

    // Stealth mode always shows the expanded card. Tapping collapse clears expanded, but the card
    // stays while stealth is on.
    if (expanded || isStealth) {
        Surface(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
            shape = RoundedCornerShape(14.dp),
            color = if (isStealth) Color(0xFF0F131A) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
            border = BorderStroke(1.dp, if (isStealth) Color(0xFF222834) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))
        ) {
            // Animates height changes, such as the speed row appearing on connect.
            Column(verticalArrangement = Arrangement.Bottom, modifier = Modifier.padding(14.dp).animateContentSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.ExpandLess, null, modifier = Modifier.size(16.dp).clickable { expanded = false; haptic.performHapticFeedback(HapticFeedbackType.LongPress) }, tint = if (isStealth) Color(0xFFBDBDBD) else Color.Unspecified)
                    Spacer(Modifier.width(8.dp))
                    Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.bunker_status_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = if (isStealth) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.weight(1f))
                    // In stealth only start/stop is offered; auto-select and the filters button
                    // are left out.
                    if (isStealth) {
                        IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onToggle() }, modifier = Modifier.size(34.dp)) {
                            Icon(imageVector = if (isRunning) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null, tint = if (isRunning) Color(0xFFE57373) else Color(0xFF81C784))
                        }
                    } else {
                        IconButton(onClick = { 
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onAutoSelect()
                        }, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Default.AutoFixHigh, null)
                        }
                        // The icon reflects hideOfflineServers but opens the filter dialog rather
                        // than toggling the setting.
                        IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); showFiltersDialog = true }, modifier = Modifier.size(34.dp)) {
                            Icon(imageVector = if (hideOfflineServers) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null, tint = if (hideOfflineServers) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onToggle() }, modifier = Modifier.size(34.dp)) {
                            Icon(imageVector = if (isRunning) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null, tint = if (isRunning) Color(0xFFE57373) else Color(0xFF81C784))
                        }
                    }
                }
                
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(thickness = 1.dp, color = if (isStealth) Color(0xFF222834) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
                Spacer(Modifier.height(10.dp))
                
                // A null remark falls back to the localized unknown-server label. The collapsed
                // layout uses the same fallback.
                val serverName = currentServerRemark ?: stringResource(R.string.server_unknown)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.bunker_current_server_label), style = MaterialTheme.typography.labelSmall, color = if (isStealth) Color(0xFF9E9E9E) else MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(serverName, style = MaterialTheme.typography.bodyLarge, color = if (isStealth) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.onSurface)
                }
                // The speed row exists only while running. Its values come from the sampling loop
                // above, which resets them on stop.
                if (isRunning) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (isStealth) Color(0xFFBDBDBD) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
                        Text(text = currentDownSpeed.value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = if (isStealth) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                        
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Default.Bolt,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (isStealth) Color(0xFFBDBDBD) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = stringResource(R.string.bunker_active_status),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = if (isStealth) Color(0xFF81C784) else Color(0xFF4CAF50)
                        )
                    }
                }
            }
        }
    } else {
        Surface(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
                Icon(imageVector = Icons.Default.ExpandMore, contentDescription = null, modifier = Modifier.size(16.dp).clickable { expanded = true; haptic.performHapticFeedback(HapticFeedbackType.LongPress) }, tint = Color.Unspecified)
                Spacer(Modifier.width(6.dp))
                // While connected the dot pulses between 0.35 and 0.95 alpha over 1.2 s each way.
                // Disconnected, it stays a steady dim dot.
                Box(modifier = Modifier.size(10.dp).background(color = if (isRunning) Color(0xFF4CAF50).copy(alpha = pulseAlpha) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), shape = RoundedCornerShape(50)))
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(if (isRunning) R.string.connection_connected else R.string.connection_not_connected), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = if (isRunning) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        if (isRunning) {
                            Icon(Icons.Default.Timer, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                            Spacer(Modifier.width(4.dp))
                            // Keyed on the tick count, so the pulse animations, which recompose
                            // every frame, do not reformat the string. Example: 3725 s gives
                            // "1:02:05". Hours do not wrap, so 90000 s gives "25:00:00".
                            Text(text = remember(elapsedSeconds.longValue) { if (elapsedSeconds.longValue > 0L) String.format("%d:%02d:%02d", elapsedSeconds.longValue / 3600, (elapsedSeconds.longValue % 3600) / 60, elapsedSeconds.longValue % 60) else "0:00:00" }, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f))
                        }
                    }
                    Text(currentServerRemark ?: stringResource(R.string.server_unknown), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onToggle() }, modifier = Modifier.size(34.dp)) {
                    Icon(if (isRunning) Icons.Default.Stop else Icons.Default.PlayArrow, null, tint = if (isRunning) Color(0xFFE57373) else Color(0xFF81C784))
                }
                // --- НЕОНОВЫЙ ИНДИКАТОРЫ СКАНИРОВАНИЯ СЕРВЕРОВ ---
                if (isTesting) {
                    // This transition exists only while isTesting is true. When testing ends it
                    // leaves the composition and its state is dropped.
                    val testPulse = rememberInfiniteTransition(label = "tp")
                    val tAlpha by testPulse.animateFloat(1f, 0.3f, infiniteRepeatable(tween(600), RepeatMode.Reverse), "ta")
                    Spacer(Modifier.width(6.dp))
                    // Shows progress as tested/total, for example "3/40".
                    Text(
                        text = stringResource(R.string.servers_testing_pulse) + " $testedServersCount/$totalServersCount",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF2979FF).copy(alpha = tAlpha)
                    )
                    Spacer(Modifier.width(8.dp))
                }
                
                // --- БАЗОВЫЙ БЛОК: Ping и Speed ---
                val infinite = rememberInfiniteTransition(label = "ping_pulse")
                // Both pulses use identical specs on one transition, so they stay in phase.
                val pingAlpha by infinite.animateFloat(1f, 0.3f, infiniteRepeatable(tween(500), RepeatMode.Reverse), "pa")
                val speedAlpha by infinite.animateFloat(1f, 0.3f, infiniteRepeatable(tween(500), RepeatMode.Reverse), "sa")
                
                // The same button auto-selects while connected and runs a ping test while
                // disconnected. It is disabled when there are no servers to act on.
                IconButton(
                    onClick = { 
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (isRunning) onAutoSelect() else onTestPing() 
                    }, 
                    modifier = Modifier.size(34.dp), 
                    enabled = totalServersCount > 0
                ) {
                    // The icon pulses red only during a test. Otherwise it keeps its default tint.
                    Icon(
                        if (isRunning) Icons.Default.AutoFixHigh else Icons.Default.Speed, 
                        null, 
                        tint = if (isTesting) Color(0xFFFF1744).copy(alpha = pingAlpha) else Color.Unspecified
                    )
                }
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onSpeedtestClick() }, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Default.Bolt, null, tint = if (isTesting) Color(0xFFFF9800).copy(alpha = speedAlpha) else Color.Unspecified)
                }
                
                // --- РАЗДЕЛИТЕЛЬ ---
                VerticalDivider(
                    modifier = Modifier.height(24.dp).padding(horizontal = 2.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                )

                // --- DROPDOWN-МЕНЮ ДЕЙСТВИЙ ---
                var showQuickMenu by remember { mutableStateOf(false) }
                var isMenuPressed by remember { mutableStateOf(false) }
                val menuInteractionSource = remember { MutableInteractionSource() }

                // Shrinks the menu button to 82% while isMenuPressed is true, using a bouncy,
                // low-stiffness spring.
                val menuScale by animateFloatAsState(
                    targetValue = if (isMenuPressed) 0.82f else 1.0f,
                    animationSpec = androidx.compose.animation.core.spring(
                        dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
                        stiffness = androidx.compose.animation.core.Spring.StiffnessLow
                    ),
                    label = "menu_scale_anim"
                )

                // The Box anchors the dropdown to the menu button.
                Box {
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            showQuickMenu = true
                        },
                        modifier = Modifier
                            .size(34.dp)
                            .graphicsLayer {
                                // Scaling in the graphics layer changes only drawing, not layout,
                                // so the row does not reflow while the button shrinks.
                                scaleX = menuScale
                                scaleY = menuScale
                            },
                        interactionSource = menuInteractionSource
                    ) {
                        Icon(Icons.Default.Dashboard, contentDescription = null)
                    }

                    // Each item closes the menu before running its action, so the menu is gone
                    // before any dialog opens.
                    DropdownMenu(
                        expanded = showQuickMenu,
                        onDismissRequest = { showQuickMenu = false },
                        modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // Hide servers without ping
                        DropdownMenuItem(
                            text = { Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.hide_offline_servers)) },
                            leadingIcon = { 
                                Icon(
                                    imageVector = if (hideOfflineServers) Icons.Default.VisibilityOff else Icons.Default.Visibility, 
                                    contentDescription = null, 
                                    tint = if (hideOfflineServers) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                ) 
                            },
                            onClick = {
                                showQuickMenu = false
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onToggleHideOffline()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.server_filters_title)) },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.FilterAlt,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            },
                            onClick = {
                                showQuickMenu = false
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                showFiltersDialog = true
                            }
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // --- UNIFIED FILTER DIALOG ---
    if (showFiltersDialog) {
        // Drawn outside both layouts, so it can be opened from the expanded card's filter button
        // or from the collapsed menu. showFiltersDialog is plain remember, so an open dialog
        // closes on configuration change.
        BunkerFilterDialog(
            hideOfflineServers = hideOfflineServers,
            onToggleHideOffline = onToggleHideOffline,
            doubleColumnDisplay = doubleColumnDisplay,
            onToggleDoubleColumn = onToggleDoubleColumn,
            isAntiRknEnabled = isAntiRknEnabled,
            onToggleAntiRkn = onToggleAntiRkn,
            onSortByPing = onSortByPing,
            onRemoveInvalid = onRemoveInvalid,
            onTelegramSos = onTelegramSos,
            onGenerateWarp = onGenerateWarp,
            onSmartClean = onSmartClean,
            onSpeedtestClick = onSpeedtestClick,
            onUpdateSub = onUpdateSub,
            currentServerRemark = currentServerRemark,
            serversInGroup = serversInGroup,
            isRunning = isRunning,
            workingServersCount = workingServersCount,
            onDismiss = { showFiltersDialog = false }
        )
    }
}
