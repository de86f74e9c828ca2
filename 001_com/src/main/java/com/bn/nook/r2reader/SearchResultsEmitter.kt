/*
 * Passes each new list of search locators to the search adapter, together with the current
 * more-results flag.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.flow.FlowCollector
import publication.Locator as i_2

internal class SearchResultsEmitter(private val activity: ReaderActivity) : FlowCollector<List<i_2>> {

    override suspend fun emit(results: List<i_2>) = emitSearchResults(results)

    private suspend fun emitSearchResults(results: List<i_2>) = activity.run {
        Log.d("R2ReaderActivity", "searchLocators model.hasMore.value = ${viewModel.pdpPrompt.value}")
        // It reads pdpPrompt's current value instead of waiting for it, so the results show at
        // once with whatever flag is set.
        searchView.adapter.setResults(results, viewModel.pdpPrompt.value)
    }
}
