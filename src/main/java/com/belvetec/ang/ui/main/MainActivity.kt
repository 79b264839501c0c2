package com.belvetec.ang.ui.main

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.ThemeManager

/**
 * Dialog for choosing or clearing the custom wallpaper. Its actions sit in the body, so the
 * confirm slot is left empty and Cancel is the only footer button.
 */
@Composable
private fun CustomThemeDialog(
    onDismiss: () -> Unit,
    onPickWallpaper: () -> Unit,
    onResetWallpaper: () -> Unit
) {
    // Collecting as state recomposes the dialog whenever the wallpaper changes, so after a pick or
    // reset the message and reset button update while the dialog stays open.
    val wallpaperPath by ThemeManager.customWallpaper.collectAsState()
    // A blank path counts the same as null, meaning no wallpaper.
    val hasWallpaper = !wallpaperPath.isNullOrBlank()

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
                // Picking does not dismiss the dialog here. Closing it is left to the caller.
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
