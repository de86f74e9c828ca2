/*
 * Serves as a collector of Int values, sending each emitted value through onProgress to the
 * footer's current page.
 */
package com.bn.nook.r2reader

import mf.FlowCollector

class FooterProgressCollector(private val fragment: VisualReaderFragment) :
    FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        onProgress(value)
    }

    suspend fun onProgress(index: Int) {
        fragment.footerView?.setCurrentPage(index)
    }
}
