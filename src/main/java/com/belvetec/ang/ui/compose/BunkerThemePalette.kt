/*
 * Defines a fixed set of named color palettes. Each carries a stored string id, a title string
 * resource and a literal title, plus seven Compose colors for the primary, secondary, tertiary,
 * background, surface, card and active-accent roles. fromId turns a stored id back into a palette
 * and falls back to CYBER_VIOLET when nothing matches. notifColorInt gives each palette an ARGB
 * Int for notifications.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.ui.graphics.Color
import com.belvetec.ang.R

/**
 * The id is the value that gets persisted and matched by fromId, so renaming an existing id makes
 * earlier saved selections resolve to the fallback palette.
 */
enum class BunkerThemePalette(
    val id: String,
    @androidx.annotation.StringRes val titleRes: Int,
    val title: String,
    val primaryColor: Color,
    val secondaryColor: Color,
    val tertiaryColor: Color,
    val backgroundColor: Color,
    val surfaceColor: Color,
    val cardColor: Color,
    val accentActiveColor: Color,
) {
    CYBER_VIOLET(
        id = "cyber_violet",
        titleRes = R.string.theme_cyber_purple,
        title = "🔮 Cyber Purple",
        primaryColor = Color(0xFFA855F7),
        secondaryColor = Color(0xFFC084FC),
        tertiaryColor = Color(0xFF818CF8),
        backgroundColor = Color(0xFF0B0912),
        surfaceColor = Color(0xFF120F1D),
        cardColor = Color(0xFF201B30),
        accentActiveColor = Color(0xFFA855F7)
    ),
    EMERALD_MATRIX(
        id = "emerald_matrix",
        titleRes = R.string.theme_emerald_matrix,
        title = "⚡ Emerald Matrix",
        primaryColor = Color(0xFF10B981),
        secondaryColor = Color(0xFF34D399),
        tertiaryColor = Color(0xFF6EE7B7),
        backgroundColor = Color(0xFF041009),
        surfaceColor = Color(0xFF081C10),
        cardColor = Color(0xFF0E2E1B),
        accentActiveColor = Color(0xFF10B981)
    ),
    ARCTIC_CYAN(
        id = "arctic_cyan",
        titleRes = R.string.theme_arctic_cyan,
        title = "❄️ Arctic Cyan",
        primaryColor = Color(0xFF06B6D4),
        secondaryColor = Color(0xFF38BDF8),
        tertiaryColor = Color(0xFF7DD3FC),
        backgroundColor = Color(0xFF050E17),
        surfaceColor = Color(0xFF0A1826),
        cardColor = Color(0xFF10273D),
        accentActiveColor = Color(0xFF06B6D4)
    ),
    CYBER_AMBER(
        id = "cyber_amber",
        titleRes = R.string.theme_amber_neon,
        title = "🌇 Amber Neon",
        primaryColor = Color(0xFFF59E0B),
        secondaryColor = Color(0xFFFBBF24),
        tertiaryColor = Color(0xFFFCD34D),
        backgroundColor = Color(0xFF100C04),
        surfaceColor = Color(0xFF1B1408),
        cardColor = Color(0xFF2B200D),
        accentActiveColor = Color(0xFFF59E0B)
    ),
    CRIMSON_RED(
        id = "crimson_red",
        titleRes = R.string.theme_blood_ruby,
        title = "🩸 Blood Ruby",
        primaryColor = Color(0xFFEF4444),
        secondaryColor = Color(0xFFF87171),
        tertiaryColor = Color(0xFFFCA5A5),
        backgroundColor = Color(0xFF120606),
        surfaceColor = Color(0xFF1C0A0A),
        cardColor = Color(0xFF2E1212),
        accentActiveColor = Color(0xFFEF4444)
    ),
    /**
     * Unlike every other entry, accentActiveColor here repeats the secondaryColor value rather
     * than the primaryColor value.
     */
    STEALTH_MONO(
        id = "stealth_mono",
        titleRes = R.string.theme_black_titan,
        title = "🖤 Black Titan",
        primaryColor = Color(0xFF94A3B8),
        secondaryColor = Color(0xFFCBD5E1),
        tertiaryColor = Color(0xFFE2E8F0),
        backgroundColor = Color(0xFF000000),
        surfaceColor = Color(0xFF0C0E12),
        cardColor = Color(0xFF161A22),
        accentActiveColor = Color(0xFFCBD5E1)
    );

    /** ARGB color Int for notifications. */
    val notifColorInt: Int
        get() = when (this) {
            // Each literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps the low 32
            // bits, so the result is a negative Int holding the same ARGB bits. Only CYBER_VIOLET
            // uses a value that differs from its primaryColor. The when has no else branch, so
            // adding an entry forces a new branch here.
            CYBER_VIOLET -> 0xFF7C3AED.toInt()
            EMERALD_MATRIX -> 0xFF10B981.toInt()
            ARCTIC_CYAN -> 0xFF06B6D4.toInt()
            CYBER_AMBER -> 0xFFF59E0B.toInt()
            CRIMSON_RED -> 0xFFEF4444.toInt()
            STEALTH_MONO -> 0xFF94A3B8.toInt()
        }

    companion object {
        fun fromId(id: String?): BunkerThemePalette {
            // Matching ignores case, so "Arctic_Cyan" gives ARCTIC_CYAN. A null id, or one that
            // matches no entry, returns CYBER_VIOLET.
            return values().find { it.id.equals(id, ignoreCase = true) } ?: CYBER_VIOLET
        }
    }
}
