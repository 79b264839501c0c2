/*
 * Shows a dialog that downloads an update APK and hands it to the system package installer.
 * InAppUpdateDialog keeps a small state machine (IDLE, DOWNLOADING, READY, ERROR) plus a progress
 * fraction. startDownload moves it to DOWNLOADING, runs HttpUtil.downloadToFile on the IO
 * dispatcher and ends in READY or ERROR depending on its Boolean result. Reaching READY triggers
 * installUpdateApk through an effect, and the READY button can trigger it again. installUpdateApk
 * wraps the file in a FileProvider content URI and reports any failure with a log entry and a
 * toast.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider

import com.belvetec.ang.R
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.ui.compose.colorFabActive
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Label for the IDLE/READY button; the black bold text is drawn over the colorFabActive container
 * set on that button.
 */
private val updateNowButtonLambda: @Composable () -> Unit = {
                                                Text(
                                                    text = stringResource(R.string.bunker_update_dialog_btn_now),
                                                    modifier = Modifier.padding(vertical = 12.dp),
                                                    color = Color.Black,
                                                    fontWeight = FontWeight.Bold,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.labelLarge
                                                )
                                            }

/**
 * Label for the cancel TextButton, which is shown in every state.
 */
private val cancelButtonLambda: @Composable () -> Unit = {
                                            Text(
                                                text = stringResource(R.string.action_cancel),
                                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelMedium
                                            )
                                        }

/**
 * Label for the retry button in the ERROR state.
 */
private val repeatLabelLambda: @Composable () -> Unit = {
                            Text(
                                text = "Повторить",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = Color.Black,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }

/**
 * Label for the outlined button in the ERROR state that opens downloadUrl outside the app.
 */
private val openInBrowserLabelLambda: @Composable () -> Unit = {
                                Text(
                                    text = "В браузере",
                                    modifier = Modifier.padding(vertical = 10.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }

/**
 * In-app update dialog: "update now" downloads the APK into cacheDir/updates/ with progress; once
 * READY the package installer opens (again on each press); ERROR offers a retry and the download
 * link in the browser; cancel closes the dialog.
 */
@Composable
fun InAppUpdateDialog(
    version: String,
    releaseNotes: String?,
    downloadUrl: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are remembered, so they survive recomposition but start over at IDLE and 0
    // whenever the dialog leaves composition and is shown again.
    var state by remember { mutableStateOf(UpdateDownloadState.IDLE) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Fixed path cacheDir/updates/update.apk; installUpdateApk later shares this same File, so the
    // download target and the installer URI always refer to one path.
    val apkFile = remember { File(File(context.cacheDir, "updates"), "update.apk") }

    // Local helper shared by the first download and the ERROR retry. Setting DOWNLOADING first
    // swaps the button for the progress bar before any network work starts, so the button cannot
    // be pressed again during that download. Progress is reset so a retry does not start from the
    // last fraction.
    fun startDownload() {
        state = UpdateDownloadState.DOWNLOADING
        progress = 0f
        // Launched in the composition's scope, which Compose cancels when the dialog leaves
        // composition.
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // The callback reports bytes done and the total. Example: done=512, total=2048
                // gives 0.25, shown as 25%. When total is 0 or negative, meaning the length is
                // unknown, progress stays at 0; the clamp holds it at 1.0 if done ever exceeds
                // total.
                HttpUtil.downloadToFile(downloadUrl, apkFile, SettingsManager.httpPort) { done, total ->
                    if (total > 0) progress = (done.toFloat() / total).coerceIn(0f, 1f)
                }
            }
            // Back on the launching context, the Boolean result alone decides between READY and
            // ERROR.
            state = if (ok) UpdateDownloadState.READY else UpdateDownloadState.ERROR
        }
    }

    // The installer opens by itself once the download is complete.
    LaunchedEffect(state) {
        // The effect is keyed on state, so it restarts only when state changes; the installer
        // therefore opens once per entry into READY, not on every recomposition.
        if (state == UpdateDownloadState.READY) installUpdateApk(context, apkFile)
    }

    // Dismissing by back press or an outside tap goes to onDismiss, the same callback that the
    // cancel button uses.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = stringResource(R.string.header_update_title, version),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // Null, empty or whitespace-only notes hide this block; long notes scroll inside a
                // 220dp height cap.
                if (!releaseNotes.isNullOrBlank()) {
                    Text(
                        text = releaseNotes,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())
                    )
                }
                when (state) {
                    // IDLE and READY share one button. READY adds a status line, and its click
                    // re-opens the installer instead of downloading again.
                    UpdateDownloadState.IDLE, UpdateDownloadState.READY -> {
                        if (state == UpdateDownloadState.READY) Text(stringResource(R.string.header_update_ready), color = Color(0xFF10B981))
                        Button(
                            onClick = { if (state == UpdateDownloadState.READY) installUpdateApk(context, apkFile) else startDownload() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = colorFabActive)
                        ) { updateNowButtonLambda() }
                    }
                    UpdateDownloadState.DOWNLOADING -> {
                        // The lambda form reads progress when the bar is drawn, so the bar follows
                        // each callback update.
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                        // The fraction is truncated to a whole percent, so 0.999 shows as 99.
                        Text(stringResource(R.string.header_update_downloading, (progress * 100).toInt()), style = MaterialTheme.typography.bodySmall)
                    }
                    UpdateDownloadState.ERROR -> {
                        Text(stringResource(R.string.header_update_error), color = Color(0xFFEF4444))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Retry reruns startDownload with the same URL and file path.
                            Button(
                                onClick = { startDownload() },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = colorFabActive)
                            ) { repeatLabelLambda() }
                            // Fallback that hands downloadUrl to Utils.openUri and leaves the
                            // state at ERROR.
                            OutlinedButton(
                                onClick = { Utils.openUri(context, downloadUrl) },
                                modifier = Modifier.weight(1f)
                            ) { openInBrowserLabelLambda() }
                        }
                    }
                }
                // Only calls onDismiss; it does not change state itself.
                TextButton(onClick = onDismiss) { cancelButtonLambda() }
            }
        }
    }
}

/**
 * Opens the package installer for the downloaded APK through the app's FileProvider.
 */
internal fun installUpdateApk(context: Context, apkFile: File) {
    try {
        // getUriForFile throws when the file lies outside the paths configured for this authority,
        // and the catch below turns that into a toast. The authority string must match the
        // provider's declaration.
        val uri = FileProvider.getUriForFile(context, "com.bunker.vpn.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // context need not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Any exception, including a missing handler activity, ends here and is logged and shown
        // as a toast. The state stays READY, so the button can try again.
        LogUtil.e("com.bunker.vpn", "Failed to start the package installer", e)
        context.toastError(R.string.header_update_install_failed)
    }
}
