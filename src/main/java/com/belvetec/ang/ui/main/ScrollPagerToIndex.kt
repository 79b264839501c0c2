package com.belvetec.ang.ui.main

import androidx.compose.foundation.pager.PagerState

/**
 * Always animates and passes targetIndex on without checking it.
 */
private suspend fun scrollPagerToIndex(pagerState: PagerState, targetIndex: Int) {
        pagerState.navigateToPageOptimized(targetIndex, animateAdjacentPage = true)
}
