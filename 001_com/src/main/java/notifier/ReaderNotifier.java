package notifier;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.app.NookApplication;

/**
 * Tells the home-screen widgets that the open book's reading place changed, so the current-read
 * widget shows it. There is none before the application has its context.
 */
public final class ReaderNotifier {
    private static final String ACTION_REFRESH = "com.lorvoro.home.widget.ACTION_REFRESH";
    private static ReaderNotifier sInstance;

    private final Context mContext;

    private ReaderNotifier(Context context) {
        mContext = context;
    }

    public static synchronized ReaderNotifier getInstance() {
        if (sInstance == null && NookApplication.getContext() != null) {
            sInstance = new ReaderNotifier(NookApplication.getContext());
        }
        return sInstance;
    }

    public void notifyUpdate() {
        mContext.sendBroadcast(new Intent(ACTION_REFRESH).setPackage(mContext.getPackageName()));
    }
}
