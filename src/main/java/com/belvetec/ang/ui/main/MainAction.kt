package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Everything the main screen asks of [MainViewModel]. MainActivity intercepts the few that need an
 * Activity and passes the rest to [MainViewModel.onAction].
 */
sealed interface MainAction {
    data class SelectGroup(val groupId: String) : MainAction
    data class Search(val query: String) : MainAction
    data object RestartService : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object LocateHandled : MainAction
    data object SortByTestResults : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object TestCurrentServer : MainAction
    data object UpdateSubscriptions : MainAction
    data class UpdateGroupSubscription(val groupId: String) : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ToggleService : MainAction
    data object AutoSelectBestServer : MainAction
    data object ToggleHideOfflineServers : MainAction
    data object ToggleDoubleColumn : MainAction
    data object TelegramSos : MainAction
    data object GenerateWarp : MainAction
    data object SmartCleanServers : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    // The edit dialog's save.
    data class SaveServer(val guid: String, val profile: ProfileItem) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
    data object ImportClipboard : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
}
