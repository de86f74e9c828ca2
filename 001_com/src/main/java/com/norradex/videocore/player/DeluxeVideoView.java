package com.norradex.videocore.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.bn.nook.cloud.iface.Log;
import com.norradex.videocore.drm.DrmConfig;
import com.norradex.videocore.drm.DrmScheme;

public class DeluxeVideoView extends VideoView implements IDeluxeVideoView {
    private static final String TAG = DeluxeVideoView.class.getSimpleName();
    /**
     * Starts as UNENCRYPTED; drmConfig stays null until assigned.
     */
    private DrmScheme drmScheme = DrmScheme.UNENCRYPTED;
    private String drmLicenseChallengeData = ""; 
    private DrmConfig drmConfig;
    private Handler handler;

    public DeluxeVideoView(Context context) {
        super(context);
        createHandler();
    }

    public DeluxeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createHandler();
    }

    public DeluxeVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createHandler();
    }

    private Uri videoPath;

    private void setPath(Uri videoPath)
    {
        // Calls super directly; going through this class's setVideoURI would only store the URI
        // and post it to the handler again.
        super.setVideoURI(videoPath);
    }

    // Any message hands the stored URI on to the underlying VideoView.
    private void createHandler()
    {
        // Built without a Looper argument, so it is bound to the thread that constructs the view,
        // and setPath runs on that thread.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                setPath(videoPath);
            }
        };
    }

    public DrmConfig getDrmConfig()
    {
        return drmConfig;
    }

    public DrmScheme getDrmScheme(){return  drmScheme;}

    @Override
    public void setVideoPath(String videoPath)
    {

        // Routes through the overridden setVideoURI, so a path string also reaches the VideoView
        // through the handler.
        setVideoURI(Uri.parse(videoPath));
    }

    // Stores the URI; it reaches the VideoView through the handler.
    @Override
    public void setVideoURI(Uri videoPath)
    {

        this.videoPath = videoPath;
        handler.sendEmptyMessage(0);
    }

    @Override
    public void start()
    {
        Log.d(TAG, "About to Start...");
        super.start();
        Log.d(TAG, "Video Started");
    }

    @Override
    public void stopPlayback()
    {
        super.stopPlayback();
    }

    @Override
    public void suspend()
    {
        super.suspend();
    }

    @Override
    public void resume()
    {
        super.resume();
    }
}
