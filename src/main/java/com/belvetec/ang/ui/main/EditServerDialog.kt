/*
 * Shows an edit dialog for one server profile and hands back a changed copy without storing
 * anything itself. The three fields start from the profile, live in saveable local state and feed
 * the isValid check. That check drives both the port field's error mark and the Save button. Save
 * only calls onSave, so closing the dialog afterwards is left to the caller, while Cancel or an
 * outside tap calls onDismiss.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.isComplexType

/**
 * Edits a server's remarks, address and port. Save hands a copy of the profile with the new
 * values to onSave; it is enabled only for a port from 1 to 65535 and a non-blank address.
 */
@Composable
fun EditServerDialog(
    profile: ProfileItem,
    onDismiss: () -> Unit,
    onSave: (ProfileItem) -> Unit
) {
    // Seeded once from the profile and kept across rotation. A different profile passed in while
    // the dialog is shown does not reset the fields.
    var remarks by rememberSaveable { mutableStateOf(profile.remarks) }
    // A null server or port starts as an empty field.
    var address by rememberSaveable { mutableStateOf(profile.server.orEmpty()) }
    var port by rememberSaveable { mutableStateOf(profile.serverPort.orEmpty()) }
    // Custom configs and policy groups have no single address, so only their remarks are edited.
    val hasAddress = !profile.configType.isComplexType()
    // Complex types are always valid. Otherwise the port is trimmed and parsed: " 443 " passes,
    // while "0", "70000" and "abc" fail, and so does a blank address.
    val isValid = !hasAddress ||
        address.isNotBlank() && port.trim().toIntOrNull()?.let { it in 1..65535 } == true

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.mainui_edit_server)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = remarks,
                    onValueChange = { remarks = it },
                    label = { Text(stringResource(R.string.mainui_server_remarks)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (hasAddress) {
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        label = { Text(stringResource(R.string.mainui_server_address)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // isError follows the whole isValid check, so a blank address also marks the
                    // port field as an error.
                    OutlinedTextField(
                        value = port,
                        onValueChange = { port = it },
                        label = { Text(stringResource(R.string.mainui_server_port)) },
                        singleLine = true,
                        isError = !isValid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        if (hasAddress) {
                            // Saved values are trimmed, but the port stays text rather than the
                            // parsed number: "0443" passes validation and is stored as "0443".
                            profile.copy(remarks = remarks.trim(), server = address.trim(), serverPort = port.trim())
                        } else {
                            // Only the remarks change here; server and serverPort keep the
                            // profile's values.
                            profile.copy(remarks = remarks.trim())
                        }
                    )
                },
                enabled = isValid
            ) {
                Text(stringResource(R.string.mainui_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel_text)) }
        }
    )
}
