// Stand-in for the Airship SDK's notification look (com.urbanairship.push.notifications.DefaultNotificationFactory):
// the small icon and accent colour of the notifications that pushes post.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {
    private final Context mContext;
    private int mSmallIconId;
    private int mColor;

    public DefaultNotificationFactory(Context context) {
        mContext = context;
    }

    public void setSmallIconId(int smallIconId) {
        mSmallIconId = smallIconId;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
