/*
 * Toggle button that picks its background, icon pair and label by its view id, then draws the icon
 * and label itself as one centered block. When checked, the label is white and the checked icon is
 * used.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class ToggleButtonCentered extends ToggleButton {

	/**
	 * Icon drawn when unchecked; imageChecked replaces it when checked.
	 */
	private Drawable image;
	private Drawable imageChecked;
	private String text;
	private int padding;
	private int textColor;
	private int fontSize;
	
	/**
	 * super.onDraw is not called, so the button's own text is not drawn here; the background is
	 * still drawn by View.draw before this runs.
	 */
	@Override
    protected void onDraw(Canvas canvas) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		int color = isChecked() ? Color.WHITE : textColor;
		Drawable img = isChecked() ? imageChecked : image;

		Rect bounds = new Rect();
		
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(color);

        if (img != null) 
        {
			int iw = img.getIntrinsicWidth();
			int ih = img.getIntrinsicHeight();

			// icon and text are centered together as one block
			int x = (w - bounds.width() - iw - padding) / 2;
			int y = (h - ih) / 2;

			// Save and restore keep the translate from moving the text drawn afterwards.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			img.setBounds(0, 0, iw, ih);
			canvas.translate(x, y);
			img.draw(canvas);
			canvas.restore();

			x = x + iw + padding;
			// Turns the vertically centered top of the text bounds into the baseline position that
			// drawText expects.
			y = (h - bounds.height()) / 2 + (int) (paint.getTextSize() - paint.descent());

	        canvas.drawText(text, x, y, paint);
		} 
        else 
        {
			int x = (w - bounds.width()) / 2;
			int y = (h - bounds.height()) / 2 + (int) (paint.getTextSize() - paint.descent());

	        canvas.drawText(text, x, y, paint);
        }
    }
       
	public ToggleButtonCentered(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// The id comes from the XML attributes already applied by the super constructor, which is
		// why it can pick resources here.
		int id = this.getId();
		
		setTypeface(EReaderApp.defaultTypeface);
		padding = context.getResources().getDimensionPixelSize(R.dimen.notes_tab_padding);
		fontSize = context.getResources().getDimensionPixelSize(R.dimen.notes_tab_font_size);
		textColor = context.getResources().getColor(R.color.details_tab);
		
		// An id matching none of the three subtabs leaves the background, icons and text unset.
		if (id == R.id.notes_subtab) 
		{
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.notes_highlight_bookmark_left_selector));
			this.image = context.getResources().getDrawable(R.drawable.notes_normal);
			this.imageChecked = context.getResources().getDrawable(R.drawable.notes_pressed);
			this.text = context.getResources().getString(R.string.details_nhb_tab_notes);

		} else 
			if (id == R.id.highlight_subtab) 
		{
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.notes_highlight_bookmark_middle_selector));
			this.image = context.getResources().getDrawable(R.drawable.highlights_normal);
			this.imageChecked = context.getResources().getDrawable(R.drawable.highlights_pressed);
			this.text = context.getResources().getString(R.string.details_nhb_tab_highlights);

		} else 
			if (id == R.id.bookmark_subtab) 
		{
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.notes_highlight_bookmark_right_selector));
			this.image = context.getResources().getDrawable(R.drawable.bookmarks_normal);
			this.imageChecked = context.getResources().getDrawable(R.drawable.bookmarks_pressed);
			this.text = context.getResources().getString(R.string.details_nhb_tab_bookmarks);
		}
	}
}
