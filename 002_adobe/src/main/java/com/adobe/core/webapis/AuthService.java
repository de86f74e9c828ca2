/*
 * Logs the user out by posting to two servers in turn: first the back end's logout resource with
 * the usual URIParams, then an external identity service whose query carries a redirect to the
 * back end's logout-complete resource. The result is true when either one answers HTTP 200.
 */
package com.adobe.core.webapis;

import com.adobe.core.exception.ConnectionException;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.net.URI;

import org.apache.http.HttpStatus;

public class AuthService
{
    public static boolean Logout() throws ConnectionException
    {
        boolean success = false;

        try
        {
            URIParams params = new URIParams();
            URI uri;
            /* Call the back-end server to inform of the logout */
            uri = Utils.buildURI(ServerResources.authLogout, null);
            // If this call throws ConnectionException, the second logout is never attempted.
            int respStatusServer = Utils.postResponseStatus(uri, params);

            /* Call the IMS server to inform of the logout */
            String strURI = "https://ims-na1.adobelogin.com/ims/logout/v1/?client_id=YOUR_IMS_CLIENT_ID";
            strURI += "&redirect_uri=" + Utils.buildURI(ServerResources.authLogoutComplete, null);
            strURI += "&access_token=";
            // A malformed URI here is caught below and returns false, even when the first call
            // already got 200.
            uri = new URI(strURI);
            int respStatusIMS = Utils.postResponseStatus(uri, null);


            if ((HttpStatus.SC_OK == respStatusServer) || (HttpStatus.SC_OK == respStatusIMS)) {
                success = true;
            }

            }
        catch (ConnectionException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            PanelLog.printStackTrace(e);
        }

        return success;
    }



}
