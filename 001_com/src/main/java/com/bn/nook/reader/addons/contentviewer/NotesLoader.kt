/*
 * Builds a copy-on-write annotation list from the activity's bookmark store.
 */
package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.NotesLoader(): java.util.concurrent.CopyOnWriteArrayList<model.AnnotationItem> {
    return com.bn.nook.reader.util.ReaderHelper.buildAnnotationList(manager.activity.bookmarkStore)
}
