/*
 * Static helpers for the authentication code. One stores customer extra-info entries as
 * device-manager properties, two turn numeric error codes into readable "code-:-text" strings, and
 * two translate cloud error codes into AccountManager error codes. The methods share no state and
 * do not call each other, so they can be used in any order.
 */
package com.bn.authentication;

import android.accounts.AccountManager;
import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.DeviceManagerInterface;

import java.util.List;

public class AuthUtils {

    /**
     * Only entries of type SUPPORT, RETAILER or PARTNER are written; other types are logged and
     * skipped. A null list does nothing. Each entry and each accepted entry's key must be
     * non-null, because getType and key.equals are called on them directly.
     */
    public static void writeExtraInfoTodDb(Context context, List<GpbCommons.ExtraInfoV1> infos) {
        if (infos != null) {
            for (GpbCommons.ExtraInfoV1 info : infos) {
                final String type = info.getType();
                if (!("SUPPORT".equals(type)) && !("RETAILER".equals(type)) && !("PARTNER".equals(type))) {
                    Log.w("Nook", "Unknown type: " + type);
                } else {
                    // The entry type plays no part in the property name, so accepted entries of
                    // different types with the same key target the same property.
                    String key = info.getKey();
                    String value = info.getValue();
                    String prop = "persist.nook.cust";
                    // Six known keys get fixed suffixes, e.g. RETAILERID gives
                    // "persist.nook.cust.vendor" and UPDATE_URL gives
                    // "persist.nook.cust.swupdateurl". Any other key is appended unchanged and
                    // keeps its case, so "HOURS" gives "persist.nook.cust.HOURS".
                    if (key.equals("RETAILERID")) {
                        prop = prop + ".vendor";
                    } else if (key.equals("TEL")) {
                        prop = prop + ".number";
                    } else if (key.equals("URL")) {
                        prop = prop + ".url";
                    } else if (key.equals("EMAIL")) {
                        prop = prop + ".email";
                    } else if (key.equals("WIFIURL")) {
                        prop = prop + ".wifiurl";
                    } else if (key.equals("UPDATE_URL")) {
                        prop = prop + ".swupdateurl";
                    } else {
                        prop = prop + "." + key;
                    }
                    DeviceManagerInterface.setDMProperty(context, prop, value);
                }
            }
        }
    }


    /**
     * The result is the code, then "-:-", then a description; e.g. -113 gives "-113-:-Socket
     * exception" and 0 gives "0-:-No error". Any code not listed, including every positive one,
     * gets "Unknown error".
     */
    public static String getCloudErrorDescription(int error) {
        StringBuffer desc = new StringBuffer();

        desc.append(String.valueOf(error));
        desc.append("-:-");

        switch (error) {

            case 0:
                desc.append("No error");
                break;

            case -110:
                desc.append("Unknown service exception");
                break;

            // The position of default among the cases does not change matching: it is taken only
            // when no case label equals the code.
            default:
                desc.append("Unknown error");
                break;

            case -2:
                desc.append("Request cancelled");
                break;

            case -1:
                desc.append("Request timed-out");
                break;

            case -101:
                desc.append("Transport error");
                break;

            case -100:
                desc.append("Generic cloud error");
                break;

            case -3:
                desc.append("Invalid response format");
                break;

            case -401:
                desc.append("Registration error");
                break;

            case -122:
                desc.append("Generic IO exception");
                break;

            case -130:
                desc.append("Interrupted exception");
                break;

            case -118:
                desc.append("Protocol exception");
                break;

            case -117:
                desc.append("No HTTP response exception");
                break;

            case -111:
                desc.append("HTTP retry exception");
                break;

            case -120:
                desc.append("Malformed chunk exception");
                break;

            case -115:
                desc.append("Client protocol exception");
                break;

            case -119:
                desc.append("Connection closed exception");
                break;

            case -116:
                desc.append("Closed channel exception");
                break;

            case -112:
                desc.append("Malformed URL exception");
                break;

            case -113:
                desc.append("Socket exception");
                break;

            case -114:
                desc.append("Unknown host exception");
                break;

            // Connectivity errors
            case -201:
                desc.append("Network error");
                break;

            case -202:
                desc.append("Airplane mode");
                break;

            case -203:
                desc.append("Connectivity disabled");
                break;

            case -204:
                desc.append("Connectivity unavailable");
                break;

            case -205:
                desc.append("Internet access unavailable");
                break;

            case -301:
                desc.append("Service error");
                break;

            case -131:
                desc.append("Connect timeout exception");
                break;

            case -132:
                desc.append("Socket timeout exception");
                break;

            //Process died
            case -303:
                desc.append("Client process exited");
                break;

            case -302:
                desc.append("No response error");
                break;

        }


        return desc.toString();
    }

    /**
     * Uses the same "code-:-text" layout, but for AccountManager codes. A code outside the six
     * listed gets the same "canceled" text as ERROR_CODE_CANCELED, so 99 gives "99-:-canceled".
     */
    public static String getAccountManagerErrorDescription(int error) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(error));
        buffer.append("-:-");
        switch (error) {
            case AccountManager.ERROR_CODE_CANCELED:
                buffer.append("canceled");
                break;
            case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                buffer.append("bad arguments");
                break;
            case AccountManager.ERROR_CODE_BAD_REQUEST:
                buffer.append("bad request");
                break;
            case AccountManager.ERROR_CODE_INVALID_RESPONSE:
                buffer.append("invalid response");
                break;
            case AccountManager.ERROR_CODE_NETWORK_ERROR:
                buffer.append("network error");
                break;
            case AccountManager.ERROR_CODE_REMOTE_EXCEPTION:
                buffer.append("remote exception");
                break;
            default:
                buffer.append("canceled");
                break;
        }

        return buffer.toString();
    }

    /**
     * Covers a smaller set of cloud codes than mapGPBError and differs from it. Here -302 and -303
     * become ERROR_CODE_NETWORK_ERROR, where mapGPBError returns ERROR_CODE_REMOTE_EXCEPTION. The
     * codes -200, -4 and -304 are handled only here. Codes such as -100 or 0 fall through to
     * ERROR_CODE_BAD_ARGUMENTS.
     */
    public static int getAccountManagerError(int error) {
        switch (error) {
            case -401:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            case -200:
            case -3:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            case -4:
                return AccountManager.ERROR_CODE_INVALID_RESPONSE;

            case -201:
            case -1:
            case -301:
            case -302:
            case -303:
            case -304:
                return AccountManager.ERROR_CODE_NETWORK_ERROR;

        }

        return AccountManager.ERROR_CODE_BAD_ARGUMENTS;
    }

    // Maps a cloud error code to an AccountManager error code
    public static int mapGPBError(int error) {

        // Not every code that getCloudErrorDescription names is listed here. The codes 0, -2 and
        // -301 match no case and end at ERROR_CODE_BAD_ARGUMENTS, as does any unknown code.
        switch (error) {

            case -100:
            case -3:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            case -401:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            // The timeout code -1, the transport code -101 and the range -110 to -122 all count as
            // network failures. That range covers the exceptions getCloudErrorDescription names,
            // such as socket, URL and protocol errors.
            case -1:
            case -101:
            case -122:
            case -110:
            case -111:
            case -112:
            case -113:
            case -114:
            case -115:
            case -116:
            case -117:
            case -118:
            case -119:
            case -120:
                return AccountManager.ERROR_CODE_NETWORK_ERROR;


            // Connectivity errors
            case -201:
            case -202:
            case -203:
            case -204:
            case -205:
                return AccountManager.ERROR_CODE_NETWORK_ERROR;

            case -130:
            case -131:
            case -132:
                return AccountManager.ERROR_CODE_NETWORK_ERROR;

            // The "client process exited" and "no response" codes are reported as remote
            // exceptions here, not as network errors.
            case -303:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

            case -302:
                return AccountManager.ERROR_CODE_REMOTE_EXCEPTION;

        }


        // Any code that matches no case ends here. This includes success (0), so a caller that
        // passes 0 still gets an error code back.
        return AccountManager.ERROR_CODE_BAD_ARGUMENTS;

    }


}
