package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver

/**
 * A server waiting for the remove confirmation: its guid and the name the dialog shows.
 */
data class ServerDeleteTarget(
    val guid: String,
    val name: String
) {
    companion object {
        /**
         * Saves the target as [guid, name]; a null target saves nothing and restores as null.
         */
        val saver: Saver<ServerDeleteTarget?, ArrayList<String>> = Saver(
            save = { target -> target?.let { arrayListOf(it.guid, it.name) } },
            restore = { saved -> if (saved.size == 2) ServerDeleteTarget(saved[0], saved[1]) else null }
        )
    }
}
