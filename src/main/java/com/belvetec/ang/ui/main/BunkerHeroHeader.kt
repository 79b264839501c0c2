/*
 * Draws the main screen's connection header and works out, from server remarks, which services a
 * server offers. The BunkerHeroHeader with the long parameter list owns all state. While connected
 * it samples traffic once a second. It holds the expanded, filter, details and services flags and
 * passes them to the second BunkerHeroHeader overload, which draws the hero card and writes the
 * flags back through MutableState parameters. Below the card come the traffic wave, the speed
 * details and the service badges, whose availability comes from detectBunkerServices through
 * hasServiceToken. Then the expanded or collapsed status card is drawn, and the filter dialog last
 * whenever its flag is set.
 */
package com.belvetec.ang.ui.main

import android.net.TrafficStats
import android.os.Process
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.LocalStealthMode
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.colorFabActive
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Matches the token as a separate word, or any of the alternative keywords as a substring
private fun hasServiceToken(remark: String?, token: String, altKeywords: List<String>): Boolean {
    // A null or blank remark never matches, so a server without a remark offers no service by
    // token. Remark, token and alternatives are all upper-cased, so every comparison ignores case.
    if (remark.isNullOrBlank()) return false
    val r = remark.uppercase()
    val t = token.uppercase()
    // The token must be bounded on each side by the start or end of the remark, or by whitespace,
    // pipe, ×, plus, comma, semicolon, hyphen or underscore. Regex.escape keeps special characters
    // in the token literal. For token YT, the remark "DE-YT" matches through the hyphen and the
    // end, but "TGYT" does not, because G comes right before YT.
    val pattern = "(^|[\\s|×+,;\\-_])" + Regex.escape(t) + "([\\s|×+,;\\-_]|\$)"
    if (Regex(pattern).containsMatchIn(r)) return true
    // Alternatives are plain substring checks with no boundary rule, so "GEM" matches inside
    // "GEMINI" and inside any longer word that contains those letters.
    for (k in altKeywords) {
        val kUpper = k.uppercase()
        if (r.contains(kUpper)) return true
    }
    return false
}

/**
 * Returns one BunkerServiceItem per entry of the services table, in table order, and picks
 * availability by the first rule that applies: the current remark names some service, some group
 * remark names some service, or neither. The rule is chosen once for the whole list. So if the
 * current remark names only TG, YouTube and AI are reported unavailable, even when other servers
 * in the group carry them.
 */
fun detectBunkerServices(
    currentRemark: String?,
    serversInGroup: List<ServersCache>,
    isRunning: Boolean,
    workingCount: Int
): List<BunkerServiceItem> {
    // Each entry packs the id, the display name with its icon, and the ARGB color with its
    // keywords. The first keyword is the bounded token passed to hasServiceToken and the rest are
    // substring alternatives, so every keyword list needs at least one element.
    val services = listOf(
        Triple("yt", "YouTube" to "▶", 0xFFEF4444 to listOf("YT", "YouTube")),
        Triple("tg", "Telegram" to "✈", 0xFF06B6D4 to listOf("TG", "Telegram")),
        Triple("ai", "AI (GPT•Gemini)" to "🤖", 0xFF10B981 to listOf("AI", "GPT", "ChatGPT", "OpenAI", "GEM", "Gemini"))
    )
    
    // First check current remark
    val currentRemarkNamesService = services.any { (_, _, pair) -> hasServiceToken(currentRemark, pair.second[0], pair.second.drop(1)) }
    
    // Fall back to the remarks of the servers in the group
    val hasMatchingServerInList = serversInGroup.any { cache ->
        val remark = cache.profile.remarks
        // This check runs over the whole group, tested or not, while the per-service check below
        // only looks at candidateServers.
        services.any { (_, _, pair) -> hasServiceToken(remark, pair.second[0], pair.second.drop(1)) }
    }
    
    // Prefer servers with a successful delay test, otherwise use the whole group
    val candidateServers = serversInGroup.filter { it.testDelayMillis > 0 }.ifEmpty { serversInGroup }
        
    // Destructuring follows the Triple layout of the table: the middle pair gives name and icon,
    // and the last pair gives the packed color and the keywords.
    return services.map { (id, displayPair, colorPair) ->
        val (name, icon) = displayPair
        val (colorHex, keywords) = colorPair
        
        // Rule one: availability follows the current remark alone. With the remark "NL | TG",
        // Telegram is available and the other two services are not.
        val isAvailable = if (currentRemarkNamesService) {
            hasServiceToken(currentRemark, keywords[0], keywords.drop(1))
        } else if (hasMatchingServerInList) {
            candidateServers.any { cache ->
                hasServiceToken(cache.profile.remarks, keywords[0], keywords.drop(1))
            }
        } else {
            // Rule three: when no remark names any service, all three services share one flag. It
            // is true while connected, or when at least one server is reported working.
            isRunning || workingCount > 0
        }
        
        // Color(Long) reads the packed ARGB value from the table, so the alpha byte written there
        // is kept.
        BunkerServiceItem(
            id = id,
            name = name,
            icon = icon,
            color = Color(colorHex),
            isAvailable = isAvailable
        )
    }
}

/**
 * Larger standalone badge. When available, it tints the fill, border and label with the service
 * color at alphas 0.14, 0.55 and 1. Otherwise it uses faint fixed white at 0.04, 0.12 and 0.4,
 * whatever the theme.
 */
@Composable
fun ServiceBadge(
    item: BunkerServiceItem,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = (if (item.isAvailable) item.color.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.04f)),
        border = BorderStroke(
            1.dp, 
            if (item.isAvailable) item.color.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.12f)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon gets no color argument, so the emoji keeps its own colors in both states.
            Text(text = item.icon, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = item.name,
                fontSize = 12.sp,
                color = if (item.isAvailable) item.color else Color.White.copy(alpha = 0.4f)
            )
        }
    }
}

/**
 * Compact badge for the services row under the hero card. It has no background or border, so that
 * row shows the services as colored text only.
 */
@Composable
private fun ServiceBadgeContent(item: BunkerServiceItem) {
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unlike ServiceBadge, the icon here is colored. An unavailable service's icon is dimmed
        // to white at 0.3.
        Text(
            text = item.icon,
            fontSize = 9.sp,
            color = if (item.isAvailable) item.color else Color.White.copy(alpha = 0.3f)
        )

        Spacer(modifier = Modifier.width(2.5.dp))

        // Unavailable names use the theme's onSurfaceVariant rather than fixed white. A single
        // line without soft wrap is cut with an ellipsis when the row runs out of space.
        Text(
            text = item.name,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 9.5.sp,
            fontWeight = if (item.isAvailable) FontWeight.Bold else FontWeight.Normal,
            color = if (item.isAvailable) item.color else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )

        // The check mark is added only for available services, so an available badge is slightly
        // wider than an unavailable one.
        if (item.isAvailable) {
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "✓",
                fontSize = 8.sp,
                fontWeight = FontWeight.ExtraBold,
                color = item.color
            )
        }
    }
}

/**
 * Draws fourteen thin bars whose heights follow a travelling sine wave. The intensity, which the
 * caller keeps between 0.2 and 1 while connected, sets how far each bar rises above its minimum.
 * An intensity above 0.35 picks a 700 ms cycle instead of 1350 ms.
 */
@Composable
private fun CyberTrafficWave(
    isRunning: Boolean,
    intensity: Float,
    modifier: Modifier = Modifier
) {
    val infinite = rememberInfiniteTransition(label = "wave_motion")

    // The phase runs linearly from 0 to about 2π and then restarts, so one animation cycle is
    // exactly one sine period for every bar.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (intensity > 0.35f) 700 else 1350,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    // Bars take these three colors in turn by index, so bars 0, 3, 6, 9 and 12 share the first
    // color.
    val waveColors = listOf(
        Color(0xFF06B6D4),
        MaterialTheme.colorScheme.primary,
        Color(0xFF10B981)
    )

    // The row is 26 dp tall with 2 dp vertical padding, which leaves 22 dp for the bars.
    // Modifier.height stays within the incoming constraints, so any computed height above 22 dp is
    // drawn at 22 dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indices 0 to 13 put the centre at 6.5, between bars 6 and 7.
        repeat(14) { index ->
            val x = index.toFloat()
            // Each bar lags its left neighbour by 0.45 radians, so the fourteen bars span 13 ×
            // 0.45 = 5.85 radians, just under one full period.
            val phaseShift = x * 0.45f
            // Bars near the middle of the row swing higher than those at the edges
            val centerBoost = 1f - (kotlin.math.abs(x - 6.5f) / 6.5f) * 0.35f
            // Maps sin from the range -1..1 to the range 0..1, so the same value can scale both
            // height and alpha.
            val normalizedWave = ((sin(phase + phaseShift) + 1f) / 2f)
            // When stopped, the bars are flat at 3 dp. The only call in this file passes isRunning
            // = true.
            val height = if (!isRunning) {
                3.dp
            } else {
                // With the wave, the minimum swings from 6 to 12 dp and the maximum from 9 to 26
                // dp, and intensity × centerBoost interpolates between them. At the crest, with
                // intensity 1 on bar 6, this gives 12 + (26 - 12) × 0.973 ≈ 25.6 dp before the 22
                // dp limit applies.
                val minH = 6f + normalizedWave * 6f
                val maxH = 9f + normalizedWave * 17f
                (minH + ((maxH - minH) * intensity * centerBoost)).dp
            }

            // Alpha follows the same wave while running, from 0.55 at the trough to 1.0 at the
            // crest.
            val barAlpha = if (isRunning) 0.55f + normalizedWave * 0.45f else 0.25f
            val baseColor = waveColors[index % waveColors.size]

            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(height)
                    .clip(RoundedCornerShape(2.dp))
                    .background(baseColor.copy(alpha = barAlpha))
            )
        }
    }
}

/**
 * Stateful entry point. It owns the UI flags and the traffic sampler, then draws the hero card,
 * the panels shown only while connected, the expanded or collapsed status card, and the filter
 * dialog, in that order. Some callbacks are reached from several controls. onToggle runs from the
 * logo and from the connect button of each status card. onSpeedtestClick runs from the Speed
 * footer slot and from the collapsed card's bolt button. hideOfflineServers reaches the inner card
 * as showOnline.
 */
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
    // The haptic instance is read here and passed to the inner card as feedback, so both levels
    // use the same object.
    val haptic = LocalHapticFeedback.current
    val isStealthCompositionLocal = LocalStealthMode.current
    // The theme flow is only collected when the composition local does not already force stealth mode
    val isStealth = isStealthCompositionLocal || ThemeManager.isStealthMode.collectAsState().value
    // rememberSaveable keeps the expanded/collapsed choice across configuration changes. The
    // filter dialog flag below does not survive them.
    // The hero card below opens the expanded card through infoVisible and the filter dialog
    // through filtersVisible.
    val infoVisible = rememberSaveable { mutableStateOf(false) }
    var expanded by infoVisible
    val filtersVisible = remember { mutableStateOf(false) }
    var showFiltersDialog by filtersVisible
    // detailsVisible and servicesVisible are written only by timerSummary, which is reached
    // through the inner card, and are read further down to show the panels. Plain remember resets
    // them whenever this composable leaves composition.
    val detailsVisible = remember { mutableStateOf(false) }
    val servicesVisible = remember { mutableStateOf(false) }
    // Dark theme is inferred from the surface color's luminance being below 0.5, not from a theme
    // setting, so any surface darker than mid-grey counts as dark.
    val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // The pulse runs from 0.35 to 0.95 and back, 1200 ms each way. It drives the collapsed card's
    // status dot directly. The inner card gets it as a remembered derivedStateOf, so it reads the
    // current value through State for the glow ring and the testing border.
    val infiniteTransition = rememberInfiniteTransition(label = "bunker_pulse")
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Reverse),
        label = "pulse_alpha"
    )

    // Speeds are kept as formatted strings. They start at "0 B/s" and the sampler resets them to
    // that value on every stop.
    val currentDownSpeed = remember { mutableStateOf("0 B/s") }
    val currentUpSpeed = remember { mutableStateOf("0 B/s") }
    // elapsedSeconds counts sampler ticks, not wall-clock time, so a late delay still adds exactly
    // one second.
    val elapsedSeconds = remember { mutableLongStateOf(0L) }
    val trafficIntensity = remember { mutableFloatStateOf(0f) }

    // The effect is keyed on isRunning. Any change cancels the running pass and starts a new one,
    // so stopping resets every value and starting begins a fresh session from zero.
    LaunchedEffect(isRunning) {
        if (!isRunning) {
            currentDownSpeed.value = "0 B/s"
            currentUpSpeed.value = "0 B/s"
            elapsedSeconds.longValue = 0L
            trafficIntensity.floatValue = 0f
            return@LaunchedEffect
        }
        // Baselines are taken before the first delay, so the first reading covers about the first
        // second of the session.
        var lastUpdateTime = System.currentTimeMillis()
        val myUid = Process.myUid()
        // A negative per-UID count makes takeIf return null, which switches to the device-wide
        // counter. Each read chooses its source on its own.
        var lastDownTotal = TrafficStats.getUidRxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalRxBytes()
        var lastUpTotal = TrafficStats.getUidTxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalTxBytes()

        // isRunning is fixed for the life of this pass, so in practice the loop ends by
        // cancellation when the key changes.
        while (isActive && isRunning) {
            delay(1000)
            elapsedSeconds.longValue += 1L
            val now = System.currentTimeMillis()
            // dur is the measured gap between samples in seconds, with a 100 ms floor. For
            // example, 500,000 new bytes over a 1.25 s gap give 400,000 B/s.
            val dur = (now - lastUpdateTime).coerceAtLeast(100L).toDouble() / 1000.0
            
            val currentDownTotal = TrafficStats.getUidRxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalRxBytes()
            val currentUpTotal = TrafficStats.getUidTxBytes(myUid).takeIf { it >= 0L } ?: TrafficStats.getTotalTxBytes()
            
            // If either counter is negative, or the total went down since the last sample, this
            // tick reports 0 instead of a negative rate.
            val downloadSpeed = if (currentDownTotal >= 0L && lastDownTotal >= 0L && currentDownTotal >= lastDownTotal) {
                ((currentDownTotal - lastDownTotal) / dur).toLong().coerceAtLeast(0L)
            } else 0L
            
            val uploadSpeed = if (currentUpTotal >= 0L && lastUpTotal >= 0L && currentUpTotal >= lastUpTotal) {
                ((currentUpTotal - lastUpTotal) / dur).toLong().coerceAtLeast(0L)
            } else 0L
            
            // The stored pair from MmkvManager is merged per direction by taking the larger value,
            // so either source alone can raise the speed shown.
            val curSpeeds = MmkvManager.decodeTrafficSpeed()
            val finalDownloadSpeed = max(downloadSpeed, curSpeeds.first)
            val finalUploadSpeed = max(uploadSpeed, curSpeeds.second)

            // toSpeedString turns the merged bytes-per-second value into the display text used by
            // the expanded card and the details row.
            currentDownSpeed.value = finalDownloadSpeed.toSpeedString()
            currentUpSpeed.value = finalUploadSpeed.toSpeedString()
            
            // Map combined throughput to 0.2..1; it reaches 1 at 2 MiB/s
            val totalSpeed = finalDownloadSpeed + finalUploadSpeed
            // Example: 1,048,576 B/s combined gives 0.5 × 0.75 + 0.25 = 0.625. Above about 279,621
            // B/s the intensity passes 0.35 and the wave switches to its 700 ms cycle. An idle
            // tick sets 0.2.
            trafficIntensity.floatValue = if (totalSpeed > 0L) ((totalSpeed / 2097152.0).toFloat() * 0.75f + 0.25f).coerceIn(0.2f, 1f) else 0.2f

            // Baselines move forward even after a tick that reported 0, so one drop in a counter
            // does not hold down later readings.
            lastDownTotal = currentDownTotal
            lastUpTotal = currentUpTotal
            lastUpdateTime = now
        }
    }

    // Hero card: logo, status, testing/working panels, timer summary, update banner and footer.
    BunkerHeroHeader(
        isActive = isRunning,
        isTesting = isTesting,
        isDark = isDarkTheme,
        tested = testedServersCount,
        total = totalServersCount,
        working = workingServersCount,
        onWorkingClick = onSortByPing,
        feedback = haptic,
        updateVersion = availableUpdateVersion,
        onUpdateClick = onUpdateClick,
        showOnline = hideOfflineServers,
        showAntiRkn = isAntiRknEnabled,
        pulse = remember { derivedStateOf { pulseAlpha } },
        subtitle = currentServerRemark,
        elapsedSeconds = elapsedSeconds,
        infoVisible = infoVisible,
        filtersVisible = filtersVisible,
        detailsVisible = detailsVisible,
        servicesVisible = servicesVisible,
        onConnectClick = onToggle,
        onLeftClick = onTestPing,
        onMiddleClick = onSpeedtestClick,
        onOnlineClick = onToggleHideOffline
    )
    // The wave and both panels appear only while connected. The panel flags live outside this
    // branch and keep their values, so a panel left open shows again on the next connection.
    if (isRunning) {
        CyberTrafficWave(isRunning = true, intensity = trafficIntensity.floatValue)
        // Opened from the timer summary: live speeds and the session timer.
        if (detailsVisible.value) {
            // Example: 3725 seconds formats as "1:02:05". Hours are not padded; minutes and
            // seconds always have two digits.
            val seconds = elapsedSeconds.longValue
            bunkerHeroHeaderDetails(String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60), currentUpSpeed, currentDownSpeed)
        }
        // Opened from the timer summary: which services the current server or group offers.
        if (servicesVisible.value) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Center) {
                // detectBunkerServices runs again on each recomposition of this scope, so the
                // badges follow the latest remark, group and working count.
                detectBunkerServices(currentServerRemark, serversInGroup, isRunning, workingServersCount).forEach { ServiceBadgeContent(it) }
            }
        }
    }

    // Stealth mode forces this expanded card and never shows the collapsed one. Its collapse icon
    // still sets expanded to false, but the card stays until stealth ends. Stealth also swaps the
    // theme colors here for fixed dark ones.
    if (expanded || isStealth) {
        Surface(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
            shape = RoundedCornerShape(14.dp),
            color = if (isStealth) Color(0xFF0F131A) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
            border = BorderStroke(1.dp, if (isStealth) Color(0xFF222834) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))
        ) {
            Column(verticalArrangement = Arrangement.Bottom, modifier = Modifier.padding(14.dp).animateContentSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The collapse target is only the 16 dp icon. The LongPress haptic fires right
                    // after the state change.
                    Icon(Icons.Default.ExpandLess, null, modifier = Modifier.size(16.dp).clickable { expanded = false; haptic.performHapticFeedback(HapticFeedbackType.LongPress) }, tint = if (isStealth) Color(0xFFBDBDBD) else Color.Unspecified)
                    Spacer(Modifier.width(8.dp))
                    // Stealth uses fixed greys here and below instead of theme colors, so the card
                    // looks the same under light and dark themes.
                    Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.bunker_status_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = if (isStealth) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.weight(1f))
                    // In stealth only the connect toggle is offered. Auto-select and the filters
                    // button appear only outside stealth.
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
                        // This button opens the shared filter dialog. Its eye icon reflects
                        // hideOfflineServers, but a tap does not toggle that setting.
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
                
                // Only a null remark falls back to the localized unknown-server text. An empty
                // remark is shown as empty.
                val serverName = currentServerRemark ?: stringResource(R.string.server_unknown)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.bunker_current_server_label), style = MaterialTheme.typography.labelSmall, color = if (isStealth) Color(0xFF9E9E9E) else MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(serverName, style = MaterialTheme.typography.bodyLarge, color = if (isStealth) Color(0xFFE0E0E0) else MaterialTheme.colorScheme.onSurface)
                }
                // This card shows only the download speed while running. Upload appears in the
                // details row under the hero card.
                if (isRunning) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (isStealth) Color(0xFFBDBDBD) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                        Spacer(modifier = Modifier.width(10.dp))
                        // weight(1f) lets the speed text take the free width and pushes the bolt
                        // and the active label to the right end.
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
        // Collapsed card, shown when the card is neither expanded nor in stealth. The caller's
        // modifier is applied here just as on the expanded card.
        Surface(
            modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
                // Tapping the icon expands the card. The inner card's info chip sets the same flag
                // through infoVisible.
                Icon(imageVector = Icons.Default.ExpandMore, contentDescription = null, modifier = Modifier.size(16.dp).clickable { expanded = true; haptic.performHapticFeedback(HapticFeedbackType.LongPress) }, tint = Color.Unspecified)
                Spacer(Modifier.width(6.dp))
                // The status dot reads pulseAlpha directly, so it pulses only while running. When
                // stopped it is a fixed grey dot. RoundedCornerShape(50) means 50 percent corners,
                // which makes a circle.
                Box(modifier = Modifier.size(10.dp).background(color = if (isRunning) Color(0xFF4CAF50).copy(alpha = pulseAlpha) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), shape = RoundedCornerShape(50)))
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(if (isRunning) R.string.connection_connected else R.string.connection_not_connected), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = if (isRunning) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        if (isRunning) {
                            Icon(Icons.Default.Timer, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                            Spacer(Modifier.width(4.dp))
                            // remember is keyed on the counter, so the text is reformatted once
                            // per tick. 3725 seconds shows "1:02:05", and zero shows "0:00:00".
                            Text(text = remember(elapsedSeconds.longValue) { if (elapsedSeconds.longValue > 0L) String.format("%d:%02d:%02d", elapsedSeconds.longValue / 3600, (elapsedSeconds.longValue % 3600) / 60, elapsedSeconds.longValue % 60) else "0:00:00" }, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f))
                        }
                    }
                    // Same null fallback as the expanded card. A long remark is cut to one line
                    // with an ellipsis.
                    Text(currentServerRemark ?: stringResource(R.string.server_unknown), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Whatever the state, a tap calls onToggle. The icon is a red stop while running
                // and a green play otherwise.
                IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onToggle() }, modifier = Modifier.size(34.dp)) {
                    Icon(if (isRunning) Icons.Default.Stop else Icons.Default.PlayArrow, null, tint = if (isRunning) Color(0xFFE57373) else Color(0xFF81C784))
                }
                // --- НЕОНОВЫЙ ИНДИКАТОРЫ СКАНИРОВАНИЯ СЕРВЕРОВ ---
                if (isTesting) {
                    val testPulse = rememberInfiniteTransition(label = "tp")
                    val tAlpha by testPulse.animateFloat(1f, 0.3f, infiniteRepeatable(tween(600), RepeatMode.Reverse), "ta")
                    Spacer(Modifier.width(6.dp))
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
                val pingAlpha by infinite.animateFloat(1f, 0.3f, infiniteRepeatable(tween(500), RepeatMode.Reverse), "pa")
                val speedAlpha by infinite.animateFloat(1f, 0.3f, infiniteRepeatable(tween(500), RepeatMode.Reverse), "sa")
                
                // One button, two actions: when connected it auto-selects a server, and when
                // disconnected it starts a ping test. It is disabled while the server count is
                // zero.
                IconButton(
                    onClick = { 
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (isRunning) onAutoSelect() else onTestPing() 
                    }, 
                    modifier = Modifier.size(34.dp), 
                    enabled = totalServersCount > 0
                ) {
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

                // Spring-animated scale toward 0.82 while isMenuPressed is true and back to 1.0
                // otherwise, with medium bounce and low stiffness.
                val menuScale by animateFloatAsState(
                    targetValue = if (isMenuPressed) 0.82f else 1.0f,
                    animationSpec = androidx.compose.animation.core.spring(
                        dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
                        stiffness = androidx.compose.animation.core.Spring.StiffnessLow
                    ),
                    label = "menu_scale_anim"
                )

                Box {
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            showQuickMenu = true
                        },
                        modifier = Modifier
                            .size(34.dp)
                            .graphicsLayer {
                                // Scale is applied in the graphics layer, so only the drawing
                                // shrinks and the button keeps its 34 dp layout slot.
                                scaleX = menuScale
                                scaleY = menuScale
                            },
                        interactionSource = menuInteractionSource
                    ) {
                        Icon(Icons.Default.Dashboard, contentDescription = null)
                    }

                    // Putting the menu in the same Box as the button anchors its popup to that
                    // button.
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
                        // Closes the menu first, then opens the same filter dialog as the expanded
                        // card's eye button and the inner card's Filters slot.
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
        // The dialog gets the raw callbacks and the current server data unchanged. Dismissing it
        // clears the one flag that the expanded card, the quick menu and the inner card's Filters
        // slot all set.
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
            onDismissRequest = { showFiltersDialog = false }
        )
    }
}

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
    servicesVisible: MutableState<Boolean>,
    // Callbacks
    onConnectClick: () -> Unit,
    onLeftClick: () -> Unit,
    onMiddleClick: () -> Unit,
    onOnlineClick: () -> Unit,
) {
    // The theme's onSurfaceVariant is the base for the title, the stopped status and the
    // tap-to-connect hint.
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
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.bunker_hero_badge_anti_rkn),
                        fontSize = 8.5.sp,
                        color = Color(0xFF38BDF8),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The info chip only ever sets infoVisible to true. Collapsing happens in the outer
            // expanded card.
            Surface(
                modifier = Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); infoVisible.value = true },
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
            ) {
                // The zero-height Spacer with fillMaxWidth widens the Surface to all the width it
                // is offered. The footer slots use the same pattern.
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
                Text(text = stringResource(R.string.header_chip_info), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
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
                        // Tapping the logo toggles the connection through onConnectClick, after a
                        // LongPress haptic.
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress); onConnectClick()
                    },
                contentAlignment = Alignment.Center
            ) {
                // Glow ring for ON only
                if (isActive) {
                    // Glow ring: the fill alpha is pulse × 0.2 and the border alpha is pulse. At
                    // the 0.95 peak the fill is 0.19 while the border is nearly opaque.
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
                // Active status text uses colorFabActive, the same color as the glow ring. Stopped
                // status uses the secondary text color.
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
                        // The small dot beside the remark takes one color while active and another
                        // while stopped.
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
                    // A null or blank subtitle shows the tap-to-connect hint instead of the
                    // remark.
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
            Spacer(Modifier.height(5.dp))
            // The format differs from the outer cards: hours appear only from 3600 seconds on and
            // are zero-padded. So 59 s shows "00:59" and 3725 s shows "01:02:05".
            val hours = elapsedSeconds.longValue / 3600
            val mins = (elapsedSeconds.longValue % 3600) / 60
            val secs = elapsedSeconds.longValue % 60
            val timerText = if (hours > 0) String.format("%02d:%02d:%02d", hours, mins, secs)
                            else String.format("%02d:%02d", mins, secs)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.55f),
                border = BorderStroke(1.dp, colorFabActive.copy(alpha = 0.2f))
            ) {
                // The formatted text and both flags are handed on unchanged. This header never
                // reads detailsVisible or servicesVisible itself.
                timerSummary(timerText, detailsVisible, servicesVisible)
            }
        } else if (isTesting) {
            // Testing banner
            Spacer(Modifier.height(4.dp))
            // The testing banner appears only while not connected. A connected session shows the
            // timer instead, even during a test.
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
                    // The resource gets tested, total and working, in that order, as format
                    // arguments.
                    Text(
                        text = stringResource(R.string.bunker_hero_testing_progress, tested, total, working),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
                    )
                }
            }
        } else if (tested > 0) {
            // The result panel appears when at least one server has been tested and neither the
            // timer nor the testing banner is shown.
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
                            // The filter variant of the text is used when showOnline is false,
                            // which the outer header maps from hideOfflineServers being off.
                            if (!showOnline) stringResource(R.string.bunker_hero_working_nodes_filter, working, total, workingPercent)
                            else stringResource(R.string.bunker_hero_working_nodes, working, total, workingPercent)
                        } else {
                            // With no working servers the red panel reports only the total.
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
            // Shown only for a non-blank version string, which is also passed into the banner
            // text.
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
                // The left slot runs onLeftClick, mapped by the outer header to onTestPing. The
                // middle slot runs onMiddleClick, mapped to onSpeedtestClick.
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
                Text(text = stringResource(R.string.header_btn_test), modifier = Modifier.padding(vertical = 6.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            }

            // Middle slot
            Surface(
                modifier = Modifier.weight(1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onMiddleClick() },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
            ) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
                Text(text = stringResource(R.string.header_btn_speed), modifier = Modifier.padding(vertical = 6.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            }

            // Filters Slot
            Surface(
                modifier = Modifier.weight(1.1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); filtersVisible.value = true },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
                border = if (showOnline || showAntiRkn) BorderStroke(1.dp, Color(0xFF10B981)) else null
            ) {
                // The Filters slot is weighted 1.1 against 1 for each of the other three, so it
                // gets 1.1 / 4.1, about 27 percent of the width left after spacing. A tap sets
                // filtersVisible, which the outer header reads as showFiltersDialog.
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
                    // The green border, tint and dot all appear when either the online flag or the
                    // anti-RKN flag is set.
                    if (showOnline || showAntiRkn) {
                        Spacer(Modifier.width(3.dp))
                        Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(Color(0xFF10B981)))
                    }
                }
            }

            // Right slot
            Surface(
                modifier = Modifier.weight(1f).clickable { feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onOnlineClick() },
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f)
            ) {
                // The right slot calls onOnlineClick, which the outer header maps to
                // onToggleHideOffline.
                Spacer(modifier = Modifier.fillMaxWidth().height(0.dp))
                Text(text = stringResource(R.string.header_btn_online), modifier = Modifier.padding(vertical = 6.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
    }
}

/** Detail row: live download and upload speeds and the session timer. */
@Composable
private fun bunkerHeroHeaderDetails(
    sessionTimer: String,
    upSpeed: MutableState<String>,
    dnSpeed: MutableState<String>
) {
    // The speed states are read through .value inside this row, so a new speed string recomposes
    // the row without new arguments from the caller. Download is on the left, the timer in the
    // centre, and upload on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ↓ DNLink
        Text(
            text = "↓ ${dnSpeed.value}",
            color = Color(0xFF10B981),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )

        // ⏱ Timer
        Text(
            text = "⏱ $sessionTimer",
            color = Color(0xFF06B6D4),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )

        // ↑ UPLink
        Text(
            text = "↑ ${upSpeed.value}",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Timer row of the hero card: the session time, and two labels that open the speed details and
 * the services panel below the card.
 */
@Composable
fun timerSummary(
    timerText: String,
    detailsVisible: MutableState<Boolean>,
    servicesVisible: MutableState<Boolean>
) {
    // Each label flips its own flag, so details and services can be open together. Bold type marks
    // an open panel.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The timer text arrives already formatted by the inner hero card, zero-padded, with hours
        // shown only from the first hour on.
        Text(text = "⏱ $timerText", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = colorFabActive)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(R.string.header_timer_details),
                modifier = Modifier.clickable { detailsVisible.value = !detailsVisible.value },
                fontSize = 10.sp,
                fontWeight = if (detailsVisible.value) FontWeight.Bold else FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = stringResource(R.string.header_timer_services),
                modifier = Modifier.clickable { servicesVisible.value = !servicesVisible.value },
                fontSize = 10.sp,
                fontWeight = if (servicesVisible.value) FontWeight.Bold else FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
