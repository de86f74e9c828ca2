/*
 * Each getter returns an Android resource id. There is one picture for each of six text sizes,
 * three line spacings and three margins. There are also backgrounds for the toggles, read-only
 * text fields and list rows, so each id must name a real resource.
 */
package com.bn.nook.reader.commonui;

/**
 * The pictures and backgrounds that a reader gives the text settings view.
 */
public interface ITextSettingsViewStyle {
    int getFontSize1ImageResourceId();

    int getFontSize2ImageResourceId();

    int getFontSize3ImageResourceId();

    int getFontSize4ImageResourceId();

    int getFontSize5ImageResourceId();

    int getFontSize6ImageResourceId();

    int getLineSpace1ImageResourceId();

    int getLineSpace2ImageResourceId();

    int getLineSpace3ImageResourceId();

    int getMargin1ImageResourceId();

    int getMargin2ImageResourceId();

    int getMargin3ImageResourceId();

    int getToggleBackgroundResourceId();

    int getTextFieldReadonlyBackgroundResourceId();

    int getListItemBackgroundResourceId();
}
