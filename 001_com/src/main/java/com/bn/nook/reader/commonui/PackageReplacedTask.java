package com.bn.nook.reader.commonui;

/**
 * The themes that the text settings offer (ReaderCommonUIConstants.UI_THEME_MAP): all reading themes.
 */
class PackageReplacedTask extends ThemeMap {
}
