package com.bn.nook.reader.commonui;

/**
 * The themes that the text settings list, by id: the same as the reader's themes.
 */
class PackageReplacedTask extends ThemeMap {
}
