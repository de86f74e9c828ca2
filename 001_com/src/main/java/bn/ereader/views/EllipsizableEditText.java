/*
 * Text field that, while disabled, shows its text wrapped in double quotes and shortened with
 * "..." to fit its width, and shows the full text again once enabled. originalText holds the full
 * text, isEllipsize records that the shortened form is on screen, and isStale records that setText
 * changed the text since then. onDraw does the shortening, setEnabled(true) undoes it, and the
 * saved state carries the full text.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.EditText;

import bn.ereader.util.DebugLog;

public class EllipsizableEditText extends EditText {

	private boolean isEllipsize;
	private String TAG = "EllipsizableEditText";
	private String originalText;
	private boolean isStale = false;

	public EllipsizableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "EllipsizableEditText 2");
		}
	}

	public EllipsizableEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "EllipsizableEditText 3");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "onDraw getText().toString() "
					+ getText().toString() + " isStale :" + isStale
					+ " isEllipsize :" + isEllipsize);
		}
		// Shortens only while disabled and only once per text: after a run isEllipsize is true, so
		// later draws skip this block until setText marks the text stale or setEnabled(true)
		// restores it.
		if (!isEnabled() && (isStale || !isEllipsize)) {
			isStale = false;
			originalText = getText().toString().trim();
			float width = getMeasuredWidth() - this.getPaddingLeft()
					- this.getPaddingRight();

			String ellipsizedText = "";

			if (DebugLog.enabled) {
				DebugLog.log(TAG, "onDraw getWidth() " + getWidth() + " width "
						+ width + " Text width "
						+ getPaint().measureText(getText().toString())
						+ "   .... width " + getPaint().measureText("...."));
			}

			float textWidth = getPaint().measureText(getText().toString());

			if (textWidth >= width) {
				for (char singleChar : getText().toString().toCharArray()) {
					if (getPaint().measureText(
							ellipsizedText + singleChar + "...\"\"") >= width) {
						break;
					}
					ellipsizedText += singleChar;
				}

				if (DebugLog.enabled) {
					DebugLog.log(TAG, "onDraw ellipsizedText "
							+ getPaint().measureText(ellipsizedText));
				}
				ellipsizedText = ellipsizedText.trim() + "...";
			} else {
				ellipsizedText = getText().toString().trim();
			}
			isEllipsize = true;
			// Text that already fits is still wrapped in quotes; super.setText bypasses this
			// class's setText, so originalText keeps the unquoted text.
			super.setText("\"" + ellipsizedText + "\"");

		}
		super.onDraw(canvas);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			originalText = bundle.getString("stateToSave");
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
			super.setText(originalText);
			// The restored text is full length, and clearing isEllipsize lets the next disabled
			// draw shorten it again.
			isEllipsize = false;
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		// Saves the full text rather than the quoted short form whenever the short form is
		// showing.
		bundle.putString("stateToSave", isEllipsize ? originalText : getText().toString());

		return bundle;
	}

	public void setText(String string) {

		// This overloads setText for String arguments only; null, or text equal to the current
		// text ignoring case, is dropped and leaves the flags unchanged.
		if (string != null && !string.equalsIgnoreCase(getText().toString())) {
			originalText = string.trim();
			isStale = true;
			isEllipsize = false;
			super.setText(originalText);
		}

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "setText  isStale :" + isStale + " setText"
					+ string);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled && isEllipsize) {
			isEllipsize = false;
			super.setText(originalText);
		}
	}

}
