/*
 * Immutable value holding one service entry's id, name, icon string, Compose color and
 * availability flag.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.graphics.Color

data class BunkerServiceItem(
    val id: String,
    val name: String,
    val icon: String,
    val color: Color,
    val isAvailable: Boolean
)
