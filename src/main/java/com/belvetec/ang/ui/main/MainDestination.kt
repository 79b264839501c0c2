package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * The drawer's entries; MainActivity's onNavigate opens each one.
 */
enum class MainDestination(@StringRes val labelRes: Int, @DrawableRes val iconRes: Int) {
    CustomTheme(R.string.dest_custom_theme, R.drawable.ic_dest_custom_theme),
    PerAppProxy(R.string.dest_per_app_proxy, R.drawable.ic_dest_per_app_proxy),
    Settings(R.string.dest_settings, R.drawable.ic_dest_settings),
    Promotion(R.string.dest_promotion, R.drawable.ic_dest_promotion),
    CheckUpdate(R.string.dest_check_update, R.drawable.ic_dest_check_update),
    About(R.string.dest_about, R.drawable.ic_dest_about),
    Subscriptions(R.string.dest_subscriptions, R.drawable.ic_dest_subscriptions),
    Routing(R.string.dest_routing, R.drawable.ic_dest_routing),
    UserAssets(R.string.dest_user_assets, R.drawable.ic_dest_user_assets),
    BackupRestore(R.string.dest_backup_restore, R.drawable.ic_dest_backup_restore),
    Logcat(R.string.dest_logcat, R.drawable.ic_dest_logcat),
}
