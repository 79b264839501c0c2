/*
 * Composes a modal speedtest dialog that starts a run as soon as it is shown and redraws from each
 * SpeedtestProgress value emitted by the flow that BunkerSpeedtestManager.runSpeedtest returns. A
 * single remembered progress state drives everything on screen: the big number and its color, the
 * progress bar, the status line, and whether Start or Stop is offered. The run is a Job launched
 * on a coroutine scope tied to the composition. startTest, the Stop button and both dismiss paths
 * cancel that job before doing anything else, so a new run or a close first stops the old one. The
 * caller owns visibility through show and must pass false after onDismiss for the dialog to go
 * away.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.belvetec.ang.ui.compose.colorFabActive
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.R
import com.belvetec.ang.handler.BunkerSpeedtestManager
import com.belvetec.ang.handler.SpeedtestProgress
import com.belvetec.ang.handler.SpeedtestStage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Speedtest dialog showing the server name, the current speed, ping,
 * a progress bar and start/stop buttons.
 */
@Composable
fun BunkerSpeedtestDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    serverName: String? = null,
    proxyPort: Int = 0,
) {
    // Returning before any remember call means a hidden dialog keeps no state. When show later
    // turns true, progress starts again from IDLE and the auto-start effect runs anew.
    if (!show) return

    // Compose cancels this scope when the dialog leaves composition, which also stops a running
    // test if show turns false while it is in progress.
    val scope = rememberCoroutineScope()
    // This is the only source the UI reads. It starts at IDLE and is replaced wholesale by every
    // emitted progress value or by the Stop button.
    var progressState by remember { mutableStateOf(SpeedtestProgress(stage = SpeedtestStage.IDLE)) }
    // Holds the current run so that Start, Stop and dismiss can cancel it. It is null until the
    // first start.
    var testJob by remember { mutableStateOf<Job?>(null) }

    // This is a local function, so every call sees the current scope, proxyPort and state
    // delegates of this composition.
    fun startTest() {
        // Cancelling first keeps a previous collection from racing the new one and overwriting
        // progressState with stale values.
        testJob?.cancel()
        testJob = scope.launch {
            // Each emission replaces the whole state. The flow ends on its own when the manager
            // finishes, or ends early when the job is cancelled.
            BunkerSpeedtestManager.runSpeedtest(proxyPort = proxyPort).collect { progress ->
                progressState = progress
            }
        }
    }

    // Auto-start test when dialog opens
    LaunchedEffect(Unit) { startTest() }

    // Smooths the bar between updates. A progressPercent of 45 becomes a target of 0.45, and the
    // bar glides there instead of jumping.
    val animatedProgress by animateFloatAsState(
        targetValue = progressState.progressPercent / 100f,
        label = "speedtest_progress",
    )

    // A back press or an outside tap also cancels the run before notifying the caller, the same as
    // the Close button.
    Dialog(onDismissRequest = { testJob?.cancel(); onDismiss() }) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title row
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_flash_on_24dp),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colorFabActive,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.bunker_speedtest_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        // The pale title is for the dark surface; on a light one it takes the accent.
                        color = if (LocalDarkTheme.current) Color(0xFFE9D5FF) else colorFabActive,
                        letterSpacing = 1.sp,
                    )
                }

                // Below, a serverName that is null or blank falls back to the default server
                // label, and a long name is cut to one line with an ellipsis.
                Spacer(Modifier.height(4.dp))

                // Server name
                Text(
                    text = serverName?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.bunker_speedtest_default_server),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF94A3B8),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(20.dp))

                // Speed display
                val displaySpeed = when (progressState.stage) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    // For example, 12.34 is shown as "12.3". COMPLETED shows the overall figure,
                    // while a download in progress shows the live one.
                    SpeedtestStage.COMPLETED -> "%.1f".format(Locale.US, progressState.overallDownloadSpeed)
                    SpeedtestStage.TESTING_DOWNLOAD -> "%.1f".format(Locale.US, progressState.downloadSpeed)
                    // Any stage other than these three, meaning IDLE or TESTING_PING, shows "0.0".
                    SpeedtestStage.FAILED -> "—"
                    else -> "0.0"
                }

                // The same color tints the circle's border, the big number and the progress bar,
                // so all three change together when the stage changes.
                val speedColor = when (progressState.stage) {
                    SpeedtestStage.COMPLETED -> Color(0xFF10B981)
                    SpeedtestStage.TESTING_DOWNLOAD -> Color(0xFF38BDF8)
                    SpeedtestStage.FAILED -> Color(0xFFEF4444)
                    else -> Color(0xFFA78BFA)
                }

                // Big circular speed indicator
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .clip(RoundedCornerShape(75.dp))
                        .background(Color(0xFF1C1333))
                        .border(2.dp, speedColor.copy(alpha = 0.4f), RoundedCornerShape(75.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 150 dp box with a 75 dp corner radius is a full circle, and this column
                    // is centered inside it.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = displaySpeed,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Black,
                            color = speedColor,
                        )
                        Text(
                            text = stringResource(R.string.bunker_speedtest_mbps),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFFCBD5E1),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The ping line is hidden while ping is zero or negative.
                        if (progressState.ping > 0) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = stringResource(R.string.bunker_speedtest_ping, progressState.ping),
                                style = MaterialTheme.typography.labelSmall,
                                color = colorFabActive,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }

                // The bar reads the animated value through a lambda, so each animation frame
                // updates only the indicator.
                Spacer(Modifier.height(18.dp))

                // Progress bar
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = speedColor,
                    trackColor = Color(0xFF261846),
                )

                Spacer(Modifier.height(8.dp))

                // Status text
                val defaultError = stringResource(R.string.bunker_speedtest_default_error)
                // This when has no else branch, so it compiles only while its five branches cover
                // every SpeedtestStage. Adding a stage forces a new branch here.
                val statusText = when (progressState.stage) {
                    SpeedtestStage.TESTING_PING -> stringResource(R.string.bunker_speedtest_stage_ping)
                    // Bytes are converted to MiB by dividing by 1,048,576. For example, 5,242,880
                    // downloaded out of 20,971,520 gives 5.0 and 20.0, passed with the percent to
                    // the format string.
                    SpeedtestStage.TESTING_DOWNLOAD -> stringResource(
                        R.string.bunker_speedtest_stage_download,
                        progressState.bytesDownloaded / (1024.0 * 1024.0),
                        progressState.totalBytes / (1024.0 * 1024.0),
                        progressState.progressPercent,
                    )
                    SpeedtestStage.COMPLETED -> stringResource(R.string.bunker_speedtest_stage_completed)
                    // Falls back to the localized default error when the manager gave no message.
                    // That string is resolved ahead of the when so it is ready for the elvis.
                    SpeedtestStage.FAILED -> stringResource(
                        R.string.bunker_speedtest_stage_failed,
                        progressState.errorMessage ?: defaultError,
                    )
                    SpeedtestStage.IDLE -> stringResource(R.string.bunker_speedtest_stage_idle)
                }

                Text(
                    text = statusText,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (progressState.stage == SpeedtestStage.FAILED) Color(0xFFF87171) else Color(0xFF94A3B8),
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(20.dp))

                // Buttons
                Row(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Start / stop button
                    if (progressState.stage == SpeedtestStage.TESTING_DOWNLOAD || progressState.stage == SpeedtestStage.TESTING_PING) {
                        // Stop appears only while a ping or download stage is running. It cancels
                        // the job and resets the state to IDLE, which brings back "0.0", the idle
                        // status line and the Start button.
                        OutlinedButton(
                            onClick = {
                                testJob?.cancel()
                                progressState = SpeedtestProgress(stage = SpeedtestStage.IDLE)
                            },
                            enabled = true,
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(stringResource(R.string.bunker_speedtest_stop))
                        }
                    } else {
                        // Shown for IDLE, COMPLETED and FAILED, so the same button both starts the
                        // first run and reruns after a result or an error. startTest cancels any
                        // job still held.
                        Button(
                            onClick = { startTest() },
                            enabled = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                            ),
                        ) {
                            Text(stringResource(R.string.bunker_speedtest_start))
                        }
                    }

                    // Close button
                    TextButton(
                        onClick = { testJob?.cancel(); onDismiss() },
                        enabled = true,
                    ) {
                        // Close cancels the run and then defers to the caller, the same path as
                        // the dialog's own dismiss request.
                        Text(stringResource(R.string.close))
                    }
                }
            }
        }
    }
}
