/*
 * Hosts a layout inflated from res, given the supplied background, inside an inner frame that is
 * centered in this view with a fixed aspect ratio. onMeasure computes xMargin and yMargin and
 * onLayout places the frame with them, so layout relies on a prior measure pass.
 */
package bn.ereader.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class DetailsView extends FrameLayout {

    private FrameLayout frame;
    private int xMargin;
    private int yMargin;


    public DetailsView(Context context, int res, int background) {

        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        frame = new FrameLayout(context);
        addView(frame);

        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(service);
        View v = li.inflate(res, null);
        v.setBackgroundResource(background);
        frame.addView(v);
    }

    @Override    
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {

        // Insets the frame by the margins from the last onMeasure, in this view's own coordinates.
        frame.layout(xMargin, yMargin, right - left - xMargin, bottom- top -yMargin);   
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Margin of 2.5% of the smaller dimension.
        float margin = Math.min(width, height) * 25/1000;

        // Available size minus two margins.
        float avail_w = width - 2f*margin;
        float avail_h = height - 2f*margin;

        // The orientation follows the available area: taller than wide counts as portrait.
        boolean portrait = (avail_w < avail_h);

        // Aspect ratio of the inner frame.
        float aspect;
        if (portrait) {
            aspect = 1.3f;
        } else {
            aspect = 1.2f;
        }

        // The frame's short side is the smaller available side and its long side is aspect times
        // that, capped at the larger side. Portrait 800x1280: the margin is 20 (integer math), the
        // available area 760x1240, and the frame 760 by 988, giving xMargin 20 and yMargin 146.
        float frame_width = Math.min(avail_w, avail_h);
        float frame_height = Math.min(aspect * frame_width, Math.max(avail_w, avail_h));

        int frame_center_x;
        int frame_center_y;

        // In landscape the frame's short side runs vertically, so its centering uses height for
        // the short side and width for the long side, and the results are swapped into the margins
        // below. Landscape 1280x800: the frame is 912 by 760, with xMargin (1280-912)/2 = 184 and
        // yMargin 20.
        if (portrait) {
            frame_center_x = (width - (int) frame_width) / 2;
            frame_center_y = (height - (int) frame_height) / 2;
        } else {
            frame_center_x = (height - (int) frame_width) / 2;
            frame_center_y = (width - (int) frame_height) / 2;                
        }

        xMargin = portrait ? frame_center_x : frame_center_y; 
        yMargin = portrait ? frame_center_y : frame_center_x; 


        // Measure the inner frame.
        int frame_width_measure = MeasureSpec.makeMeasureSpec(width - xMargin*2, MeasureSpec.EXACTLY);
        // The frame is measured exactly to the size left inside both margins, so it matches the
        // rectangle that onLayout gives it.
        int frame_height_measure = MeasureSpec.makeMeasureSpec(height - yMargin*2, MeasureSpec.EXACTLY);
        frame.measure(frame_width_measure, frame_height_measure);

        // Tell the parent what we are.
        setMeasuredDimension(width, height);
    }    
}
