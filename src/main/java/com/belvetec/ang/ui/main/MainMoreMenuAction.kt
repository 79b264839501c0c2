/*
 * Each entry pairs a more-menu action with its label resource. MainTopBar walks the entries in
 * declaration order, so reordering or adding an entry here changes the menu directly.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * The entries of the top bar's more-menu, in the order the menu lists them.
 */
enum class MainMoreMenuAction(@StringRes val labelRes: Int) {
    TestAll(R.string.mainui_menu_test_all),
    TestAllRealPing(R.string.mainui_menu_test_all_real_ping),
    SortByTestResults(R.string.mainui_menu_sort_by_test_results),
    LocateSelected(R.string.mainui_menu_locate_selected),
    UpdateSubscriptions(R.string.mainui_menu_update_subscriptions),
    ExportAll(R.string.mainui_menu_export_all),
    RestartService(R.string.title_service_restart),
    DeleteDuplicate(R.string.mainui_menu_delete_duplicate),
    DeleteInvalid(R.string.mainui_menu_delete_invalid),
    DeleteAll(R.string.mainui_menu_delete_all),
}
