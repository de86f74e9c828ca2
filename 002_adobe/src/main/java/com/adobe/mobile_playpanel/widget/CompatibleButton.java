/*
 * Compound view that inflates a text label and an icon into itself and switches both between a
 * compatible and an incompatible look. The constructors load the layout and font; setViewState
 * then compares a required API level with the running device's.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.FontManager;

/**
 * @view 用于显示兼容性
 * 
 */
public class CompatibleButton extends LinearLayout {
    TextView compatibleText;
    ImageView compatibleImage;

    public CompatibleButton(Context context) {
        this(context, null);
    }

    public CompatibleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.compatiblebutton, this, true);
        this.compatibleText = (TextView) findViewById(R.id.cb_textview);
        this.compatibleImage = (ImageView) findViewById(R.id.cb_imageview);
        FontManager.changeViewFont(compatibleText, FontManager.ADOBE_CLEAN_REGULAR);
    }

    /**
     * Compatible when the device's SDK_INT is at least the given level, e.g. 21 on a device at 23
     * shows compatible, 24 does not.
     */
    public void setViewState(int compatibleVersion) {
        if (compatibleVersion <= Build.VERSION.SDK_INT) {
            compatibleText.setText(R.string.playpanel_compatible);
            compatibleImage.setBackgroundResource(R.drawable.compatible_true);
        } else {
            compatibleText.setText(R.string.playpanel_incompatible);
            compatibleImage.setBackgroundResource(R.drawable.compatible_false);

        }
    }
}
