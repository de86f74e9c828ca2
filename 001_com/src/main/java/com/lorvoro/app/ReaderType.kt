/*
 * Lists the reader kinds, with NONE meaning no reader.
 */
package com.lorvoro.app

enum class ReaderType {
    NONE,
    EPUB_READER,
    DRP_READER
}
