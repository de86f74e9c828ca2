/*
 * Supplies a widget flipper with recently purchased products. It reads the display and maximum
 * counts from integer resources, names the item layout, tags each fill-in intent with the
 * recent-purchase widget type, and loads items from the manager's recent-purchase query.
 */
package com.lorvoro.home.widget.purchase;

import android.content.Intent;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.FlipperRemoteViewsFactory;
import com.lorvoro.home.widget.ResultRemoteViewsFactory;

import java.util.ArrayList;
import java.util.List;

class RecentPurchaseRemoteViewsFactory extends FlipperRemoteViewsFactory {

    public RecentPurchaseRemoteViewsFactory(Intent intent) {
        super(intent);
    }

    @Override
    protected int getNumberOfBookDisplay() {
        return NookApplication.getContext().getResources().getInteger(R.integer.recent_purchase_widget_display_count);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.recent_purchase_item;
    }

    @Override
    protected Intent onSetFillIntent(Intent intent) {
        intent.putExtra("extra_widget_type", "type_recently_purchase");
        return intent;
    }

    @Override
    protected List<Product> loadItems() {
        // Any exception from the query, such as when the database is not yet created, is logged
        // and turned into an empty list, so the widget shows no items instead of failing.
        try {
            return getManager().queryRecentPurchase();
        }catch (Exception e) {
            Log.e(ResultRemoteViewsFactory.TAG, "load recent fail. Db may not be created");
            return new ArrayList<>();
        }
    }

    @Override
    protected int getMaxItem() {
        return NookApplication.getContext().getResources().getInteger(R.integer.recen_purcahse_widget_max);
    }
}
