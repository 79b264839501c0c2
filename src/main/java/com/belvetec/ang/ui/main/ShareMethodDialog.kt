/*
 * Shows a dialog of share options for one server and turns each tapped option into a callback to
 * the caller. Sharing and editing go out as MainAction values through onAction. Removal goes
 * through onServerRemove with the guid and remarks, the same pair ServerRowActions.remove takes.
 * The dialog keeps no state; the caller decides when it is shown and hides it through onDismiss.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Share choices for one server. From a row's ⋮ button (isCustom) it also offers edit and remove.
 * Every choice closes the dialog.
 */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    isCustom: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onServerRemove: (String, String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = profile.remarks,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        },
        text = {
            Column {
                ShareMethodItem(stringResource(R.string.mainui_share_qr_code)) {
                    // Each item calls onDismiss before its action, so the dialog is asked to close
                    // before whatever the action starts.
                    onDismiss()
                    onAction(MainAction.ShareQRCode(guid))
                }
                ShareMethodItem(stringResource(R.string.mainui_share_clipboard)) {
                    onDismiss()
                    onAction(MainAction.ShareClipboard(guid))
                }
                // When isCustom is false, the dialog lists only the two share items.
                if (isCustom) {
                    ShareMethodItem(stringResource(R.string.mainui_edit_server)) {
                        onDismiss()
                        onAction(MainAction.EditServer(guid, profile))
                    }
                    ShareMethodItem(stringResource(R.string.mainui_remove)) {
                        onDismiss()
                        // The name passed on is the same remarks text shown in the title, so a
                        // confirmation names the server as this dialog did.
                        onServerRemove(guid, profile.remarks)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel_text)) }
        }
    )
}

/**
 * Because clickable comes before padding in the modifier chain, the tap area covers the full row
 * width and the vertical padding.
 */
@Composable
private fun ShareMethodItem(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    )
}
