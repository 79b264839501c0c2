/*
 * A stored subscription: source URL, remarks, enabled switch, time added, and last update time,
 * which is 0 until the first update.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var addedTime: Long = System.currentTimeMillis(),
    var lastUpdated: Long = 0L,
    var webPageUrl: String? = null,
)
