/*
 * Stores which apps go through the VPN, and shows a Compose screen to edit that choice. The chosen
 * package names live in one comma-joined settings string, read by loadPerAppProxySet and written
 * by savePerAppProxySet. The screen keeps a copy of that set in state and writes it back on every
 * change, while the on/off and bypass switches are separate boolean settings. Installed apps load
 * off the main thread into a nullable list, a search query narrows them, and the menu actions and
 * checkboxes act only on the narrowed list. Picking a tab applies a fixed preset, which replaces
 * the selection and sets both switches in one step.
 */
package com.belvetec.ang.ui.perappproxy

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.AppTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings keys the VPN service reads to build its allowed / disallowed application list. */
const val PREF_PER_APP_PROXY = "pref_per_app_proxy"
/**
 * A boolean that decides what the checked apps mean. When it is true they are kept out of the VPN,
 * and when it is false only they are routed through it.
 */
const val PREF_BYPASS_APPS = "pref_bypass_apps"
/**
 * Holds the package names joined by commas, sorted by savePerAppProxySet.
 */
const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"

/**
 * The presets of the three tabs, in tab order. A preset marks the installed apps of its list; the
 * white-RF preset lets those apps bypass the VPN, the others send only those apps through it.
 */
enum class PerAppProxyPreset(val packages: List<String>, val bypass: Boolean) {
    SocialAndAi(
        listOf(
            "org.telegram.messenger",
            "com.whatsapp",
            "com.instagram.android",
            "com.facebook.katana",
            "com.twitter.android",
            "com.zhiliaoapp.musically",
            "com.google.android.youtube",
            "com.openai.chatgpt",
            "com.anthropic.claude",
            "com.google.android.apps.bard",
            "ai.perplexity.app.android",
        ),
        bypass = false,
    ),
    WhiteRf(
        listOf(
            "ru.sberbankmobile",
            "com.idamob.tinkoff.android",
            "ru.vtb24.mobilebanking.android",
            "ru.rostel",
            "ru.yandex.searchplugin",
            "ru.yandex.taxi",
            "com.vkontakte.android",
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "com.avito.android",
            "ru.mail.mailapp",
        ),
        bypass = true,
    ),
    /**
     * Entry order is the tab order, because the screen pairs entries with its tabLabels list by
     * index. Adding or reordering entries must keep that list in step, or the tab row shows the
     * wrong label or indexes past its end.
     */
    Discord(listOf("com.discord"), bypass = false),
}

/**
 * The label is the visible name, used for sorting and search. The info is kept so AppIcon can load
 * the icon later without looking the package up by name again.
 */
data class InstalledApp(val packageName: String, val label: String, val info: ApplicationInfo)

/**
 * Pieces are trimmed, and blank pieces are dropped, so an unset value or stray commas add nothing.
 * For example, " a, b,,c" gives {a, b, c}, and a duplicate name appears only once in the set.
 */
fun loadPerAppProxySet(): Set<String> =
    MmkvManager.decodeSettingsString(PREF_PER_APP_PROXY_SET, "").orEmpty()
        .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

fun savePerAppProxySet(packages: Set<String>) {
    // Sorting makes the stored string depend only on the set's contents: {b, a} and {a, b} are
    // both stored as "a,b". An empty set stores an empty string, which loadPerAppProxySet reads
    // back as an empty set.
    MmkvManager.encodeSettings(PREF_PER_APP_PROXY_SET, packages.sorted().joinToString(","))
}

/** The system's installed apps except this one, by label. */
fun loadInstalledApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    // Flag 0 asks for no extra metadata. The screen calls this on Dispatchers.IO. The sort key is
    // lower-cased so that names differing only in case sort together.
    return pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName }
        .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString(), it) }
        .sortedBy { it.label.lowercase() }
}

/**
 * Marks the installed apps of [preset] (and nothing else) and stores the per-app proxy settings
 * the preset stands for. Returns the stored set.
 */
fun applyPerAppProxyPreset(context: Context, preset: PerAppProxyPreset): Set<String> {
    val pm = context.packageManager
    // Keeps only the preset packages that resolve on this device. getApplicationInfo throws
    // NameNotFoundException for an absent package, which maps to false. If none are installed, the
    // stored set is empty.
    val installed = preset.packages.filter { pkg ->
        try {
            pm.getApplicationInfo(pkg, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }.toSet()
    // Overwrites rather than merges, so apps checked earlier that are not in the preset become
    // unchecked.
    savePerAppProxySet(installed)
    // Both switch settings are written here as well. The screen's tab handler also updates its own
    // switch state to the same values, so the toggles it shows match what was stored.
    MmkvManager.encodeSettings(PREF_BYPASS_APPS, preset.bypass)
    MmkvManager.encodeSettings(PREF_PER_APP_PROXY, true)
    return installed
}

class PerAppProxyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() runs from the top bar's back button. Every change is already stored when it
        // happens, so nothing needs saving on exit.
        setContent { AppTheme { PerAppProxyScreen(onBackClick = { finish() }) } }
    }
}

/** Shows one of the lambdas in ComposableSingletonsPerAppProxyActivityKt at this point. */
@Composable
private fun SingletonContent(lambda: ComposableLambda) {
    lambda.invoke(currentComposer, 0)
}

@Composable
fun PerAppProxyScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    var perAppProxy by MmkvManager.rememberMmkvBool(PREF_PER_APP_PROXY, false)
    var bypassApps by MmkvManager.rememberMmkvBool(PREF_BYPASS_APPS, false)
    // Read once when the screen enters composition. Manual changes go through updateSelected,
    // which keeps this copy and the stored string in step. The tab handler assigns to selected
    // directly because applyPerAppProxyPreset has already saved the set.
    var selected by remember { mutableStateOf(loadPerAppProxySet()) }
    val updateSelected: (Set<String>) -> Unit = {
        selected = it
        savePerAppProxySet(it)
    }
    // null while the package list is still loading
    val apps by produceState<List<InstalledApp>?>(null, context) {
        // produceState restarts when the context changes. The scan runs on the IO dispatcher, and
        // until it finishes apps stays null, which the list shows as a spinner.
        value = withContext(Dispatchers.IO) { loadInstalledApps(context) }
    }
    var searchVisible by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // The menu and dialog flags use remember, so they reset when the screen is recreated, for
    // example on rotation. The search state and the preset index use rememberSaveable and survive
    // that.
    var menuExpanded by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    // -1 = no preset picked on this visit, so no tab shows the indicator
    var presetIndex by rememberSaveable { mutableIntStateOf(-1) }
    // Recomputed only when the loaded list or the query changes. A blank query keeps every app.
    // Otherwise an app matches if its label or package name contains the query, ignoring case: the
    // query "msg" matches the package "com.example.msg".
    val shown = remember(apps, query) {
        apps.orEmpty().filter {
            query.isBlank() || it.label.contains(query, true) || it.packageName.contains(query, true)
        }
    }
    // Rebuilt on every recomposition. The three menu actions use it so that they change only the
    // rows currently visible.
    val shownPackages = shown.map { it.packageName }.toSet()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (searchVisible) {
                        TextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = { Text(stringResource(R.string.dest_search_apps)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text(stringResource(R.string.dest_per_app_proxy))
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        searchVisible = !searchVisible
                        if (!searchVisible) query = ""
                    }) {
                        // The click handler above flips the search field. When it closes the field
                        // it also clears the query, so shown goes back to every app.
                        SingletonContent(ComposableSingletonsPerAppProxyActivityKt.searchIcon)
                    }
                    Box {
                        IconButton(onClick = { menuExpanded = true }) {
                            SingletonContent(ComposableSingletonsPerAppProxyActivityKt.moreIcon)
                        }
                        // Each item acts on the apps the search leaves shown (all apps without a search).
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            // Adds the visible packages to the selection. Checked apps hidden by
                            // the search stay checked.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.dest_select_all)) },
                                onClick = {
                                    menuExpanded = false
                                    updateSelected(selected + shownPackages)
                                },
                            )
                            // Removes only the visible packages. Hidden apps keep their state.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.dest_clear_selection)) },
                                onClick = {
                                    menuExpanded = false
                                    updateSelected(selected - shownPackages)
                                },
                            )
                            // Flips each visible app and leaves hidden ones alone. Example: with
                            // selected {a, x} and visible {a, b}, (selected - shown) is {x} and
                            // (shown - selected) is {b}, so the result is {x, b}.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.dest_invert_selection)) },
                                onClick = {
                                    menuExpanded = false
                                    updateSelected((selected - shownPackages) + (shownPackages - selected))
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The row needs a valid index, so -1 is clamped to 0. The indicator lambda draws
            // nothing while presetIndex is -1, so tab 0 does not look picked.
            TabRow(
                selectedTabIndex = presetIndex.coerceAtLeast(0),
                indicator = { tabPositions ->
                    if (presetIndex >= 0) {
                        TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[presetIndex]))
                    }
                },
            ) {
                // Indexed in step with PerAppProxyPreset.entries. The two lists must have the same
                // size, or tabLabels[index] throws.
                val tabLabels = listOf(
                    ComposableSingletonsPerAppProxyActivityKt.socialAndAiTabLabel,
                    ComposableSingletonsPerAppProxyActivityKt.whiteRfTabLabel,
                    ComposableSingletonsPerAppProxyActivityKt.discordTabLabel,
                )
                // A tap replaces the whole selection with the preset's installed apps and forces
                // per-app proxy on. presetIndex only marks the preset applied last; later manual
                // edits do not clear it.
                PerAppProxyPreset.entries.forEachIndexed { index, preset ->
                    Tab(
                        selected = presetIndex == index,
                        onClick = {
                            presetIndex = index
                            selected = applyPerAppProxyPreset(context, preset)
                            bypassApps = preset.bypass
                            perAppProxy = true
                        },
                    ) {
                        SingletonContent(tabLabels[index])
                    }
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.dest_per_app_proxy_enable)) },
                        trailingContent = {
                            IconButton(onClick = { showInfo = true }) {
                                SingletonContent(ComposableSingletonsPerAppProxyActivityKt.perAppProxyInfoIcon)
                            }
                        },
                        leadingContent = { Switch(checked = perAppProxy, onCheckedChange = { perAppProxy = it }) },
                    )
                }
                item {
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.dest_bypass_mode)) },
                        supportingContent = { Text(stringResource(R.string.dest_bypass_mode_summary)) },
                        leadingContent = { Switch(checked = bypassApps, onCheckedChange = { bypassApps = it }) },
                    )
                }
                // Shown only until the first load completes. An empty result after loading shows
                // just the two switch rows.
                if (apps == null) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // Keyed by package name, so remembered row state, such as the icon, follows the
                // app when filtering moves it to another position.
                items(shown, key = { it.packageName }) { app ->
                    val checked = app.packageName in selected
                    // Shared by the row click and the checkbox, so either tap moves the app in or
                    // out of the saved set.
                    val toggle = {
                        updateSelected(if (checked) selected - app.packageName else selected + app.packageName)
                    }
                    ListItem(
                        modifier = Modifier.clickable(onClick = toggle),
                        headlineContent = { Text(app.label, maxLines = 1) },
                        supportingContent = { Text(app.packageName, maxLines = 1) },
                        leadingContent = { AppIcon(app) },
                        trailingContent = { Checkbox(checked = checked, onCheckedChange = { toggle() }) },
                    )
                }
            }
        }
    }

    // Drawn after the Scaffold, on top of it, while showInfo is true. Both dismissing and the
    // close button reset the flag.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text(stringResource(R.string.close)) } },
            title = { Text(stringResource(R.string.dest_per_app_proxy)) },
            text = { Text(stringResource(R.string.dest_per_app_proxy_info)) },
        )
    }
}

@Composable
private fun AppIcon(app: InstalledApp) {
    val context = LocalContext.current
    // Cached per package name. The drawable is scaled to a 96 by 96 bitmap. Any failure gives
    // null, and a blank 40 dp box then keeps the rows aligned.
    val icon = remember(app.packageName) {
        runCatching {
            context.packageManager.getApplicationIcon(app.info).toBitmap(96, 96).asImageBitmap()
        }.getOrNull()
    }
    if (icon != null) {
        Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(40.dp))
    } else {
        Box(modifier = Modifier.size(40.dp))
    }
}
