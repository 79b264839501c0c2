/*
 * Builds the navigation drawer's content in Compose: a header with a logo or lock badge, a fixed
 * list of primary destinations, and a collapsible group of advanced destinations. Taps on
 * destination rows go out through onNavigate as MainDestination values, and this code never closes
 * the drawer or navigates itself. Stealth mode, taken from the composition local or else from
 * ThemeManager's flow, changes the header's badge, spacing and subtitle. The only local state is
 * whether the advanced group is open, held with remember, so it resets to collapsed whenever the
 * drawer content leaves composition.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.LocalStealthMode
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar
import com.belvetec.ang.util.Utils

/**
 * The list order is the on-screen order of the rows above the divider.
 */
private val mainDrawerItems = listOf(
    MainDestination.CustomTheme,
    MainDestination.PerAppProxy,
    MainDestination.Settings,
    MainDestination.Promotion,
    MainDestination.CheckUpdate,
    MainDestination.About,
)

/**
 * These rows are composed only while the Advanced row is expanded, and they are indented beneath
 * it with smaller icons and text.
 */
private val advancedDrawerItems = listOf(
    MainDestination.Subscriptions,
    MainDestination.Routing,
    MainDestination.UserAssets,
    MainDestination.BackupRestore,
    MainDestination.Logcat,
)

/**
 * drawerState is passed straight to ModalDrawerSheet, and onNavigate receives the tapped
 * destination; the Advanced row toggles local state instead of calling it.
 */
@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit
) {
    // The same state drives both verticalScroll and verticalScrollbar, so the scrollbar follows
    // the real scroll offset of the column.
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // Uses remember rather than rememberSaveable, so the expanded flag does not survive a
    // configuration change and starts false each time.
    var isAdvancedExpanded by remember { mutableStateOf(false) }

    // Stealth mode as the composition provides it
    val isStealthInComposition = LocalStealthMode.current
    // A true composition local short-circuits the check; only when it is false does the code
    // subscribe to ThemeManager's state, so stealth is on if either source reports it.
    val isStealthMode = if (isStealthInComposition) {
        true
    } else {
        // collectAsState recomposes this drawer whenever ThemeManager's value changes, which
        // updates the header immediately.
        ThemeManager.isStealthMode.collectAsState().value
    }

    // Handler for opening Telegram (reusable)
    val openTelegram = remember(context) {
        { Utils.openUri(context, "https://t.me/example_channel") }
    }

    // The sheet takes three quarters of the available width, for example 300 dp on a 400 dp wide
    // screen.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(fraction = 0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // The whole drawer scrolls as one column, so a long expanded advanced list pushes the
        // header up rather than being clipped.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .verticalScrollbar(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
            ) {
                // The top padding shrinks from 28 to 20 dp in stealth mode, where the 56 dp lock
                // badge is much smaller than the 96 dp logo.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 0.dp,
                            top = if (isStealthMode) 20.dp else 28.dp,
                            end = 0.dp,
                            bottom = 16.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Both header branches and the subtitle share the openTelegram handler, so the
                    // badge, logo and subtitle all open the same channel.
                    if (isStealthMode) {
                        // Stealth mode: show lock icon centered
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF1E2638))
                                .clickable(onClick = openTelegram),
                            contentAlignment = Alignment.Center
                        ) {
                            // With contentDescription null, accessibility services treat the icon
                            // as decorative and announce nothing for it.
                            Icon(
                                painter = painterResource(R.drawable.ic_lock_24dp),
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = Color(0xFF38BDF8)
                            )
                        }
                    } else {
                        // The clip comes before clickable, so the touch ripple is bounded by the
                        // circle.
                        Image(
                            painter = painterResource(R.drawable.bunker_logo),
                            contentDescription = null,
                            modifier = Modifier
                                .size(96.dp)
                                .clip(CircleShape)
                                .clickable(onClick = openTelegram)
                        )
                    }

                    // The spacer keeps a fixed 10 dp gap between the badge or logo and the app
                    // name in either mode.
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.app_name),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge
                    )

                    // The 2 dp spacer keeps the subtitle close to the app name.
                    Spacer(modifier = Modifier.height(2.dp))
                    // The subtitle text changes with stealth mode, but it stays clickable in both
                    // modes.
                    Text(
                        text = if (isStealthMode) "Stealth Edition" else "@example_channel",
                        modifier = Modifier.clickable(onClick = openTelegram),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Main Navigation Items
            mainDrawerItems.forEach { item ->
                NavigationDrawerItem(
                    label = { Text(stringResource(id = item.labelRes)) },
                    selected = false,
                    onClick = remember(onNavigate, item) { { onNavigate(item) } },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = {
                        Icon(
                            painter = painterResource(item.iconRes),
                            contentDescription = null
                        )
                    }
                )
            }

            // The divider separates the primary rows from the Advanced toggle.
            AppDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp))

            // Advanced Group
            NavigationDrawerItem(
                label = { Text(text = "Advanced") },
                selected = isAdvancedExpanded,
                onClick = { isAdvancedExpanded = !isAdvancedExpanded },
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                badge = {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_expand_more_24dp),
                        contentDescription = null,
                        modifier = Modifier.graphicsLayer {
                            // The expand arrow is rotated by 180 degrees while the group is open,
                            // so it points the other way and shows that a tap will collapse it.
                            rotationZ = if (isAdvancedExpanded) 180f else 0f
                        }
                    )
                },
                icon = {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_folder_24dp),
                        contentDescription = null
                    )
                }
            )

            // When the group collapses, these rows and their remembered click lambdas leave
            // composition, and they are created again on the next expand.
            if (isAdvancedExpanded) {
                // Each click lambda is keyed on onNavigate and the item, so it stays the same
                // object across recompositions until the callback changes.
                advancedDrawerItems.forEach { item ->
                    NavigationDrawerItem(
                        label = {
                            Text(
                                stringResource(id = item.labelRes),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        },
                        selected = false,
                        onClick = remember(onNavigate, item) { { onNavigate(item) } },
                        modifier = Modifier.padding(start = 16.dp, end = 12.dp, top = 2.dp, bottom = 2.dp),
                        icon = {
                            Icon(
                                painter = painterResource(item.iconRes),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    )
                }
            }
        }
    }
}
