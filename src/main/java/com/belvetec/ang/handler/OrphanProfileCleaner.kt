/*
 * Picks stored profiles to delete: those whose subscription is in the server index but whose guid
 * is neither indexed nor the selected server. A null result means the index is incomplete and
 * nothing should be removed.
 */
package com.belvetec.ang.handler

object OrphanProfileCleaner {

    fun findOrphans(
        profiles: Collection<StoredProfileReference>,
        indexedServersBySubscription: Map<String, Set<String>?>,
        selectedServer: String?,
    ): Set<String>? {
        // No profiles gives an empty set even when the index is missing.
        if (profiles.isEmpty()) return emptySet()
        // If the index wasn't persisted yet, leave everything intact.
        if (indexedServersBySubscription.isEmpty()) return null
        // A subscription with no recorded server set makes the whole index untrusted.
        if (indexedServersBySubscription.values.any { it == null }) return null

        val indexedServers = indexedServersBySubscription.values
            .filterNotNull()
            .flatten()
            .toSet()

        // Profiles with no subscription id, or whose subscription is not indexed, are never
        // returned.
        return profiles.mapNotNullTo(mutableSetOf()) { ref ->
            val preserve = ref.guid == selectedServer || ref.guid in indexedServers
            // An empty subscription id is indexed under a fixed key.
            val belongsToObservedSubscription = ref.subscriptionId
                ?.ifEmpty { "__bunker_subscription__" }
                ?.let { it in indexedServersBySubscription }
                ?: false

            ref.guid.takeIf { !preserve && belongsToObservedSubscription }
        }
    }
}
