package com.bn.nook.reader.epub3.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bn.nook.reader.epub3.interfaces.IViewToGLRenderer;

public class GLLinearLayout extends LinearLayout {
	private IViewToGLRenderer renderer;

	/** Constructors */
	public GLLinearLayout(Context context, AttributeSet attributeset) {
		super(context, attributeset);
	}

	@TargetApi(11)
	public GLLinearLayout(Context context, AttributeSet attributeset,
			int defstyle) {
		super(context, attributeset, defstyle);
	}

	/** Draws into the renderer's canvas, scaled to its width */
	@Override
	public void draw(Canvas canvas) {
		Canvas c = renderer.onDrawViewBegin();
		if (c != null) {
			// For example, a 512-wide renderer canvas and a 1024-wide view give 0.5, so the layout
			// is drawn at half size.
			float ratio = (float) c.getWidth() / (float) canvas.getWidth();
			c.scale(ratio, ratio);
			super.draw(c);
		}
		// Called even when onDrawViewBegin returned null. setViewToGLRenderer must be called before
		// the first draw.
		renderer.onDrawViewEnd();
	}

	/** Set view to renderer */
	public void setViewToGLRenderer(IViewToGLRenderer param) {
		renderer = param;
	}
}
