/*
 * Static calls for user endpoints, among them verifying a client token, reading the profile,
 * saving settings, sending feedback and fetching the live activity feed. Each builds its
 * parameters with URIParams and its URI from a ServerResources path through Utils; getInfo and
 * getLiveFeed put the parameters in a GET query, and the others post them. ConnectionException
 * and, for verify, MainActivity.OutdatedAPIException reach the caller; any other exception is
 * logged and leaves null or false.
 */
package com.adobe.core.webapis;

import com.adobe.core.entity.ClientUserItem;
import com.adobe.core.entity.LiveFeedItem;
import com.adobe.core.entity.UserItem;
import com.adobe.core.entity.UserStatsItem;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.webapis.adapter.LiveFeedAdapter;
import com.adobe.core.webapis.adapter.UserItemAdapter;
import com.adobe.mobile_playpanel.MainActivity;
import com.adobe.mobile_playpanel.util.PanelLog;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;

public class UserService {

	public static String verify(String clientToken, String clientID) throws ConnectionException, MainActivity.OutdatedAPIException
	{
		String verifiedClientUserID = null;

        try
        {
            // Passing the verify path makes URIParams leave out userid and token, so only clientid
            // and the token under test, clienttoken, are sent.
            URIParams params = new URIParams(ServerResources.appVerify);
            params.add("clienttoken", clientToken);

            URI uri = Utils.buildURI(ServerResources.appVerify, null);
            String resp = Utils.postResponseContent(uri, params);
                                    
            // A null body leaves the result null; otherwise the client user id parsed from a
            // ClientUserItem is returned and written to the debug log.
            if(resp != null)  {
		verifiedClientUserID = Utils.createFromJson(resp, ClientUserItem.class).getClientUserID();
                PanelLog.Debug("Verify",verifiedClientUserID);
            }
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        // This exception needs to propagate out.
        catch(MainActivity.OutdatedAPIException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            PanelLog.printStackTrace(e);
        }

		return verifiedClientUserID;
	}

	public static UserItem getInfo() throws ConnectionException
	{
		UserItem user = null;

        try
        {
            URIParams params = new URIParams();
            // getInfo sends only the identity pairs that URIParams adds, in the query of a GET.
            URI uri = Utils.buildURI(ServerResources.userGetInfo, params);

            String resp = Utils.getResponseContent(uri);

            // The profile is unpacked from a UserItemAdapter; any failure, parsing included, is
            // logged and returns null.
            user = Utils.createFromJson(resp, UserItemAdapter.class).getUser();
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            PanelLog.printStackTrace(e);
        }

		return user;
	}

	public static UserStatsItem getStats(String token, String userid)
	{
		UserStatsItem userStats = null;

		return userStats;
	}

	public static boolean setSettings(boolean allowAutoAdd, boolean allowSharing) throws ConnectionException
	{
		boolean success = false;

		try
		{

			URIParams params = new URIParams();
			// The two flags become the literal strings true or false, while
			// allowBookmarkedGameShare and logoutFromBrowser are always sent as true.
			params.add("allowAutomaticAdd", (allowAutoAdd == true) ? "true" : "false");
			params.add("allowActivityShare", (allowSharing == true) ? "true" : "false");
			params.add("allowBookmarkedGameShare", "true");
			params.add("logoutFromBrowser", "true");

			URI uri = Utils.buildURI(ServerResources.userSetSettings, null);
			int respStatus = Utils.postResponseStatus(uri, params);

			// Only HTTP 200 counts; any other status returns false without an exception.
			if (HttpStatus.SC_OK == respStatus)
			{
				success = true;
			}
		}
		catch(ConnectionException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			PanelLog.printStackTrace(e);
		}

		return success;
	}


    /**
     * Sends the user's feedback: its type ("problem" or "suggestion"), a title and the text.
     * Succeeds on HTTP 200. The request names the user through URIParams, like every other call.
     */
    public static boolean setFeedback(String token, String userid, String type, String title, String content) throws ConnectionException
    {
        boolean success = false;

        try
        {
            URIParams params = new URIParams();
            params.add("type", type);
            params.add("title", title);
            params.add("content", content);

            URI uri = Utils.buildURI(ServerResources.userSetFeedback, null);
            // The status collapses to a boolean, so the caller cannot tell a 400 from a 500.
            success = HttpStatus.SC_OK == Utils.postResponseStatus(uri, params);
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        catch (Exception e)
        {
            PanelLog.printStackTrace(e);
        }

        return success;
    }

    /**
     * Requests feed activities with the formatted timestamp, platform android and genre all as
     * query parameters.
     */
    public static List<LiveFeedItem> getLiveFeed(Date timestamp) throws ConnectionException {
        List<LiveFeedItem> activities = null;

        try
        {
            // HH is a 24-hour field, so 14:05:09 is sent as 14:05:09, always with ASCII digits.
            SimpleDateFormat dateFormat = new SimpleDateFormat(ServerInfo.DATE_FORMAT, Locale.US);

            URIParams params = new URIParams();
            params.add("timestamp", dateFormat.format(timestamp));
            params.add("platform", "android");
            params.add("genre", "all");

            URI uri = Utils.buildURI(ServerResources.userGetLiveFeed, params);
            String resp = Utils.getResponseContent(uri);

            // Returns null, not an empty list, when the request or the parsing fails with anything
            // other than ConnectionException.
            activities = Utils.createFromJson(resp, LiveFeedAdapter.class).getActivities();
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            PanelLog.printStackTrace(e);
        }

        return activities;
    }


}
