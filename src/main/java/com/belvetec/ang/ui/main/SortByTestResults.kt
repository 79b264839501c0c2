/*
 * Runs the internal sort, then clears the group cache under its mutex and rebuilds the group tabs;
 * cancellation is rethrown, and other failures are logged and toasted.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.sortByTestResults() {
    try {
        sortByTestResultsInternal()
        cacheMutex.withLock { groupDataCache.clear() }
        setupGroupTab(true)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        LogUtil.e("com.bunker.vpn", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}
