/*
 * Runs a GET for the URL passed as the first argument on a background thread; only urlPath[0] is
 * used, and a ConnectionException is logged and gives a null result.
 */
package com.adobe.core.webapis;

import android.os.AsyncTask;

import com.adobe.core.exception.ConnectionException;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.net.URI;

public class AsyncGetResponseTask extends AsyncTask <String, String, String >
{
    @Override
    protected String doInBackground(String... urlPath)
    {
        String response = null;
        URI uri = URI.create(urlPath[0]);
        try
        {
            response = Utils.getResponseContent(uri);
        }
        catch(ConnectionException e)
        {
            PanelLog.printStackTrace(e);
        }
        return response;
    }
}
