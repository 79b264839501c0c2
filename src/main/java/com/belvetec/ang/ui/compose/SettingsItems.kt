/*
 * Builds the settings screen's row widgets in Jetpack Compose: a collapsible group header, a
 * switch row, a plain menu row, a single-choice list row and a text edit row. The last four draw
 * through the private SettingsRow layout, passing it a click or toggle modifier and, for the
 * switch, a trailing control. None of them keeps the setting's value. The caller passes the
 * current value in and stores whatever arrives through the change callback. The list and edit rows
 * keep only their dialog's open flag, and the edit row also keeps its draft text.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/**
 * Group title of the settings screen; a tap flips [expanded].
 */
@Composable
fun CollapsiblePreferenceGroupHeader(title: String, expanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    // The header keeps no state of its own. A tap anywhere on the full-width row reports the
    // negated flag, so the caller must store it and pass it back before the arrow changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onExpandedChange(!expanded) }
            .padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        Icon(
            imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Title and optional summary; a disabled row is dimmed and ignores taps.
 */
@Composable
private fun SettingsRow(
    title: String,
    summary: String?,
    enabled: Boolean,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // The caller's modifier is applied first, so its click or toggle area spans the padding too.
    // Enabled only changes the alpha here; each caller passes enabled to its own clickable or
    // toggleable to block taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            // A null or empty summary leaves a single title line, and the row still keeps its 56dp
            // minimum height.
            if (!summary.isNullOrEmpty()) {
                Text(summary, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        trailing()
    }
}

/**
 * The whole row is the toggle target and the Switch gets a null callback, so a tap anywhere
 * reports the flipped value once rather than through two handlers. The switch shows the new state
 * only after the caller passes the new value back in.
 */
@Composable
fun SettingsSwitchItem(
    title: String,
    summary: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    SettingsRow(
        title = title,
        summary = summary,
        enabled = enabled,
        modifier = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
    ) {
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Always drawn enabled, so onClick fires on every tap.
 */
@Composable
fun SettingsMenuItem(title: String, summary: String? = null, onClick: () -> Unit) {
    SettingsRow(title = title, summary = summary, enabled = true, modifier = Modifier.clickable(onClick = onClick))
}

/**
 * Shows the entry of [selectedValue] (or the value itself when no entry matches); a tap opens a
 * single-choice dialog that calls [onValueChange] with the picked value and closes.
 */
@Composable
fun SettingsListItem(
    title: String,
    entries: List<String>,
    values: List<String>,
    selectedValue: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // rememberSaveable keeps an open dialog open across configuration changes such as rotation.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // indexOf gives the first match or -1. With values ["a", "b"] and entries ["A", "B"], "b"
    // shows "B". "c" gives -1, getOrNull returns null, and the raw "c" is shown with no radio
    // button selected.
    val selectedIndex = values.indexOf(selectedValue)
    SettingsRow(
        title = title,
        summary = entries.getOrNull(selectedIndex) ?: selectedValue,
        enabled = enabled,
        modifier = Modifier.clickable(enabled = enabled) { showDialog = true }
    )
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(title) },
            text = {
                LazyColumn {
                    // Entries and values are paired by index. An entry past the end of values is
                    // skipped, and extra values never get a row.
                    itemsIndexed(entries) { index, entry ->
                        val value = values.getOrNull(index) ?: return@itemsIndexed
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = index == selectedIndex, role = Role.RadioButton) {
                                    // The dialog is closed before the callback, so it closes even
                                    // if the caller keeps the old value. Picking the entry that is
                                    // already selected still calls onValueChange.
                                    showDialog = false
                                    onValueChange(value)
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button has no click handler of its own, so the selectable
                            // row is the single touch target.
                            RadioButton(selected = index == selectedIndex, onClick = null)
                            Text(entry, modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}

/**
 * Shows [value] (masked when [isPassword]); a tap opens an edit dialog whose OK calls
 * [onValueChange] with the text as typed. [isNumber] brings up the number keyboard.
 */
@Composable
fun SettingsEditItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    isNumber: Boolean = false,
    isPassword: Boolean = false,
) {
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // A non-empty password always shows eight bullets, which hides its length. An empty value
    // gives an empty summary, which SettingsRow omits.
    SettingsRow(
        title = title,
        summary = if (isPassword && value.isNotEmpty()) "•".repeat(8) else value,
        enabled = enabled,
        modifier = Modifier.clickable(enabled = enabled) { showDialog = true }
    )
    if (showDialog) {
        // The draft lives only while the dialog is in composition, so each opening starts again
        // from the current value and Cancel or dismiss simply drops the edits.
        var text by rememberSaveable { mutableStateOf(value) }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = when {
                            // Password takes priority, so a field with both flags gets the
                            // password keyboard. isNumber only picks the keyboard and does not
                            // filter what is typed or pasted.
                            isPassword -> KeyboardType.Password
                            isNumber -> KeyboardType.Number
                            else -> KeyboardType.Text
                        }
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    onValueChange(text)
                }) { Text(stringResource(R.string.composekit_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}
