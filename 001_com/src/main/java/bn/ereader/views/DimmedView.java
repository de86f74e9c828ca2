/*
 * Covers its whole area with translucent black, alpha 160 of 255 (about 63% opaque), to dim
 * whatever lies beneath; it has no state and draws nothing else.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DimmedView extends View {
	public DimmedView(Context context) {
		super(context);
	}

	public DimmedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas c) {
		Paint background = new Paint();
		background.setARGB(160, 0, 0, 0);
		int w = getWidth();
		int h = getHeight();
		c.drawRect(new Rect(0, 0, w, h), background);
	}
}
