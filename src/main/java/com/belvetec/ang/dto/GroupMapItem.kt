/*
 * Pairs a group id with its remarks and, when known, its subscription usage.
 */
package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo

data class GroupMapItem(
    val id: String,
    val remarks: String,
    val usageInfo: SubscriptionUsageInfo? = null,
)
