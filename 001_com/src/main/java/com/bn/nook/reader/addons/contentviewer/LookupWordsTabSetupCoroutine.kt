/*
 * Creates the lookup-words tab view in the navigation bar's context.
 */
package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView

suspend fun AddOnContentViewer.lookupWordsTabSetupCoroutine() {
    lookupWordsTab = CNPLookupWordsTabView(cnpNavbar.context)
}
