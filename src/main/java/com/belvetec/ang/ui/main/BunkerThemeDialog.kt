/*
 * Lets the user pick a colour palette and toggle stealth mode from a dialog with no separate save
 * step. Both settings are read from ThemeManager as Compose state, and every tap is written
 * straight back through ThemeManager's setters. The selection border, radio buttons and switch
 * then redraw from the manager's new value rather than from local state.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.BunkerThemePalette
import com.belvetec.ang.ui.compose.ThemeManager

/**
 * Theme picker opened from the filter dialog: one row per palette and the stealth mode switch.
 * Every choice is stored and applied at once through ThemeManager.
 */
@Composable
fun BunkerThemeDialog(onDismiss: () -> Unit) {
    // collectAsState on these StateFlows recomposes the dialog whenever ThemeManager publishes a
    // new palette or stealth flag, including changes made by the taps below.
    val selectedPalette by ThemeManager.themePalette.collectAsState()
    val isStealth by ThemeManager.isStealthMode.collectAsState()

    // Its only button closes the dialog. Each tap is applied when it is made, so there is nothing
    // to confirm or revert.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.header_tile_theme), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                // One row per enum constant, in declaration order, so a new palette appears here
                // with no further changes.
                for (palette in BunkerThemePalette.entries) {
                    val selected = palette == selectedPalette
                    // Only the selected row gets a border, drawn in that palette's own primary
                    // colour.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        border = if (selected) BorderStroke(1.dp, palette.primaryColor) else null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { ThemeManager.setThemePalette(palette) }
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.size(14.dp).background(palette.primaryColor, CircleShape))
                            Spacer(Modifier.width(10.dp))
                            Text(stringResource(palette.titleRes), modifier = Modifier.weight(1f))
                            // The radio button and the surrounding row both call setThemePalette
                            // with the same palette. Tapping the current palette calls it again.
                            RadioButton(selected = selected, onClick = { ThemeManager.setThemePalette(palette) })
                        }
                    }
                }
                // The row and the Switch reach the same result by separate paths: the row negates
                // the collected flag, and the switch passes the value it computed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { ThemeManager.setStealthMode(!isStealth) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.header_theme_stealth), modifier = Modifier.weight(1f))
                    Switch(checked = isStealth, onCheckedChange = { ThemeManager.setStealthMode(it) })
                }
            }
        }
    )
}
