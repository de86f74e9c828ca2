package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.model.product.Product;

/**
 * The title and the author of the product on its details page.
 */
public class TitleAuthorView extends LinearLayout {
    private final TextView titleView;
    private final TextView authorView;

    public TitleAuthorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        titleView = new TextView(context);
        titleView.setTextSize(20f);
        authorView = new TextView(context);
        authorView.setTextSize(16f);
        addView(titleView);
        addView(authorView);
    }

    /** In the library-only mode the title is the library's, which a sideloaded file may lack an author for. */
    public void init(Product product, boolean lockerOnlyMode) {
        titleView.setText(product.getTitle());
        String author = product.getAuthor();
        authorView.setText(author);
        authorView.setVisibility(TextUtils.isEmpty(author) ? GONE : VISIBLE);
    }
}
