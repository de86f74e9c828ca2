/*
 * A footer view for EPD lists that keeps all EpdListFooterView behavior and only supplies the
 * epd_list_tiny_footer layout through getFooterLayout, with each constructor forwarding to the
 * parent.
 */
package com.lorvoro.lib.epdcommon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvoro.app.lib.R;

public class EpdListTinyFooterView extends EpdListFooterView {
    public EpdListTinyFooterView(Context context) {
        super(context);
    }

    public EpdListTinyFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpdListTinyFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getFooterLayout() {
        return R.layout.epd_list_tiny_footer;
    }
}
