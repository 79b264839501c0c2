/*
 * Shows the app's settings as one scrolling Compose page of collapsible groups, hosted by an
 * activity that supplies the back, help-link and system-VPN-settings actions as callbacks. Nearly
 * every control is bound to a var delegated to MmkvManager under a pref_ key, so a control's
 * callback applies a change just by assigning it. A few callbacks also pass the change on to
 * ThemeManager, AppLocaleManager or SettingsChangeManager. Flags derived from the mode, HEV tunnel
 * and local proxy settings decide which controls are enabled, and some callbacks also set a second
 * setting to keep a pair consistent. Observatory fields pass through the view model's validators,
 * and the root switches go through its root check before they turn on.
 */
package com.belvetec.ang.ui.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.BunkerThemePalette
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils

/**
 * Hosts [SettingsScreen]. Every setting is written to storage as it changes, so the screen has
 * nothing to save on leaving.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes such as
     * rotation and is handed to the screen each time content is set.
     */
    private val viewModel: SettingsViewModel by viewModels()

    /**
     * Edge-to-edge drawing is enabled before setContent, so the screen lays out under the system
     * bars and handles the gaps itself: the Scaffold gets zero content insets and the column ends
     * with a navigation-bar spacer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppTheme {
                // Actions that need a Context or finish() stay in the activity and reach the
                // screen as lambdas, so SettingsScreen only invokes callbacks and never starts
                // activities itself.
                SettingsScreen(
                    viewModel = viewModel,
                    onBackClick = { finish() },
                    onModeHelpClicked = { Utils.openUri(this, MODE_HELP_URL) },
                    onSystemVpnSettingsClicked = {
                        try {
                            // Starting an activity for an action that no installed app handles
                            // throws, so the launch is wrapped and a failure is logged instead of
                            // closing the settings page.
                            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        } catch (e: Exception) {
                            // A failed launch only writes to the log; the user stays on the
                            // settings page with no message shown.
                            LogUtil.e("com.bunker.vpn", "Failed to open system VPN settings", e)
                        }
                    }
                )
            }
        }
    }

    /**
     * Private to this activity; the constant is read only by the mode help callback passed into
     * the screen.
     */
    private companion object {
        // the project page (the repository the update check reads)
        const val MODE_HELP_URL = "https://github.com/example-dev/BunkerVPN"
    }
}

/**
 * Builds the whole settings page from stored values and the view model's flows. It collects the
 * loading state and the system VPN availability from the view model, keeps each group's expansion
 * in saveable state, and binds every control to a stored setting so that an assignment in a
 * callback is the whole update. Which dependent controls are enabled is worked out again from the
 * derived flags on every recomposition.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit
) {
    // Shared by the scrollbar modifier and verticalScroll below, so the drawn bar follows the same
    // scroll position as the list.
    val scrollState = rememberScrollState()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED; isLoading
    // drives the top bar indicator and the availability flag decides whether the system VPN
    // settings entry is shown.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()

    // Expansion flags use rememberSaveable, so open or closed groups survive rotation and process
    // recreation; they are never written to settings storage, so a fresh screen opens most groups
    // and keeps mux, fragment and observatory collapsed.
    var uiSettingsExpanded by rememberSaveable { mutableStateOf(true) }
    var vpnSettingsExpanded by rememberSaveable { mutableStateOf(true) }
    var pingTestSettingsExpanded by rememberSaveable { mutableStateOf(true) }
    var coreSettingsExpanded by rememberSaveable { mutableStateOf(true) }
    var muxSettingsExpanded by rememberSaveable { mutableStateOf(false) }
    var fragmentSettingsExpanded by rememberSaveable { mutableStateOf(false) }
    var observatorySettingsExpanded by rememberSaveable { mutableStateOf(false) }
    var advancedSettingsExpanded by rememberSaveable { mutableStateOf(true) }
    var modeSettingsExpanded by rememberSaveable { mutableStateOf(true) }

    // Each delegated var below names its pref_ key and default; reading or assigning it goes
    // through the delegate MmkvManager returns, which is why callbacks further down contain no
    // explicit save call.
    var localDnsEnabled by MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    var fakeDnsEnabled by MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    var appendHttpProxy by MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    var vpnDns by MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // Bypass LAN and interface address hold strings taken from the matching value arrays, not
    // numbers, so their defaults are the strings "1" and "0".
    var vpnBypassLan by MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    var vpnInterfaceAddress by MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    var vpnMtu by MmkvManager.rememberMmkvString("pref_vpn_mtu", "")

    var muxEnabled by MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Mux concurrency values are kept as free text; only the QUIC option's enablement parses
    // xudpConcurrency, through xudpConcurrencyValue below.
    var muxConcurrency by MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    var xudpConcurrency by MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    var xudpQuic by MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")

    var fragmentEnabled by MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    var fragmentPackets by MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    var fragmentLength by MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    var fragmentInterval by MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    var fragmentMaxsplit by MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")

    // Durations are kept as typed text such as "3m" or "30s"; new values reach these vars only
    // through the view model validators in the observatory group.
    var leastPingInterval by MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    var leastLoadInterval by MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    var leastLoadMethod by MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    var leastLoadSampling by MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    var leastLoadTimeout by MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")

    // mode is compared with the literal "VPN" below, so every VPN-only control is enabled only
    // when the stored value is exactly that string.
    var mode by MmkvManager.rememberMmkvString("pref_mode", "VPN")
    // The four root flags become true only through the root-check path in the mode group; setting
    // them false is a direct assignment.
    var rootModeEnabled by MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    var rootLanSharing by MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    var rootFixTtl by MmkvManager.rememberMmkvBool("pref_root_fix_ttl", false)
    // TTL is kept as text; the field that edits it turns a blank entry back into "64", the same
    // value as this default.
    var rootTtlValue by MmkvManager.rememberMmkvString("pref_root_ttl_value", "64")
    var rootKillSwitch by MmkvManager.rememberMmkvBool("pref_root_kill_switch", false)
    var adblockEnabled by MmkvManager.rememberMmkvBool("pref_adblock_enabled", true)

    var hevTunnelLoglevel by MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    var hevTunnelRwTimeout by MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    var useHevTunnelV2 by MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)

    // Local proxy defaults on and, together with useHevTunnelV2, feeds localProxyOrHev, which
    // decides whether each SOCKS-related control and the HTTP proxy switch are enabled.
    var enableLocalProxy by MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    var socksPort by MmkvManager.rememberMmkvString("pref_socks_port", "")
    var dynamicSocksPort by MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    var socksUsername by MmkvManager.rememberMmkvString("pref_socks_username", "")
    var socksPassword by MmkvManager.rememberMmkvString("pref_socks_password", "")
    var socksEnableUdp by MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)
    var proxySharingEnabled by MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)

    var speedEnabled by MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    var confirmRemove by MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    var doubleColumnDisplay by MmkvManager.rememberMmkvBool("pref_double_column_display", true)
    var groupAllDisplay by MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    // Unlike its neighbours, language is plain remembered state seeded once from
    // decodeSettingsString, with a null result falling back to "auto"; assigning it changes only
    // this screen's state, and the only other step taken with a new choice here is the
    // AppLocaleManager call in its list item.
    var language by remember { mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto") }
    var uiModeNight by MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    var dynamicColor by MmkvManager.rememberMmkvBool("pref_dynamic_color", false)
    // Fixed for a given device, so the LaunchedEffect keyed on it below runs when the screen
    // enters composition and is never restarted by a key change.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // Holds one of the ids in themePaletteIds; picking a palette also converts the id with
    // BunkerThemePalette.fromId and hands the result to ThemeManager.
    var themePalette by MmkvManager.rememberMmkvString(
        "pref_theme_palette",
        "cyber_violet"
    )
    var ipv6Enabled by MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    var preferIpv6 by MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    var sniffingEnabled by MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    var routeOnlyEnabled by MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    var remoteDns by MmkvManager.rememberMmkvString("pref_remote_dns", "")
    var domesticDns by MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    var dnsHosts by MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    var coreLoglevel by MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    var outboundDomainResolveMethod by MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    var isBooted by MmkvManager.rememberMmkvBool("pref_is_booted", false)
    var delayTestUrl by MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    var realPingConcurrency by MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "32")
    var ipApiUrl by MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // Derived again on every recomposition. Example: mode "VPN", HEV on, local proxy off gives
    // vpnHevEnabled true and localProxyOrHev true; with any other mode vpnHevEnabled is false and
    // localProxyOrHev simply equals enableLocalProxy.
    val isVpnMode = mode == "VPN"
    val vpnHevEnabled = isVpnMode && useHevTunnelV2
    val localProxyOrHev = enableLocalProxy || vpnHevEnabled
    // Text that does not parse counts as 8, the same as the stored default, so only an explicit
    // negative number turns the QUIC list off.
    val xudpConcurrencyValue = xudpConcurrency.toIntOrNull() ?: 8

    // Dynamic color needs Android 12+; switch it off if it was stored as enabled on older devices
    LaunchedEffect(dynamicColorSupported) {
        // The stored flag and ThemeManager are corrected together, so neither keeps dynamic color
        // on; on a device that supports it the effect does nothing.
        if (!dynamicColorSupported && dynamicColor) {
            dynamicColor = false
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Each entries list holds the labels shown to the user and the values list beside it holds
    // what gets stored; both are passed together to a list item.
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val interfaceAddressEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val interfaceAddressValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevLogLevelEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val hevLogLevelValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val leastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    val leastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()
    val pingConcurrencyEntries = stringArrayResource(R.array.bunker_ping_concurrency_entries).toList()
    // Preset values are literals here while their labels come from a resource array; the two are
    // passed side by side, so adding or reordering a preset needs both kept in step.
    val pingConcurrencyValues = listOf("16", "32", "48", "64", "96", "128")
    val themePaletteEntries = stringArrayResource(R.array.bunker_theme_palette_entries).toList()
    // These ids are what pref_theme_palette stores and what BunkerThemePalette.fromId receives;
    // they pair with the label array above in the same way, and the default "cyber_violet" is the
    // first.
    val themePaletteIds = listOf(
        "cyber_violet",
        "emerald_matrix",
        "arctic_cyan",
        "cyber_amber",
        "crimson_red",
        "stealth_mono"
    )

    // Zero content insets stop the Scaffold from padding its content for system bars, so
    // innerPadding covers only the top bar and the bottom gap comes from the spacers at the end of
    // the column.
    Scaffold(
        topBar = { AppTopBar(stringResource(R.string.title_settings), onBackClick, isLoading = isLoading) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every group has the same shape: a header that flips its saveable flag, and items
            // composed only while that flag is true, so a collapsed group's items are not composed
            // at all.
            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_ui_settings), uiSettingsExpanded, { uiSettingsExpanded = it })
            if (uiSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_speed_enabled),
                    summary = stringResource(R.string.summary_pref_speed_enabled),
                    checked = speedEnabled,
                    onCheckedChange = { speedEnabled = it }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_confirm_remove),
                    summary = stringResource(R.string.summary_pref_confirm_remove),
                    checked = confirmRemove,
                    onCheckedChange = { confirmRemove = it }
                )
                // The new value is assigned before makeSetupGroupTab is called, so anything that
                // call reads from this setting already sees the change; the group-all switch below
                // follows the same order.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_double_column_display),
                    summary = stringResource(R.string.summary_pref_double_column_display),
                    checked = doubleColumnDisplay,
                    onCheckedChange = {
                        doubleColumnDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_group_all_display),
                    summary = stringResource(R.string.summary_pref_group_all_display),
                    checked = groupAllDisplay,
                    onCheckedChange = {
                        groupAllDisplay = it
                        SettingsChangeManager.makeSetupGroupTab()
                    }
                )
                // Greyed out below Android 12; a change is both stored and passed unchanged to
                // ThemeManager.setDynamicColorEnabled.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_color),
                    summary = stringResource(R.string.summary_pref_dynamic_color),
                    checked = dynamicColor,
                    onCheckedChange = {
                        dynamicColor = it
                        ThemeManager.setDynamicColorEnabled(it)
                    },
                    enabled = dynamicColorSupported
                )
                // Picking a palette stores the id, applies the palette through ThemeManager and
                // sets the stored dynamic color flag to false, so the switch above reads off after
                // any palette choice.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_theme_palette),
                    entries = themePaletteEntries,
                    values = themePaletteIds,
                    selectedValue = themePalette,
                    onValueChange = {
                        themePalette = it
                        ThemeManager.setThemePalette(BunkerThemePalette.fromId(it))
                        dynamicColor = false
                    }
                )
                // The chosen value from language_select_value goes to
                // AppLocaleManager.setApplicationLanguage right after the local state is updated.
                SettingsListItem(
                    title = stringResource(R.string.title_language),
                    entries = languageEntries,
                    values = languageValues,
                    selectedValue = language,
                    onValueChange = {
                        language = it
                        AppLocaleManager.setApplicationLanguage(it)
                    }
                )
                // The stored string from ui_mode_night_value is handed as is to
                // ThemeManager.setThemeMode.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_ui_mode_night),
                    entries = uiModeNightEntries,
                    values = uiModeNightValues,
                    selectedValue = uiModeNight,
                    onValueChange = {
                        uiModeNight = it
                        ThemeManager.setThemeMode(it)
                    }
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_vpn_settings), vpnSettingsExpanded, { vpnSettingsExpanded = it })
            if (vpnSettingsExpanded) {
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_ipv6_enabled),
                    summary = stringResource(R.string.summary_pref_ipv6_enabled),
                    checked = ipv6Enabled,
                    onCheckedChange = { ipv6Enabled = it }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_prefer_ipv6),
                    summary = stringResource(R.string.summary_pref_prefer_ipv6),
                    checked = preferIpv6,
                    onCheckedChange = { preferIpv6 = it }
                )
                // Local DNS, fake DNS and the VPN DNS field form a chain in VPN mode: fake DNS
                // needs local DNS on, and the VPN DNS field is editable only while local DNS is
                // off. Turning local DNS off does not clear fake DNS; it only greys the switch
                // out.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_local_dns_enabled),
                    summary = stringResource(R.string.summary_pref_local_dns_enabled),
                    checked = localDnsEnabled,
                    onCheckedChange = { localDnsEnabled = it },
                    enabled = isVpnMode
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fake_dns_enabled),
                    summary = stringResource(R.string.summary_pref_fake_dns_enabled),
                    checked = fakeDnsEnabled,
                    onCheckedChange = { fakeDnsEnabled = it },
                    enabled = isVpnMode && localDnsEnabled
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_dns),
                    value = vpnDns,
                    onValueChange = { vpnDns = it },
                    enabled = isVpnMode && !localDnsEnabled
                )
                // Enabled while a local proxy or the VPN-mode HEV tunnel is configured; turning
                // the local proxy off in the core group also clears this flag.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_append_http_proxy),
                    summary = stringResource(R.string.summary_pref_append_http_proxy),
                    checked = appendHttpProxy,
                    onCheckedChange = { appendHttpProxy = it },
                    enabled = localProxyOrHev
                )
                // Bypass LAN and interface address apply only in VPN mode; in other modes they
                // stay greyed out but keep their stored choice.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_bypass_lan),
                    entries = bypassLanEntries,
                    values = bypassLanValues,
                    selectedValue = vpnBypassLan,
                    onValueChange = { vpnBypassLan = it },
                    enabled = isVpnMode
                )
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_interface_address),
                    entries = interfaceAddressEntries,
                    values = interfaceAddressValues,
                    selectedValue = vpnInterfaceAddress,
                    onValueChange = { vpnInterfaceAddress = it },
                    enabled = isVpnMode
                )
                // Empty by default; the field asks for numeric input, but no range is checked
                // here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_mtu),
                    value = vpnMtu,
                    onValueChange = { vpnMtu = it },
                    enabled = isVpnMode,
                    isNumber = true
                )
                // Only turning HEV on touches the local proxy; turning HEV off leaves the local
                // proxy on until the user turns it off in the core group.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_use_hev_tunnel),
                    summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                    checked = useHevTunnelV2,
                    onCheckedChange = {
                        useHevTunnelV2 = it
                        // The HEV tunnel depends on the local proxy
                        if (it && !enableLocalProxy) {
                            enableLocalProxy = true
                        }
                    },
                    enabled = isVpnMode
                )
                // The HEV log level and timeout fields are greyed out unless the mode is VPN and
                // HEV is on.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_loglevel),
                    entries = hevLogLevelEntries,
                    values = hevLogLevelValues,
                    selectedValue = hevTunnelLoglevel,
                    onValueChange = { hevTunnelLoglevel = it },
                    enabled = vpnHevEnabled
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout),
                    value = hevTunnelRwTimeout,
                    onValueChange = { hevTunnelRwTimeout = it },
                    enabled = vpnHevEnabled,
                    isNumber = true
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_ping_test_settings), pingTestSettingsExpanded, { pingTestSettingsExpanded = it })
            if (pingTestSettingsExpanded) {
                // The preset list and the custom field below both bind realPingConcurrency, so a
                // preset choice shows up in the field and a typed number replaces the preset; the
                // default "32" is one of the six presets.
                SettingsListItem(
                    title = stringResource(R.string.title_ping_concurrency_preset),
                    entries = pingConcurrencyEntries,
                    values = pingConcurrencyValues,
                    selectedValue = realPingConcurrency,
                    onValueChange = { realPingConcurrency = it }
                )
                // Free numeric entry for the same value, so counts outside the presets can be
                // stored; nothing here limits the range.
                SettingsEditItem(
                    title = stringResource(R.string.title_ping_concurrency_custom),
                    value = realPingConcurrency,
                    onValueChange = { realPingConcurrency = it },
                    isNumber = true
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_delay_test_url),
                    value = delayTestUrl,
                    onValueChange = { delayTestUrl = it }
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_core_settings), coreSettingsExpanded, { coreSettingsExpanded = it })
            if (coreSettingsExpanded) {
                // Adblock and sniffing default on, route-only defaults off; none of the three
                // depends on another setting.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_adblock_enabled),
                    summary = stringResource(R.string.summary_pref_adblock_enabled),
                    checked = adblockEnabled,
                    onCheckedChange = { adblockEnabled = it }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_sniffing_enabled),
                    summary = stringResource(R.string.summary_pref_sniffing_enabled),
                    checked = sniffingEnabled,
                    onCheckedChange = { sniffingEnabled = it }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_route_only_enabled),
                    summary = stringResource(R.string.summary_pref_route_only_enabled),
                    checked = routeOnlyEnabled,
                    onCheckedChange = { routeOnlyEnabled = it }
                )
                // The guard inside the callback repeats the enabled condition, so even a callback
                // from the greyed-out switch cannot turn the proxy off under a VPN-mode HEV
                // tunnel. The lock lifts as soon as the mode leaves VPN. Turning the proxy off
                // also clears appendHttpProxy, which is enabled only while localProxyOrHev holds.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_enable_local_proxy),
                    summary = stringResource(R.string.summary_pref_enable_local_proxy),
                    checked = enableLocalProxy,
                    onCheckedChange = {
                        // Locked on while the HEV tunnel runs in VPN mode
                        if (!vpnHevEnabled) {
                            enableLocalProxy = it
                            if (!it && appendHttpProxy) {
                                appendHttpProxy = false
                            }
                        }
                    },
                    enabled = !vpnHevEnabled
                )
                // Sharing, dynamic port and the SOCKS fields below are all gated by
                // localProxyOrHev, so they stay editable while the HEV tunnel runs even with the
                // local proxy switch off.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_proxy_sharing_enabled),
                    summary = stringResource(R.string.summary_pref_proxy_sharing_enabled),
                    checked = proxySharingEnabled,
                    onCheckedChange = { proxySharingEnabled = it },
                    enabled = localProxyOrHev
                )
                // When on, the fixed port field below is greyed out but keeps its stored value.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_socks_port),
                    summary = stringResource(R.string.summary_pref_dynamic_socks_port),
                    checked = dynamicSocksPort,
                    onCheckedChange = { dynamicSocksPort = it },
                    enabled = localProxyOrHev
                )
                // Editable only with a local proxy or HEV and without a dynamic port; blank by
                // default and not range-checked here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_port),
                    value = socksPort,
                    onValueChange = { socksPort = it },
                    enabled = localProxyOrHev && !dynamicSocksPort,
                    isNumber = true
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_username),
                    value = socksUsername,
                    onValueChange = { socksUsername = it },
                    enabled = localProxyOrHev
                )
                // Entered through a password field; it is stored under its pref_ key like any
                // other string.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_password),
                    value = socksPassword,
                    onValueChange = { socksPassword = it },
                    enabled = localProxyOrHev,
                    isPassword = true
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_socks_enable_udp),
                    summary = stringResource(R.string.summary_pref_socks_enable_udp),
                    checked = socksEnableUdp,
                    onCheckedChange = { socksEnableUdp = it },
                    enabled = localProxyOrHev
                )
                // The DNS and host fields are never greyed out; their text is stored as typed with
                // no format check here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_remote_dns),
                    value = remoteDns,
                    onValueChange = { remoteDns = it }
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_domestic_dns),
                    value = domesticDns,
                    onValueChange = { domesticDns = it }
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_dns_hosts),
                    value = dnsHosts,
                    onValueChange = { dnsHosts = it }
                )
                // Values come from the core_loglevel array; the default "warning" is stored until
                // the user picks another entry.
                SettingsListItem(
                    title = stringResource(R.string.title_core_loglevel),
                    entries = coreLogLevelEntries,
                    values = coreLogLevelValues,
                    selectedValue = coreLoglevel,
                    onValueChange = { coreLoglevel = it }
                )
                // Stored as the string from outbound_domain_resolve_method_value, so the default
                // "1" is text, not a number.
                SettingsListItem(
                    title = stringResource(R.string.title_outbound_domain_resolve_method),
                    entries = outboundResolveEntries,
                    values = outboundResolveValues,
                    selectedValue = outboundDomainResolveMethod,
                    onValueChange = { outboundDomainResolveMethod = it }
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_mux_settings), muxSettingsExpanded, { muxSettingsExpanded = it })
            if (muxSettingsExpanded) {
                // The fields below are editable only with mux on; turning mux off greys them out
                // but keeps their values.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_mux_enabled),
                    summary = stringResource(R.string.summary_pref_mux_enabled),
                    checked = muxEnabled,
                    onCheckedChange = { muxEnabled = it }
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_concurrency),
                    value = muxConcurrency,
                    onValueChange = { muxConcurrency = it },
                    enabled = muxEnabled,
                    isNumber = true
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_xudp_concurrency),
                    value = xudpConcurrency,
                    onValueChange = { xudpConcurrency = it },
                    enabled = muxEnabled,
                    isNumber = true
                )
                // Also needs xudpConcurrency to parse to zero or more. Example: "-1" turns this
                // list off, while "" or "abc" count as 8 and leave it on.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_mux_xudp_quic),
                    entries = xudpQuicEntries,
                    values = xudpQuicValues,
                    selectedValue = xudpQuic,
                    onValueChange = { xudpQuic = it },
                    enabled = muxEnabled && xudpConcurrencyValue >= 0
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_fragment_settings), fragmentSettingsExpanded, { fragmentSettingsExpanded = it })
            if (fragmentSettingsExpanded) {
                // Unlike the other switches this one shows no summary; the four items below are
                // greyed out while it is off.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fragment_enabled),
                    checked = fragmentEnabled,
                    onCheckedChange = { fragmentEnabled = it }
                )
                // Only the packet type is picked from a list; length and interval are free text in
                // a min-max form such as "50-100", and none of them are checked here.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_fragment_packets),
                    entries = fragmentPacketsEntries,
                    values = fragmentPacketsValues,
                    selectedValue = fragmentPackets,
                    onValueChange = { fragmentPackets = it },
                    enabled = fragmentEnabled
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_length),
                    value = fragmentLength,
                    onValueChange = { fragmentLength = it },
                    enabled = fragmentEnabled
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_interval),
                    value = fragmentInterval,
                    onValueChange = { fragmentInterval = it },
                    enabled = fragmentEnabled
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_maxsplit),
                    value = fragmentMaxsplit,
                    onValueChange = { fragmentMaxsplit = it },
                    enabled = fragmentEnabled,
                    isNumber = true
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_observatory_settings), observatorySettingsExpanded, { observatorySettingsExpanded = it })
            // A validator returning null skips the assignment, so the stored value stays at the
            // last accepted one and any partial text that fails validation is dropped as it is
            // typed.
            if (observatorySettingsExpanded) {
                // Only values accepted by the view model's validation are stored
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                    value = leastPingInterval,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { valid ->
                            leastPingInterval = valid
                        }
                    }
                )
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_interval),
                    value = leastLoadInterval,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { valid ->
                            leastLoadInterval = valid
                        }
                    }
                )
                SettingsListItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_method),
                    entries = leastLoadMethodEntries,
                    values = leastLoadMethodValues,
                    selectedValue = leastLoadMethod,
                    onValueChange = { leastLoadMethod = it }
                )
                // Sampling goes through its own validator instead of the duration one, with
                // numeric input; a rejected entry leaves the count at its last accepted value, "2"
                // by default.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                    value = leastLoadSampling,
                    onValueChange = {
                        viewModel.validateObservatorySampling(it)?.let { valid ->
                            leastLoadSampling = valid
                        }
                    },
                    isNumber = true
                )
                // The timeout uses the same duration validator as the two intervals, with "30s" as
                // its default.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                    value = leastLoadTimeout,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { valid ->
                            leastLoadTimeout = valid
                        }
                    }
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_advanced), advancedSettingsExpanded, { advancedSettingsExpanded = it })
            if (advancedSettingsExpanded) {
                // A plain stored switch; this screen does nothing else when it changes.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_is_booted),
                    summary = stringResource(R.string.summary_pref_is_booted),
                    checked = isBooted,
                    onCheckedChange = { isBooted = it }
                )
                // Shown only while the view model reports system VPN settings as available; the
                // activity's callback still guards the launch itself.
                if (systemVpnSettingsAvailable) {
                    SettingsMenuItem(
                        title = stringResource(R.string.title_system_vpn_settings),
                        summary = stringResource(R.string.summary_system_vpn_settings),
                        onClick = onSystemVpnSettingsClicked
                    )
                }
                // Free text, blank by default; no URL check is done here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_ip_api_url),
                    value = ipApiUrl,
                    onValueChange = { ipApiUrl = it }
                )
            }

            CollapsiblePreferenceGroupHeader(stringResource(R.string.title_mode_settings), modeSettingsExpanded, { modeSettingsExpanded = it })
            if (modeSettingsExpanded) {
                // A new mode is stored directly; isVpnMode and the flags derived from it are
                // worked out again on the next recomposition, enabling or greying the VPN and HEV
                // controls and lifting or applying the local proxy lock.
                SettingsListItem(
                    title = stringResource(R.string.title_mode),
                    entries = modeEntries,
                    values = modeValues,
                    selectedValue = mode,
                    onValueChange = { mode = it }
                )
                // Runs the activity's help callback; the screen itself knows nothing about where
                // it leads.
                SettingsMenuItem(
                    title = stringResource(R.string.title_mode_help),
                    onClick = onModeHelpClicked
                )
                // Root options are only switched on once root access is confirmed
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_mode_enabled),
                    summary = stringResource(R.string.summary_root_mode_enabled),
                    checked = rootModeEnabled,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // cachedRoot() is checked first so root already granted skips the
                            // request; otherwise the flag is set only inside the callback passed
                            // to checkAndRequestRoot, so the switch stays off unless that callback
                            // runs.
                            if (!RootManager.cachedRoot()) {
                                viewModel.checkAndRequestRoot { rootModeEnabled = true }
                            } else {
                                rootModeEnabled = true
                            }
                        } else {
                            // Turning root mode off needs no root check.
                            rootModeEnabled = false
                        }
                    }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_lan_sharing),
                    summary = stringResource(R.string.summary_root_lan_sharing),
                    checked = rootLanSharing,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // Same root gate as root mode: set at once with cached root, otherwise
                            // only from the checkAndRequestRoot callback.
                            if (!RootManager.cachedRoot()) {
                                viewModel.checkAndRequestRoot { rootLanSharing = true }
                            } else {
                                rootLanSharing = true
                            }
                        } else {
                            rootLanSharing = false
                        }
                    }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_fix_ttl),
                    summary = stringResource(R.string.summary_root_fix_ttl),
                    checked = rootFixTtl,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // Same root gate again; turning this on also reveals the TTL field at
                            // the end of the group.
                            if (!RootManager.cachedRoot()) {
                                viewModel.checkAndRequestRoot { rootFixTtl = true }
                            } else {
                                rootFixTtl = true
                            }
                        } else {
                            rootFixTtl = false
                        }
                    }
                )
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_kill_switch),
                    summary = stringResource(R.string.summary_root_kill_switch),
                    checked = rootKillSwitch,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // Same root gate; like the others, the kill switch can be turned off
                            // without any check.
                            if (!RootManager.cachedRoot()) {
                                viewModel.checkAndRequestRoot { rootKillSwitch = true }
                            } else {
                                rootKillSwitch = true
                            }
                        } else {
                            rootKillSwitch = false
                        }
                    }
                )
                // The TTL field is composed only while fix TTL is on; the stored value stays when
                // it is hidden.
                if (rootFixTtl) {
                    // Clearing the field writes "64" straight back instead of an empty string, so
                    // the stored TTL never becomes blank through this field; any other text is
                    // stored as typed, without a range check.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_root_ttl_value),
                        value = rootTtlValue,
                        onValueChange = { rootTtlValue = if (it.isBlank()) "64" else it },
                        enabled = true,
                        isNumber = true
                    )
                }
            }

            // With zero content insets, this fixed gap plus NavigationBarsSpacer keep the last
            // item clear of the navigation bar when the list is scrolled to the end.
            Spacer(Modifier.height(24.dp))
            NavigationBarsSpacer()
        }
    }
}
