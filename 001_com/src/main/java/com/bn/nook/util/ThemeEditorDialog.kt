/*
 * Empty interface that requires no members of its implementers.
 */
package com.bn.nook.util

interface ThemeEditorDialog {

}
