/*
 * Derives a grouping key for a server from its free-text remarks. A flag emoji found by FLAG_REGEX
 * takes precedence and becomes the flag followed by its two-letter code, built in
 * getCountryCodeFromFlag. Without a flag, lowercase Russian or English keywords pick a fixed
 * country key, the auto-selection sentinel, or ID_OTHER.
 */
package com.belvetec.ang.ui.main

object CountryFilterHelper {
    /**
     * ID_AUTO and ID_OTHER come back from extractFilterKey; their underscored form cannot equal
     * any flag-based key.
     */
    const val ID_ALL = "__ALL__"
    const val ID_ONLINE = "__ONLINE__"
    const val ID_AUTO = "__AUTO__"
    const val ID_OTHER = "__OTHER__"

    /**
     * Matches two regional indicators A–Z (U+1F1E6–U+1F1FF), i.e. a flag. Only the first flag in
     * the remarks is used.
     */
    private val FLAG_REGEX = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")

    fun extractFilterKey(remarks: String): String {
        val flagMatch = FLAG_REGEX.find(remarks)
        if (flagMatch != null) {
            val flag = flagMatch.value
            val countryCode = getCountryCodeFromFlag(flag)
            // An empty code leaves the flag alone as the key.
            return if (countryCode.isNotBlank()) {
                "$flag $countryCode"
            } else {
                flag
            }
        }

        val lower = remarks.lowercase()
        // Branches are tried top to bottom and test substrings, so the auto check wins: "auto
        // germany" yields ID_AUTO, not "🇩🇪 DE".
        return when {
            "автовыбор" in lower || "auto" in lower || "balancer" in lower -> ID_AUTO
            "герман" in lower || "germany" in lower || "frankfurt" in lower -> "🇩🇪 DE"
            "нидерланд" in lower || "netherland" in lower || "голланди" in lower || "amsterdam" in lower -> "🇳🇱 NL"
            "франц" in lower || "france" in lower || "paris" in lower -> "🇫🇷 FR"
            "сша" in lower || "usa" in lower || "america" in lower || "united states" in lower -> "🇺🇸 US"
            "финлянд" in lower || "finland" in lower || "helsinki" in lower -> "🇫🇮 FI"
            "турци" in lower || "turkey" in lower || "istanbul" in lower -> "🇹🇷 TR"
            "казахст" in lower || "kazakhstan" in lower || "almaty" in lower -> "🇰🇿 KZ"
            "швеци" in lower || "sweden" in lower || "stockholm" in lower -> "🇸🇪 SE"
            "росси" in lower || "russia" in lower || "москва" in lower -> "🇷🇺 RU"
            "польш" in lower || "poland" in lower || "warsaw" in lower -> "🇵🇱 PL"
            "великобрит" in lower || "london" in lower || "англия" in lower -> "🇬🇧 GB"
            "сингапур" in lower || "singapore" in lower -> "🇸🇬 SG"
            "япони" in lower || "japan" in lower || "tokyo" in lower -> "🇯🇵 JP"
            "швейцар" in lower || "switzerland" in lower -> "🇨🇭 CH"
            "австри" in lower || "austria" in lower -> "🇦🇹 AT"
            else -> ID_OTHER
        }
    }

    private fun getCountryCodeFromFlag(flag: String): String {
        return try {
            // codePoints counts each regional indicator once, though each takes two chars in the
            // String.
            val codePoints = flag.codePoints().toArray()
            if (codePoints.size != 2) return ""

            // Regional indicator symbol -> ASCII letter
            val firstLetter = (codePoints[0] - 127397).toChar()
            // For example, U+1F1E9 is 127465; minus 127397 gives 68, the letter D.
            val secondLetter = (codePoints[1] - 127397).toChar()
            "$firstLetter$secondLetter"
        } catch (_: Throwable) {
            ""
        }
    }
}
