package com.belvetec.ang.ui.main

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules CountryFilterHelper.extractFilterKey states in its comments. */
class CountryFilterHelperTest {
    @Test
    fun extractFilterKeyFollowsItsRules() {
        // A flag gives "flag CC"; only the first flag counts, and it wins over keywords.
        assertEquals("🇩🇪 DE", CountryFilterHelper.extractFilterKey("🇩🇪 Server 1"))
        assertEquals("🇳🇱 NL", CountryFilterHelper.extractFilterKey("Auto 🇳🇱 then 🇫🇷"))
        // Keywords in either language, any case.
        assertEquals("🇫🇮 FI", CountryFilterHelper.extractFilterKey("HELSINKI fast"))
        assertEquals("🇷🇺 RU", CountryFilterHelper.extractFilterKey("Москва"))
        // The first matching branch wins: "auto" beats a country name.
        assertEquals(CountryFilterHelper.ID_AUTO, CountryFilterHelper.extractFilterKey("Germany auto"))
        assertEquals(CountryFilterHelper.ID_OTHER, CountryFilterHelper.extractFilterKey("Server 7"))
    }
}
