/*
 * Draws a book cover bitmap scaled into the space inside shadow margins and aligned to the bottom,
 * with a shadow drawable behind it and an optional badge on its top-right corner. onDraw paints
 * everything itself and never calls the ImageView's own drawing, so any ImageView drawable is not
 * shown. Nothing is drawn until setBitmap supplies a cover.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

public class ListCoverView extends ImageView {
	private Bitmap cover;
	private Bitmap badge;
	private Drawable shadow;
	private int badgeMarginTop;
	private int badgeMarginRight;

	public ListCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadow = context.getResources().getDrawable(R.drawable.bookshadow);
		badgeMarginTop = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_top);
		badgeMarginRight = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_right);
	}

	public void onDraw(Canvas canvas) {
		if (cover != null) {
			int smargin = getResources().getDimensionPixelSize(R.dimen.list_cover_shadow_margin);
			int smarginBottom = getResources().getDimensionPixelSize(R.dimen.list_cover_shadow_margin_bottom);
			
			int w = getWidth();
			int h = getHeight();
			
			float srcW = cover.getWidth();
			float srcH = cover.getHeight();
			// The scale fits the cover inside the side margins and the top and bottom shadow
			// margins, e.g. w 120, h 160, smargin 10, bottom 20 and a 100x200 cover give min(1.0,
			// 0.65) = 0.65, drawn at 65x130.
			float scale = Math.min((w - smargin*2)/srcW, (h - smargin - smarginBottom)/srcH);
			float width = srcW * scale;
			float height = srcH * scale;
			float left = (w - width)/2;
			// The cover is centered horizontally and its bottom sits smarginBottom above the
			// view's bottom.
			float top = (h - height) - smarginBottom;
			
			if (shadow != null) {
				// Save and restore keep the translate below from moving the cover and badge, whose
				// matrices assume an untranslated canvas.
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				// The shadow box reaches smargin past the cover on the left, right and top and
				// smarginBottom below it, ending at the view's bottom edge.
				float sh = height + smargin + smarginBottom; 
				shadow.setBounds(0, 0, (int)(width + smargin * 2), (int)sh);
				canvas.translate(left - smargin, h - sh);
				shadow.draw(canvas);
				canvas.restore();
			}			
			
			Paint p = new Paint();
	        p.setFilterBitmap(true);
	        Matrix mtx = new Matrix();
	        mtx.postScale(scale, scale);
	        mtx.postTranslate(left, top);
			canvas.drawBitmap(cover, mtx, p);
			
			if (badge != null) {
				float badgeW = badge.getWidth();
				// The badge is capped at half the cover's width and half its height with its
				// aspect ratio kept, and its margins scale with it.
				float maxBadgeScale = Math.min((width * 0.5f)/badgeW, (height * 0.5f)/badge.getHeight()); 
				float scaledBadgeW = badgeW * maxBadgeScale;
				mtx = new Matrix();
		        mtx.postScale(maxBadgeScale, maxBadgeScale);
		        mtx.postTranslate(
		        		left + width - scaledBadgeW + badgeMarginRight * maxBadgeScale
		        		, top - badgeMarginTop * maxBadgeScale);
		        canvas.drawBitmap(badge, mtx, p);
			}
		}
    }
	
	public void setBadge(Bitmap b) {
		badge = b;
		invalidate();
	}	
	
	public void setBitmap(Bitmap b) {
		cover = b;
		requestLayout();
		invalidate();
	}
	
}
