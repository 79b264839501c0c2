/*
 * Turns a cached server entry into a row model for the main server list, with display text chosen
 * by config type. buildServerRowUiModel sets the description and badge and calls
 * serverProtocolDescription for the protocol label. Both fall back to fixed English text when no
 * Context is given.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.extension.nullIfBlank
import com.belvetec.ang.handler.AngConfigManager

/**
 * The subscription badge is the first character of subscriptionRemarks, or empty when the remarks
 * are empty.
 */
fun buildServerRowUiModel(
    server: ServersCache,
    subscriptionRemarks: String,
    context: Context? = null
): ServerRowUiModel {
    val profile = server.profile
    val description = if (profile.configType == EConfigType.POLICYGROUP) {
        context?.getString(R.string.bunker_policy_desc)
            ?: "All subscription servers • Automatic selection"
    } else {
        // A blank description falls back to one generated from the profile.
        profile.description.nullIfBlank()
            ?: AngConfigManager.generateDescription(profile)
    }
    return ServerRowUiModel(
        guid = server.guid,
        profile = profile,
        remarks = profile.remarks,
        description = description,
        typeDescription = serverProtocolDescription(profile, context),
        testDelayMillis = server.testDelayMillis,
        subscriptionBadge = subscriptionRemarks.firstOrNull()?.toString().orEmpty()
    )
}

private fun serverProtocolDescription(profile: ProfileItem, context: Context? = null): String {
    if (profile.configType == EConfigType.POLICYGROUP) {
        return context?.getString(R.string.bunker_balancer_type)
            ?: "⚡ Smart balancer (lowest ping)"
    }
    // Complex types show only their type name, with no network or security tags.
    if (profile.configType.isComplexType()) {
        return profile.configType.name
    }

    val tags = mutableListOf(profile.configType.name)
    // tcp is left out. For example, network ws, security tls and insecure true give "<type name> /
    // ws / tls insecure".
    profile.network?.takeIf { it.isNotBlank() && !it.equals("tcp", true) }?.let {
        tags.add(it)
    }
    profile.security?.takeIf { it.isNotBlank() }?.let {
        tags.add(
            if (profile.insecure == true && it.equals("tls", true)) {
                "$it insecure"
            } else {
                it
            }
        )
    }
    return tags.joinToString(" / ")
}
