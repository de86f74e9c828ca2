package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile_playpanel.R;

/**
 * The class is for display Net-state information in the ViewGroup
 */
public class NetstateLinearLayout extends LinearLayout {

    public static int STATE_VISIBLE_CONNECTED = 0;
    public static int STATE_VISIBLE_DISCONNECTED = 1;
    public static int STATE_INVISIBLE = 2;

    TextView netstate_textView;
    /**
     * status of banner
     */
    private int bannerState = 2; // 2 stands for INVISIBLE

    /**
     * Get status of banner
     */
    public int getBannerState() {
        return bannerState;
    }

    public NetstateLinearLayout(Context context) {
        this(context, null);
    }

    public NetstateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the banner into this layout with attachToRoot true, so netstate_tv_text is a
        // child findViewById can reach.
        LayoutInflater.from(context).inflate(R.layout.netstatelayout, this, true);
    }

    /**
     * Display the layout when connection is lost.
     */
    public void showDisconnected() {
        // show() itself leaves bannerState as it was; the state is set here after the text and
        // colour change.
        show();
        TextView textview = (TextView) findViewById(R.id.netstate_tv_text);
        textview.setText(R.string.playpanel_net_unconnected);
        textview.setBackgroundColor(getResources().getColor(R.color.netstate_net_unconnected_yellow));
        bannerState = STATE_VISIBLE_DISCONNECTED;
    }

    /**
     * Display the layout when connection is established.
     */
    public void showConnected() {
        show();
        TextView textview = (TextView) findViewById(R.id.netstate_tv_text);
        textview.setText(R.string.playpanel_net_connected);
        textview.setBackgroundColor(getResources().getColor(R.color.netstate_net_connected_green));
        bannerState = STATE_VISIBLE_CONNECTED;
    }

    /**
     * Let layout display
     */
    public void show() {
        // Called directly, this makes the view visible but does not change bannerState.
        setVisibility(VISIBLE);
    }

    /**
     * let layout isn't displayed
     */
    public void hide() {
        // INVISIBLE: hidden but still taking layout space.
        setVisibility(INVISIBLE);
        bannerState = STATE_INVISIBLE;
    }
}
