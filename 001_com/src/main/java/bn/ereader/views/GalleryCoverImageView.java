/*
 * Draws one cover bitmap, scaled to fit and anchored a gallery margin above the bottom, with an
 * optional badge bitmap scaled onto its top-right corner. The view's size comes only from
 * dimension resources and ignores the parent's specs. setBitmap and setBadge store the bitmaps and
 * trigger a redraw; nothing is drawn until a cover is set.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.lorvoro.app.lib.R;

public class GalleryCoverImageView extends View {
	private Bitmap bmp;
	private Bitmap badge;
	/**
	 * Field initializers run after super(context), so getResources is available here.
	 */
	private int badgeMarginTop = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_top);
	private int badgeMarginRight = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_right);

	public GalleryCoverImageView(Context context) {
		super(context);
	}
	
	public void onDraw(Canvas canvas) {
		if (bmp != null) {
			int w = getWidth();
			int h = getHeight();
			
			int gmargin = getResources().getDimensionPixelSize(R.dimen.gallery_bottom_margin);
			// The cover's height budget leaves one and a half gallery margins free.
			int selfIdealHeight = getHeight() - gmargin - gmargin/2;
			
			float srcW = bmp.getWidth();
			float srcH = bmp.getHeight();

			// A single scale fits the cover within 85% of the width and the height budget, e.g. w
			// 200, budget 300 and a 100x200 cover give min(1.7, 1.5) = 1.5, drawn at 150x300.
			float scale = Math.min(w * 0.85f / srcW, selfIdealHeight / srcH);
			float xOffset = (w - srcW * scale) / 2;
			// The cover's bottom edge sits gmargin above the view's bottom; it is centered
			// horizontally.
			float yOffset = (h - srcH * scale) - gmargin;
			float width  = srcW * scale;
			float height = srcH * scale;
	        
	        Matrix mtx = new Matrix();
	        mtx.postScale(scale, scale);
	        mtx.postTranslate(xOffset, yOffset);
	        
	        Paint p = new Paint();
	        p.setFilterBitmap(true);

	        canvas.drawBitmap(bmp, mtx, p);	
	        
			if (badge != null) {
				float badgeW = badge.getWidth();
				// The badge may take at most half the cover's width and half its height with its
				// aspect ratio kept; its margins are scaled by the same factor, shifting it right
				// of and above the cover's top-right corner.
				float maxBadgeScale = Math.min((width * 0.5f)/badgeW, (height * 0.5f)/badge.getHeight()); 
				float scaledBadgeW = badgeW * maxBadgeScale;
				mtx = new Matrix();
		        mtx.postScale(maxBadgeScale, maxBadgeScale);
		        mtx.postTranslate(
		        		xOffset + width - scaledBadgeW + badgeMarginRight * maxBadgeScale
		        		, yOffset - badgeMarginTop * maxBadgeScale);
		        canvas.drawBitmap(badge, mtx, p);
			}			
		}
    }
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getResources().getDimensionPixelSize(R.dimen.gallery_height);
		int width = getResources().getDimensionPixelSize(R.dimen.gallery_cover_width);
		setMeasuredDimension(width, height);	
	}
	
	public void setBadge(Bitmap b) {
		badge = b;
		invalidate();
	}	
	
	public void setBitmap(Bitmap b) {
		bmp = b;
		requestLayout();
		invalidate();
	}
}
