/*
 * Shows up to four confirmation dialogs for the main screen's server removals. Each is driven by
 * its own flag or, for a single server, by a non-null target. All four go through one private
 * ConfirmDialog, so they share the same Remove and Cancel buttons. The flags are checked
 * independently, so more than one set at once composes more than one dialog. The dialogs hold no
 * state of their own and stay on screen until the caller clears the flag or target.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * The main screen's confirm dialogs. Each shows while its flag or target is set; the confirm
 * callbacks send the removal, the dismiss callbacks only clear the state.
 */
@Composable
fun MainDialogs(
    showRemoveAllDialog: Boolean,
    onDismissRemoveAll: () -> Unit,
    onConfirmRemoveAll: () -> Unit,
    showRemoveDuplicateDialog: Boolean,
    onDismissRemoveDuplicate: () -> Unit,
    onConfirmRemoveDuplicate: () -> Unit,
    showRemoveInvalidDialog: Boolean,
    onDismissRemoveInvalid: () -> Unit,
    onConfirmRemoveInvalid: () -> Unit,
    deleteTarget: ServerDeleteTarget?,
    onDismissDeleteServer: () -> Unit,
    onConfirmDeleteServer: (String) -> Unit
) {
    if (showRemoveAllDialog) {
        ConfirmDialog(
            title = stringResource(R.string.mainui_menu_delete_all),
            text = stringResource(R.string.mainui_confirm_remove_all),
            onDismiss = onDismissRemoveAll,
            onConfirm = onConfirmRemoveAll
        )
    }
    if (showRemoveDuplicateDialog) {
        ConfirmDialog(
            title = stringResource(R.string.mainui_menu_delete_duplicate),
            text = stringResource(R.string.mainui_confirm_remove_duplicate),
            onDismiss = onDismissRemoveDuplicate,
            onConfirm = onConfirmRemoveDuplicate
        )
    }
    if (showRemoveInvalidDialog) {
        ConfirmDialog(
            title = stringResource(R.string.mainui_menu_delete_invalid),
            text = stringResource(R.string.mainui_confirm_remove_invalid),
            onDismiss = onDismissRemoveInvalid,
            onConfirm = onConfirmRemoveInvalid
        )
    }
    // The server's name fills the message text, and its guid, taken from the same target, is what
    // the confirm callback passes on.
    if (deleteTarget != null) {
        ConfirmDialog(
            title = stringResource(R.string.mainui_remove_server_title),
            text = stringResource(R.string.mainui_confirm_remove_server, deleteTarget.name),
            onDismiss = onDismissDeleteServer,
            onConfirm = { onConfirmDeleteServer(deleteTarget.guid) }
        )
    }
}

/**
 * Back presses, taps outside and the Cancel button all call onDismiss. The Remove button calls
 * only onConfirm, so the dialog stays composed until the caller's state changes.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.mainui_remove)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel_text)) }
        }
    )
}
