/*
 * Forwards the given list and the string "highlights" to navigator.h.
 */
package com.bn.nook.r2reader

import fk.a_2
import fk.c

class CollectHighlights(private val navigator: a_2) {

    suspend operator fun invoke(list: List<c>) {

        navigator.h(list, "highlights")
    }
}
