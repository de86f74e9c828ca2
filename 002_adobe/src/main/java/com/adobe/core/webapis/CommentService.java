/*
 * Static wrappers for the comment endpoints. add, edit, delete and reportAbuse each post their
 * fields as a form body and report success only on HTTP 200, while getForGame fetches a game's
 * comments with a GET and unpacks them from a CommentItemAdapter. In every method a
 * ConnectionException reaches the caller and other exceptions are logged, leaving false or null.
 */
package com.adobe.core.webapis;

import com.adobe.core.entity.CommentItem;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.exception.DataTransferException;
import com.adobe.core.webapis.adapter.CommentItemAdapter;
import com.adobe.mobile_playpanel.util.PanelLog;
import com.google.gson.JsonParseException;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpStatus;

public class CommentService {

	/**
	 * Posts gameid and comment next to the client id, user id and token that URIParams adds; any
	 * status other than 200, such as 404, returns false.
	 */
	public static boolean add(String gameID, String comment) throws ConnectionException
	{
		boolean success = false;

		try
		{
			URIParams params = new URIParams();
			params.add("gameid", gameID);
			params.add("comment", comment);

			URI uri = Utils.buildURI(ServerResources.commentsAdd, null);
			int respStatus = Utils.postResponseStatus(uri, params);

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
	 * The comment is named by commentid alone, so no game id is sent.
	 */
	public static boolean edit(String commentID, String comment) throws ConnectionException
	{
		boolean success = false;

		try
		{
			URIParams params = new URIParams();
			params.add("commentid", commentID);
			params.add("comment", comment);

			URI uri = Utils.buildURI(ServerResources.commentsEdit, null);
			int respStatus = Utils.postResponseStatus(uri, params);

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

	public static boolean delete(String commentID) throws ConnectionException
	{
		boolean success = false;

		try
		{
			URIParams params = new URIParams();
			params.add("commentid", commentID);

			URI uri = Utils.buildURI(ServerResources.commentsDelete, null);
			int respStatus = Utils.postResponseStatus(uri, params);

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
	 * reportType and reportDesc are sent as given, with no check here.
	 */
	public static boolean reportAbuse(String commentID, String reportType, String reportDesc) throws ConnectionException
	{
		boolean success = false;

		try
		{
			URIParams params = new URIParams();
			params.add("commentid", commentID);
			params.add("reportType", reportType);
			params.add("reportDesc", reportDesc);

			URI uri = Utils.buildURI(ServerResources.commentsReportAbuse, null);
			int respStatus = Utils.postResponseStatus(uri, params);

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

	public static List<CommentItem> getForGame(String gameID) throws ConnectionException
	{
		List<CommentItem> commentsForGame = null;

        try
        {
            URIParams params = new URIParams();
            // A null gameID is sent as an empty value rather than left out, and the parameters go
            // in the query string.
            params.add("gameid", gameID != null ? gameID : "");

            URI uri = Utils.buildURI(ServerResources.commentsGetForGame, params);
            String resp = Utils.getResponseContent(uri);

            commentsForGame = Utils.createFromJson(resp, CommentItemAdapter.class).getComments();
        }
        catch(JsonParseException jpe)
        {
            // Malformed JSON becomes a DataTransferException; because it is thrown inside a catch
            // clause, the clauses that follow do not catch it and it leaves the method.
            throw new DataTransferException(jpe);
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            // Other failures are logged and return null, so callers must tell null apart from an
            // empty list.
            PanelLog.printStackTrace(e);
        }

		return commentsForGame;
	}

}
