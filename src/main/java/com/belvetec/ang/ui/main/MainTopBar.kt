/*
 * Draws the main screen's app bar: a drawer button, either the app title or a search field, the
 * search or close, import and overflow buttons, and a progress line beneath while loading. It
 * keeps only the overflow menu's open flag itself. The search text, search visibility and loading
 * flag come from the caller, and every button reports back through a callback instead of acting on
 * its own. Overflow entries come straight from MainMoreMenuAction, and the clipboard import is
 * sent as a MainAction.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.LocalHasWallpaper

/**
 * The main screen's top bar. While the search is open the title is replaced by the search field;
 * the loading line shows under the bar while the view model loads.
 */
@Composable
fun MainTopBar(
    isLoading: Boolean,
    isSearchVisible: Boolean,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onShowSearch: (Boolean) -> Unit,
    onMenuClick: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMoreMenuAction: (MainMoreMenuAction) -> Unit
) {
    // Held with remember, so the overflow menu's open state lasts across recompositions of this
    // bar but is lost when the bar leaves the composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // With a wallpaper behind the screen the bar is see-through; otherwise it uses the theme's
    // surface colour.
    val containerColor = if (LocalHasWallpaper.current) Color.Transparent else MaterialTheme.colorScheme.surface

    Column(modifier = Modifier.fillMaxWidth()) {
        TopAppBar(
            navigationIcon = {
                IconButton(onClick = onMenuClick) {
                    Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.mainui_open_drawer))
                }
            },
            title = {
                if (isSearchVisible) {
                    // The field shows whatever searchQuery the caller passes, and typing only
                    // calls onSearchQueryChanged, so the text changes only once the caller feeds
                    // the new value back.
                    TextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChanged,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.mainui_search_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent
                        )
                    )
                } else {
                    Text(stringResource(R.string.app_name))
                }
            },
            actions = {
                if (isSearchVisible) {
                    // Closing the search is left entirely to the caller, including whether the
                    // query is cleared.
                    IconButton(onClick = onCloseSearch) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                    }
                } else {
                    // Opening the search always passes true to onShowSearch.
                    IconButton(onClick = { onShowSearch(true) }) {
                        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.acc_search))
                    }
                }
                IconButton(onClick = { onAction(MainAction.ImportClipboard) }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.mainui_import_clipboard))
                }
                Box {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.acc_more))
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        // Every enum entry becomes an item in declaration order. Clicking one
                        // closes the menu first and then hands the entry to onMoreMenuAction.
                        MainMoreMenuAction.entries.forEach { entry ->
                            DropdownMenuItem(
                                text = { Text(stringResource(entry.labelRes)) },
                                onClick = {
                                    menuExpanded = false
                                    onMoreMenuAction(entry)
                                }
                            )
                        }
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = containerColor)
        )
        // Drawn inside the column after the app bar, so the line sits under the bar and appears
        // only while isLoading is true.
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
