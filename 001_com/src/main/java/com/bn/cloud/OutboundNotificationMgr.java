/*
 * Serves as the process-wide front end to the notification queue. add stores a notification, get
 * hands out up to ten due entries, and update settles each one, deleting it on success or
 * returning it to the queue on failure. initialize must run before instance() returns non-null.
 */
package com.bn.cloud;

import android.content.Context;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ConnectivityWatcher;

import java.util.List;

public class OutboundNotificationMgr
{
    private static OutboundNotificationMgr _instance     = null;    
    private          volatile boolean      _isConnected  =  false;
    
    private NotificationDatabase _db = null;
    private final Context _ctx;
    
    public static void initialize(Context ctx)
    {
        _instance = new OutboundNotificationMgr(ctx);
    }
    
    public static OutboundNotificationMgr instance()
    {
        return(_instance);
    }

    public long add(BnNotification ntf)
    {
        Log.d("BnCloudRequest-ntf", "Adding notification " + ntf);
        return (ntf != null ? _db.insert(ntf) : -1L);
    }
    
    public List<NotificationDatabase.Entry> get()
    {
        return(_db.acquire(10));
    }

    public void update(long id, boolean success)
    {
        if( success )
        {
            _db.delete(id);
        }
        else
        {
            // Failures while offline are not counted and leave the row due again at once; only
            // failures while connected add an attempt and a backoff.
            _isConnected = ConnectivityWatcher.isNetworkConnected(_ctx);
            int numTries = _db.release(id, _isConnected);
            // Attempts start at 1, so deletion follows the tenth counted failure.
            if( numTries > 10 )
                _db.delete(id);
        }
    }
    
    private OutboundNotificationMgr(Context ctx)
    {
        _ctx = ctx;
        _db = new NotificationDatabase(ctx);
    }
}
