/*
 * A vertical layout with a clickable header, a progress spinner and a horizontal list of product
 * cells. init inflates the layout and attaches a ShopGalleryTouchHandler to the list. Item clicks
 * are routed through that handler rather than set on the list directly. A header click is
 * forwarded to the see-all listener. setProducts copies the product list into an adapter whose
 * cells are ProductView2 views tagged with each product's EAN.
 */
package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.common.util.ShopUtil;
import com.lorvoro.productview.ProductView2;

import java.util.ArrayList;
import java.util.List;

public class ProductGallery extends LinearLayout implements View.OnClickListener {

	private LayoutInflater mInflater;
	private HorizontalListView2 mGallery;
	private TextView mTextView;
	private OnSeeAllClickListener mSeeAllClickListener;
	/**
	 * Kept for reference only. Delivery happens through the touch handler it is passed to.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private ProgressBar mProgress;
	/**
	 * Owns touch handling on the gallery and receives the item click listener in
	 * setOnItemClickListener.
	 */
	private ShopGalleryTouchHandler mShopGalleryTouchhandler;
	public interface OnSeeAllClickListener {

		public void onSeeAllClick();

	}

	public ProductGallery(Context context) {
		super(context);
		init(context);
	}

	public ProductGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mInflater = LayoutInflater.from(context);
		// Inflating with attachToRoot true places the layout's children inside this view, which is
		// what lets the findViewById calls below find them.
		mInflater.inflate(R.layout.product_gallery, this, true);
		mGallery = (HorizontalListView2) findViewById(R.id.products_gallery);
		mTextView = (TextView) findViewById(R.id.text_header);
		mTextView.setOnClickListener(this);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mShopGalleryTouchhandler = new ShopGalleryTouchHandler(context, mGallery);
		mGallery.setOnTouchListener(mShopGalleryTouchhandler);
		mGallery.setDisallowParentInterceptTouchWhenScroll(true);
	}

	public void setTitle(final String title) {
		// A null or empty title leaves the header's current text unchanged.
		if (!TextUtils.isEmpty(title)) {
			mTextView.setText(title);
		}
	}
	
	public void setProgressSpinner(boolean showSpinner) {
	    mProgress.setVisibility(showSpinner ? VISIBLE : GONE);
	}

	public void setProducts(final List<ProductInfo.ProductV2> products) {
		for (ProductInfo.ProductV2 p : products) {
			if (p.getProductTypeValue() != 4) {
				break;
			}
		}
		// Passes the related-titles gallery width from resources, in pixels, to the two-argument
		// overload.
		setProducts(products, getContext().getResources().getDimensionPixelSize(R.dimen.related_titles_gallery_width));
	}

	public void setProducts(final List<ProductInfo.ProductV2> products, final int galleryItemWidth) {
		// The list is copied into a new ArrayList so the adapter never shares the caller's list.
		// For an empty list no adapter is set, and any earlier adapter stays in place.
		ProductListAdapter adapter = new ProductListAdapter(getContext(), new ArrayList<ProductInfo.ProductV2>(products));
		if (adapter.getCount() > 0)
			mGallery.setAdapter(adapter);
	}

	public static class ProductListAdapter extends ArrayAdapter<ProductInfo.ProductV2> {

        public ProductListAdapter(Context context, List<ProductInfo.ProductV2> products) {
            // The layout resource id is 0 because getView builds every cell itself.
            super(context, 0, products);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are cast to ProductView2 below. This holds because every cell is
            // created here.
            if (convertView == null) {
                convertView = new ProductView2(getContext(), parent, ProductView2.ProductMix.MIXED, 4);
            }

            // The tag carries the product EAN so that click handling can tell which product a cell
            // shows.
            convertView.setTag(getItem(position).getEan());

            ShopUtil.applyBadgeInfoFromProductV2((ProductView2) convertView, getItem(position));

            return convertView;
        }
    }

	public void setSeeAllClickListener(final OnSeeAllClickListener onSeeAllClickListener) {
		mSeeAllClickListener = onSeeAllClickListener;
		if (mSeeAllClickListener != null) {
			// Shows the go-to arrow at the right end of the header to indicate it is tappable.
			mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bn_ic_go_to, 0);
			// Deferred with post so getHitRect runs after layout; before layout the rect would be
			// empty. For example, a header at (0,0,300,40) gets a touch area of (0,-20,400,60).
			post(new Runnable() {
				public void run() {
					final Rect r = new Rect();
					mTextView.getHitRect(r);
					r.top -= 20;
					r.bottom += 20;
					r.right += 100;
					final TouchDelegate touchDelegate = new TouchDelegate(r, mTextView);
					setTouchDelegate(touchDelegate);
				}
			});
		} else {
			setTouchDelegate(null);
		}
	}

	

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        mShopGalleryTouchhandler.setOnItemClickListener(mOnItemClickListener);        
    }

	public void onClick(View v) {
		// Only the header registers this view as its click listener.
		if (v.getId() == R.id.text_header) {
			if (mSeeAllClickListener != null)
				mSeeAllClickListener.onSeeAllClick();
		}
	}

	public int getCount() {
		// Returns 0 when the list or its adapter is missing, for example before any non-empty
		// product list was set.
		return mGallery == null ? 0 : mGallery.getAdapter() == null ? 0 : mGallery.getAdapter().getCount();
	}

}
