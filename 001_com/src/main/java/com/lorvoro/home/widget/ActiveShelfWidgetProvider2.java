/*
 * Same active-shelf widget provider, but it supplies the square layout for the widget.
 */
package com.lorvoro.home.widget;

import com.lorvoro.app.lib.R;

public class ActiveShelfWidgetProvider2 extends ActiveShelfWidgetProvider {

    @Override
    public int getLayoutId() {
        return R.layout.activeshelf_in_square_layout;
    }
}
