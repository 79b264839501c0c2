package com.belvetec.ang.dto.entities

/**
 * Traffic and expiry of a subscription, from its `subscription-userinfo` header (bytes; expire in
 * unix seconds, 0 = none) and its `profile-web-page-url`.
 */
data class SubscriptionUsageInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
    val webPageUrl: String? = null,
)
