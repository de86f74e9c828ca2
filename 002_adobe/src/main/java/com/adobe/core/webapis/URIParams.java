/*
 * Collects name/value pairs for one request and seeds them with identity: every instance starts
 * with clientid, and requests other than app verify also get userid and, when a client token
 * exists, token. Utils request calls take the list, and toString renders it as a UTF-8
 * form-encoded string.
 */
package com.adobe.core.webapis;

import com.adobe.app.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class URIParams {
    private List<BasicNameValuePair> params;

    public URIParams() { this(null); }

    public URIParams(String uri)
    {
        this.params = new ArrayList<BasicNameValuePair>();

        String clientid = AppManager.getClientID();

        this.add("clientid", clientid);

        // Append the user ID on appropriate requests, rather than making individual
        // calls to this.add("userid", "p" + clientID) in each static method
        if (uri == null || !uri.contains(ServerResources.appVerify))
        {
            // The user id is the client id with p in front, so client id 42 yields userid p42.
            this.add("userid", "p" + clientid);

            String clientToken = AppManager.getClientToken();
            if (clientToken != null && !clientToken.equals("")) {
                this.add("token", AppManager.getClientToken());
            }
        }
    }

    public void add(String key, String value) {
        this.params.add(new BasicNameValuePair(key, value));
    }

    @Override
    public String toString() {
        // Pairs are joined with & and percent-encoded, for example clientid=42&userid=p42.
        String strParams = URLEncodedUtils.format(this.params, "UTF-8");
        return strParams;
    }

    /**
     * The live list is returned, so a caller adding to it changes this object.
     */
    public List<BasicNameValuePair> getParams() {
        return this.params;
    }

}
