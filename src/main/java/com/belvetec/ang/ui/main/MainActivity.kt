/*
 * Shows the main Compose screen and handles the work that needs an activity: starting other
 * screens, asking for VPN consent, picking an image from another app, and opening dialogs. Screen
 * events arrive in onMainAction and onNavigate. Each event is handled here, passed to the view
 * model, or sets one of the state fields that the setContent block reads to show a dialog.
 * Starting the service goes through toggleService, which may wait on vpnPermissionLauncher before
 * calling startSelectedServer. A picked wallpaper is copied into app storage on the IO dispatcher,
 * then handed to ThemeManager, and only after that are older prefixed copies deleted.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.InAppUpdateDialog
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.perappproxy.PerAppProxyActivity
import com.belvetec.ang.ui.settings.SettingsActivity
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dialog stays open after an import or a reset; only the cancel button or a dismiss request
 * calls onDismiss.
 */
@Composable
private fun CustomThemeDialog(
    onDismiss: () -> Unit,
    onPickWallpaper: () -> Unit,
    onResetWallpaper: () -> Unit
) {
    // collectAsState recomposes the dialog when ThemeManager's path changes, so the text and the
    // reset button update while the dialog is still showing.
    val wallpaperPath by ThemeManager.customWallpaper.collectAsState()
    // A null path and a whitespace-only path both count as having no wallpaper.
    val hasWallpaper = !wallpaperPath.isNullOrBlank()

    // confirmButton is left empty, so cancel is the only footer button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel_text)) }
        },
        title = {
            Text(
                text = stringResource(R.string.bunker_custom_theme_dialog_title),
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (hasWallpaper)
                        stringResource(R.string.bunker_custom_theme_has_wallpaper)
                    else
                        stringResource(R.string.bunker_custom_theme_no_wallpaper),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                FilledTonalButton(
                    onClick = onPickWallpaper,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bunker_import_wallpaper))
                }
                // The reset option is only offered once a wallpaper has been set
                if (hasWallpaper) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onResetWallpaper,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.bunker_reset_wallpaper))
                    }
                }
            }
        }
    )
}

/**
 * Hosts MainScreen. Actions that need the activity (VPN permission, the edit dialog) are handled
 * here; every other action goes to the view model.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels scopes the view model to the activity, so it survives configuration changes,
     * while the dialog fields below do not.
     */
    private val viewModel by viewModels<MainViewModel>()

    // Dialogs opened from here. They are plain state, so a recreation closes them.
    private var editTarget by mutableStateOf<MainAction.EditServer?>(null)
    private var destinationDialog by mutableStateOf<MainDestination?>(null)
    private var showCustomThemeDialog by mutableStateOf(false)
    /**
     * The update dialog destructures the Triple in this order; the release notes may be null.
     */
    private var availableUpdate by mutableStateOf<Triple<String, String, String?>?>(null) // version, url, notes

    /**
     * Only RESULT_OK counts as consent; a cancel or back press falls to the error toast.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startSelectedServer()
        } else {
            toastError(R.string.mainui_vpn_permission_denied)
        }
    }

    /**
     * GetContent returns null when the user leaves the picker without choosing, and that case is
     * ignored.
     */
    private val wallpaperPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importWallpaper(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                // The dialogs are drawn after MainScreen inside the same AppTheme. Each one shows
                // only while its state field is set, and clearing the field removes it.
                MainScreen(
                    mainViewModel = viewModel,
                    onAction = ::onMainAction,
                    onNavigate = ::onNavigate
                )

                editTarget?.let { target ->
                    EditServerDialog(
                        profile = target.profile,
                        onDismiss = { editTarget = null },
                        onSave = { profile ->
                            editTarget = null
                            viewModel.onAction(MainAction.SaveServer(target.guid, profile))
                        }
                    )
                }

                destinationDialog?.let { destination ->
                    MainDestinationDialog(
                        destination = destination,
                        viewModel = viewModel,
                        onDismiss = { destinationDialog = null }
                    )
                }

                if (showCustomThemeDialog) {
                    CustomThemeDialog(
                        onDismiss = { showCustomThemeDialog = false },
                        onPickWallpaper = { wallpaperPicker.launch("image/*") },
                        onResetWallpaper = ::resetWallpaper
                    )
                }

                // These fields are filled by the CheckUpdate branch of onNavigate, and clearing
                // availableUpdate hides the dialog.
                availableUpdate?.let { (version, downloadUrl, releaseNotes) ->
                    InAppUpdateDialog(
                        version = version,
                        releaseNotes = releaseNotes,
                        downloadUrl = downloadUrl,
                        onDismiss = { availableUpdate = null }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings changed on the settings screen (e.g. confirm remove) reach the main screen.
        SettingsChangeManager.makeSetupGroupTab()
    }

    /**
     * EditServer never reaches the view model directly; only the SaveServer sent later from the
     * edit dialog does.
     */
    private fun onMainAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> toggleService()
            is MainAction.EditServer -> editTarget = action
            else -> viewModel.onAction(action)
        }
    }

    private fun onNavigate(destination: MainDestination) {
        when (destination) {
            // Six destinations share MainDestinationDialog through destinationDialog, while
            // Settings and PerAppProxy open separate activities.
            MainDestination.CustomTheme -> showCustomThemeDialog = true
            MainDestination.Settings -> startActivity(Intent(this, SettingsActivity::class.java))
            MainDestination.PerAppProxy -> startActivity(Intent(this, PerAppProxyActivity::class.java))
            // The same channel link the drawer header opens
            MainDestination.Promotion -> Utils.openUri(this, "https://t.me/example_channel")
            // When the check reports an update, its callback fills availableUpdate, which shows
            // InAppUpdateDialog.
            MainDestination.CheckUpdate -> checkForUpdateFromDrawer(this) { version, downloadUrl, releaseNotes ->
                availableUpdate = Triple(version, downloadUrl, releaseNotes)
            }
            MainDestination.Subscriptions,
            MainDestination.Routing,
            MainDestination.UserAssets,
            MainDestination.BackupRestore,
            MainDestination.Logcat,
            MainDestination.About -> destinationDialog = destination
        }
    }

    /**
     * Stops a running service. Otherwise, in VPN mode the system's VPN permission is asked first
     * (VpnService.prepare returns null once it is granted), then the selected server starts.
     */
    private fun toggleService() {
        // If the service is running, the method stops it and returns, so a single tap never both
        // stops and starts it.
        if (CoreServiceManager.isRunning()) {
            LauncherManager.stopService(this)
            return
        }
        // When the mode setting is unset it defaults to "VPN", so the consent check runs unless
        // another mode is stored.
        if (MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN") {
            val permissionIntent = VpnService.prepare(this)
            // A non-null intent means consent is still missing; startup then waits for the
            // vpnPermissionLauncher callback.
            if (permissionIntent != null) {
                vpnPermissionLauncher.launch(permissionIntent)
                return
            }
        }
        startSelectedServer()
    }

    private fun startSelectedServer() {
        // A false result from startService is reported to the user as having no selected server.
        if (!LauncherManager.startService(this)) {
            toastError(R.string.mainvm_no_selected_server)
        }
    }

    /**
     * Copies the picked image into filesDir under a new name, so WallpaperBackground (keyed on the
     * path) decodes the new picture, then removes the earlier copies.
     */
    private fun importWallpaper(uri: Uri) {
        lifecycleScope.launch {
            val path = withContext(Dispatchers.IO) {
                try {
                    // The current time in milliseconds is appended to the prefix, giving each
                    // import a new file name.
                    val file = File(filesDir, "$WALLPAPER_PREFIX${System.currentTimeMillis()}")
                    // openInputStream can return null, which leaves copied null; otherwise copyTo
                    // returns the number of bytes written.
                    val copied = contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                    // Both a null copy and a zero-byte copy yield null, so either case is reported
                    // as a failure.
                    if (copied != null && copied > 0) file.absolutePath else null
                } catch (e: Exception) {
                    LogUtil.e("com.bunker.vpn", "Failed to copy wallpaper", e)
                    null
                }
            }
            // On failure the stored wallpaper and its existing copies are left unchanged.
            if (path == null) {
                toastError(R.string.toast_failure)
                return@launch
            }
            // The new path is stored before cleanup, so the old file is deleted only once
            // ThemeManager no longer points to it.
            ThemeManager.setCustomWallpaper(path)
            deleteWallpaperCopies(keepPath = path)
        }
    }

    private fun resetWallpaper() {
        // Clearing the setting before deleting the files means nothing is left pointing at a
        // removed file.
        ThemeManager.setCustomWallpaper(null)
        deleteWallpaperCopies(keepPath = null)
    }

    private fun deleteWallpaperCopies(keepPath: String?) {
        // listFiles returns null if filesDir cannot be listed, and then nothing is deleted; the
        // results of delete are ignored. A null keepPath matches no file, so every prefixed copy
        // is removed.
        filesDir.listFiles()
            ?.filter { it.name.startsWith(WALLPAPER_PREFIX) && it.absolutePath != keepPath }
            ?.forEach { it.delete() }
    }

    private companion object {
        /**
         * importWallpaper uses this prefix to build file names and deleteWallpaperCopies uses it
         * to find them, so changing it would leave files with the old prefix behind.
         */
        const val WALLPAPER_PREFIX = "custom_wallpaper_"
    }
}
