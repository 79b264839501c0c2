/*
 * Closes the drawer with its animation, suspending until it settles closed.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
        drawerState.close()
}
