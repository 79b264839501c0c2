package com.belvetec.ang.ui.main

import androidx.compose.foundation.pager.PagerState

/**
 * Passes targetIndex on without checking it; navigateToPageOptimized clamps it and animates only
 * a move to an adjacent page.
 */
private suspend fun scrollPagerToIndex(pagerState: PagerState, targetIndex: Int) {
        pagerState.navigateToPageOptimized(targetIndex, animateAdjacentPage = true)
}
