/*
 * Hosts the Wi-Fi download prompt's content view inside a transparent ScrollView. The view fills
 * whatever size it is given, measures the content at a fixed width capped by the screen, and
 * centers it both ways.
 */
package bn.ereader.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorvoro.app.lib.R;

public class DownloadOverWiFiDialog$DownloadOverWiFiView extends ScrollView {
    private DialogContentView content;
    final DownloadOverWiFiDialog owner;

    public DownloadOverWiFiDialog$DownloadOverWiFiView(DownloadOverWiFiDialog owner, Context context) {
        super(context);
        this.owner = owner;
        setBackgroundColor(0);
        // -2 is WRAP_CONTENT for both sides and gravity 17 is CENTER.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = 17;
        setLayoutParams(params);
        content = new DialogContentView(owner, context);
        addView(content);
    }

    // Centers the content inside the available area
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        // Example: a 1000 px wide area with 600 px of content gives left = 200, leaving 200 px on
        // each side. A negative result means the content is wider than the area.
        int left = ((r - l) - w) / 2;
        int top = ((b - t) - h) / 2;
        content.layout(left, top, left + w, top + h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Resources resources = getResources();
        int contentWidth = resources.getDimensionPixelSize(R.dimen.download_over_wifi_dialog_width);
        DisplayMetrics dm = resources.getDisplayMetrics();
        // At most 95% of the shorter screen side
        int widthLimit = (Math.min(dm.heightPixels, dm.widthPixels) * 95) / 100;
        // The width is forced to the smaller of the resource width and the cap; on a 1080 x 1920
        // screen the cap is 1026 px. Integer.MIN_VALUE is the AT_MOST mode, so the content may
        // take up to the full height.
        this.content.measure(MeasureSpec.makeMeasureSpec(Math.min(contentWidth, widthLimit), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
        setMeasuredDimension(width, height);
    }
}
