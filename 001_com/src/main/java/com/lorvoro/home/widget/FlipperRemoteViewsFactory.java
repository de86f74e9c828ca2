/*
 * Base for widget collection factories where each list position is a page showing several product
 * covers. getCount divides the items into pages of getNumberOfBookDisplay, and
 * getItems(appWidgetId, position) loads the cover bitmaps for that page, then fills each image
 * slot with its bitmap, a title description and a click fill-in intent carrying the product's EAN
 * and the widget id. Subclasses provide the row layout, the slot count and the final fill intent,
 * and can adjust each filled slot through onItemSet.
 */
package com.lorvoro.home.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.purchase.RecentPurchaseWidgetProvider;
import com.lorvoro.productview.BadgeInfo;

public abstract class FlipperRemoteViewsFactory extends ResultRemoteViewsFactory<Product> {

	public FlipperRemoteViewsFactory(Intent workIntent) {
        super(workIntent);
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last page still shows: 10 items at 4 per page give ceil(2.5) = 3
		// positions.
		return (int) Math.ceil((float) getItems().size() / getNumberOfBookDisplay());
	}

	protected abstract int getItemLayoutId();

	protected abstract int getNumberOfBookDisplay();

	protected int[] getImageIds() {
		// Slot ids exist for 1, 2, 3, 4, 6 or 8 covers per page; any other count falls back to one
		// slot.
		if (getNumberOfBookDisplay() == 1){
			int[] imageIds = { R.id.image0 };
			return imageIds;
		} else if(getNumberOfBookDisplay() == 2) {
			int[] imageIds = { R.id.image0, R.id.image1 };
			return imageIds;
		} else if(getNumberOfBookDisplay() == 3) {
			int[] imageIds = { R.id.image0, R.id.image1, R.id.image2 };
			return imageIds;
		} else if(getNumberOfBookDisplay() == 4) {
			int[] imageIds = { R.id.image0, R.id.image1, R.id.image2,
					R.id.image3 };
			return imageIds;
		} else if(getNumberOfBookDisplay() == 6) {
			int[] imageIds = { R.id.image0, R.id.image1, R.id.image2,
					R.id.image3, R.id.image4, R.id.image5 };
			return imageIds;
		} else if(getNumberOfBookDisplay() == 8) {
			int[] imageIds = { R.id.image0, R.id.image1, R.id.image2,
					R.id.image3, R.id.image4, R.id.image5, R.id.image6,
					R.id.image7 };
			return imageIds;
		}
		int[] imageIds = { R.id.image0 };
		return imageIds;
	}

	@Override
	protected RemoteViews getItems(int appWidgetId, int position) {
		RemoteViews row = new RemoteViews(NookApplication.getContext()
				.getPackageName(), getItemLayoutId());

		if (getItems() != null) {
			int numOfBookDisplay = getNumberOfBookDisplay();
			Bitmap[] bitmaps;
            int[] imageIds = getImageIds();
            // Position 2 with 4 per page covers items 8 to 11; with 10 items, slots 2 and 3 stay
            // empty.
            int start = position * numOfBookDisplay;
			int end = start + numOfBookDisplay;
			int bmpId = 0;
            bitmaps = new Bitmap[numOfBookDisplay];
            // bmpId is the slot index, advancing with i, so bitmaps lines up with imageIds.
            for (int i = start; i < end
                    && i < getItems().size(); i++, bmpId++) {
                try {
                    bitmaps[bmpId] = getProductViewBitmapUtil().loadBitmapFromProductView(
                            NookApplication.getContext(), getItems().get(i),
                            null);
                } catch (SecurityException ex) {
                    Log.d(TAG, "Got security exception:" + ex);
                    try {
                        // Fall back to the PV2 bitmap; start the generator service if none is available yet
                        BadgeInfo badgeInfo = getProductViewBitmapUtil().getBadgeInfoByProduct(getItems().get(i));
                        bitmaps[bmpId] = ProductViewBitmapGeneratorService.getPv2Bitmap(NookApplication.getContext(), badgeInfo);
                        if (null == bitmaps[bmpId]) {
                            startPv2BitmapService();
                        }
                    } catch (Exception ex2) {
                        Log.d(TAG, "Exception:" + ex2);
                    }
                }
			}
			for (int i = start; i < end;) {
				// Each slot has its own try, so one failing slot leaves the others set.
				try {
					if (i >= getItems().size()) {
						// Slots past the end get no bitmap, an empty description and a click
						// intent carrying EAN "-1".
						row.setContentDescription(imageIds[i - start], "");
						row.setOnClickFillInIntent(imageIds[i - start],
								getOnClickIntentByEan("-1", appWidgetId));
					} else {
						row.setImageViewBitmap(imageIds[i - start],
								bitmaps[i - start]);
						Product product = getItems().get(i);
						if (product != null) {
							row.setContentDescription(imageIds[i - start],
									product.getTitle());
							// onItemSet may return a different RemoteViews, which then receives
							// this slot's click intent and all later slots.
							row = onItemSet(product, i - start, row);
							row.setOnClickFillInIntent(imageIds[i - start],
									getOnClickIntentByEan(product.getEan(),
											appWidgetId));
						} else {
							row.setContentDescription(imageIds[i - start], "");
							row.setOnClickFillInIntent(imageIds[i - start],
									null);
						}
					}
				} catch (Exception e) {
				}
				i++;
			}
		}
		return row;
	}

	private Intent getOnClickIntentByEan(String ean, int appWidgetId) {
		Intent ean_intent = new Intent(NookApplication.getContext(),
				RecentPurchaseWidgetProvider.class);
		Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putString("com.lorvoro.home.widget.activeshelf.ean", ean);
		ean_intent.putExtras(extras);
		// The intent targets RecentPurchaseWidgetProvider and holds the widget id and EAN;
		// onSetFillIntent may change or replace it before it is used as the fill-in.
		return onSetFillIntent(ean_intent);
	}
	
	protected RemoteViews onItemSet(Product item, int index, RemoteViews rv) {
		return rv;
	}

	protected abstract Intent onSetFillIntent(Intent intent);
}
