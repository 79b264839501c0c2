package com.belvetec.ang.handler

/**
 * A stored profile's guid and the subscription id it was stored with (see [OrphanProfileCleaner]).
 */
data class StoredProfileReference(
    val guid: String,
    val subscriptionId: String?,
)
