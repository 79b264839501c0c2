package com.belvetec.ang.handler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules OrphanProfileCleaner.findOrphans states in its comments. */
class OrphanProfileCleanerTest {
    private fun ref(guid: String, sub: String?) = StoredProfileReference(guid, sub)

    @Test
    fun findOrphansFollowsItsRules() {
        // No profiles: an empty set, even when the index is missing.
        assertEquals(emptySet<String>(), OrphanProfileCleaner.findOrphans(emptyList(), emptyMap(), null))
        // An index that was never persisted, or one subscription without one, blocks any cleanup.
        assertNull(OrphanProfileCleaner.findOrphans(listOf(ref("a", "s1")), emptyMap(), null))
        assertNull(OrphanProfileCleaner.findOrphans(listOf(ref("a", "s1")), mapOf("s1" to setOf(), "s2" to null), null))

        val profiles = listOf(
            ref("indexed", "s1"), ref("selected", "s1"), ref("orphan", "s1"),
            ref("default-orphan", ""), ref("no-sub", null), ref("unknown-sub", "gone"),
        )
        val index = mapOf("s1" to setOf("indexed"), "__bunker_subscription__" to setOf<String>())
        // Selected and indexed profiles stay; "" is indexed under the fixed key; profiles without
        // a subscription id or whose subscription is absent from the index are never returned.
        assertEquals(setOf("orphan", "default-orphan"), OrphanProfileCleaner.findOrphans(profiles, index, "selected"))
    }
}
