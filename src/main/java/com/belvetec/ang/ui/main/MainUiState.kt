package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ServersCache

/**
 * The servers of one group (stored order, with their test results) and the rows the pager shows
 * (narrowed by the current search).
 */
data class ServerGroupUiState(
    val servers: List<ServersCache> = emptyList(),
    val rows: List<ServerRowUiModel> = emptyList(),
)

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val isRunning: Boolean = false,
    // Result of the last connection test; null shows the connected / not connected text.
    val status: String? = null,
    val selectedGuid: String? = null,
    val doubleColumnDisplay: Boolean = false,
    val hideOfflineServers: Boolean = false,
    val confirmRemove: Boolean = false,
    val shareQRCodeBitmap: Bitmap? = null,
    val selectedGroupId: String = "",
    val isTesting: Boolean = false,
    val locateTarget: LocateTarget? = null,
)
