package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * One server row of a group page, built by buildServerRowUiModel. A testDelayMillis of 0 means
 * untested and a negative one a failed test.
 */
data class ServerRowUiModel(
    val guid: String,
    val profile: ProfileItem,
    val remarks: String,
    val description: String,
    val typeDescription: String,
    val testDelayMillis: Long,
    val subscriptionBadge: String
)

/**
 * Callbacks of a server row. remove takes the guid and the server's name for the confirm dialog.
 */
class ServerRowActions(
    val select: (String) -> Unit,
    val edit: (String, ProfileItem) -> Unit,
    val share: (String, ProfileItem) -> Unit,
    val more: (String, ProfileItem) -> Unit,
    val remove: (String, String) -> Unit
)
