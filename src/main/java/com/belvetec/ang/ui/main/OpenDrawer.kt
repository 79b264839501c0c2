/*
 * Opens the drawer with its animation, suspending until it settles open.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
        drawerState.open()
}
