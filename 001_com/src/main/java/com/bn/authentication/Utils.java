/*
 * Static helpers for the authentication flow. They copy partner tokens and server-supplied extra
 * info into account data through AccountManager.setAccountData, and translate numeric cloud error
 * codes into account-manager error codes and readable text. parseExtraInfo reads the rename table
 * to choose property names. The error helpers depend only on their argument, while the other
 * helpers write only through the AccountManager passed to them.
 */
package com.bn.authentication;

import android.util.Log;
import android.util.Pair;

import com.bn.authentication.acctmgr.AccountManager;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    // Renames some authentication extra info keys to device property names
    public static final Map<String, String> AUTH_EXTRA_RENAME_MAP;
    static {
        // Filled once when the class loads; parseExtraInfo gives any key missing from this table a
        // generic prefixed name instead.
        AUTH_EXTRA_RENAME_MAP = new HashMap<String, String>();
        AUTH_EXTRA_RENAME_MAP.put("RETAILERID", "persist.nook.cust.vendor");
        AUTH_EXTRA_RENAME_MAP.put("TEL", "persist.nook.cust.number");
        AUTH_EXTRA_RENAME_MAP.put("URL", "persist.nook.cust.url");
        AUTH_EXTRA_RENAME_MAP.put("EMAIL", "persist.nook.cust.email");
        AUTH_EXTRA_RENAME_MAP.put("WIFIURL", "persist.nook.cust.wifiurl");
        AUTH_EXTRA_RENAME_MAP.put("UPDATE_URL", "persist.nook.cust.swupdateurl");
    }

    /**
     * Stores the device and user video tokens under the user account type, but only for the one
     * supported partner ID. The list must hold exactly two tokens whose types are DEVICE and USER,
     * in either order. Any other partner ID, a null list, a count other than two or a mismatched
     * pair only logs an error and writes nothing.
     */
    public static void setPartnerTokens(final AccountManager am, final String partnerId,
            final List<GpbAccount.PartnerTokenV1> partnerTokens) {
        boolean okParter = false;
        if (partnerId == null) {
            Log.e("Nook", "Partner ID: NULL");
        } else if (partnerId.equals("DELUXE")) {
            GpbAccount.PartnerTokenV1 deviceToken = null, userToken = null;

            if (partnerTokens != null
                    && (partnerTokens.size() == 2)) {
                if ((partnerTokens.get(0).getTokenType().equals("DEVICE")) &&
                        (partnerTokens.get(1).getTokenType().equals("USER"))) {
                    deviceToken = partnerTokens.get(0);
                    userToken = partnerTokens.get(1);
                    okParter = true;
                } else if ((partnerTokens.get(0).getTokenType().equals("USER")) &&
                        (partnerTokens.get(1).getTokenType().equals("DEVICE"))) {
                    deviceToken = partnerTokens.get(1);
                    userToken = partnerTokens.get(0);
                    okParter = true;
                } else {
                    Log.e("Nook", "Invalid partnerTokens");
                }
                // Both writes happen together, so the stored device and user tokens always come
                // from the same list.
                if (okParter) {
                    am.setAccountData(
                            "com.bn.authentication.acctmgr.user",
                            "voddevicetoken",
                            deviceToken.getToken());
                    am.setAccountData(
                            "com.bn.authentication.acctmgr.user",
                            "vodusertoken",
                            userToken.getToken());
                }
            } else {
                // A null list is logged with count n/a, so this branch never calls size() on null.
                Log.e("Nook",
                        "Invalid partnerTokens("
                                + partnerTokens
                                + ") count="
                                + ((partnerTokens != null) ? partnerTokens
                                        .size() : "n/a"));
            }
        } else {
            Log.e("Nook", "Unknown parter ID: " + partnerId);
        }
    }

    /**
     * Counterpart of setPartnerTokens: for the supported partner ID it writes a null value to both
     * token entries, and for any other ID it only logs.
     */
    public static void clearPartnerTokens(final AccountManager am, final String partnerId) {
        if (partnerId == null) {
            Log.e("Nook", "Partner ID: NULL");
        } else if (partnerId.equals("DELUXE")) {
            am.setAccountData(
                    "com.bn.authentication.acctmgr.user",
                    "voddevicetoken",
                    null);

            am.setAccountData(
                    "com.bn.authentication.acctmgr.user",
                    "vodusertoken",
                    null);
        } else {
            Log.e("Nook", "Unknown parter ID: " + partnerId);
        }
    }

    /**
     * Works in two passes. The first keeps only entries of type SUPPORT, RETAILER or PARTNER as
     * key/value pairs and logs the rest. The second turns each key into a property name and writes
     * it with a null account type, so the name is stored without a prefix. A null list does
     * nothing.
     */
    public static void parseExtraInfo(final AccountManager accountManager,
            final List<GpbCommons.ExtraInfoV1> infos) {

        if (infos != null) {
            final List<Pair<String, String>> properties = new ArrayList<Pair<String, String>>();
            for (GpbCommons.ExtraInfoV1 extraInfo : infos) {
                final String type = extraInfo.getType();

                if ("SUPPORT".equals(type) || "RETAILER".equals(type) || "PARTNER".equals(type)) {
                    properties.add(new Pair<String, String>(extraInfo.getKey(), extraInfo.getValue()));
                } else {
                    Log.w("Nook", "Unknown type: " + type);
                }
            }

            for (Pair<String, String> property : properties) {
                final String prop_name;
                final String prop_value;
                // Example: key TEL becomes its mapped property name, while an unmapped key such as
                // FOO becomes the customer prefix followed by FOO. If two entries share a key, the
                // later one replaces the earlier, because setDMProperty updates an existing name.
                if (AUTH_EXTRA_RENAME_MAP.get(property.first) != null) {
                    prop_name = AUTH_EXTRA_RENAME_MAP.get(property.first);
                    prop_value = property.second;
                } else {
                    prop_name = "persist.nook.cust." + property.first;
                    prop_value = property.second;
                }
                accountManager.setAccountData(null, prop_name, prop_value);
            }
        }
    }

    /**
     * Folds a GPB error code into one of the three account-manager codes labelled in the comments
     * below. Any code not listed falls to 7, so for example -2, -301 and 0 all give 7.
     */
    public static int mapGPBError(final int gpbErrorCode) {
        final int accountMngrError;
        switch (gpbErrorCode) {
            // 1 - remote exception
            case -401:
            case -303:
            case -302:
            case -100:
            case -3:
                accountMngrError = 1;
                break;
            // 3 - network error
            case -204:
            case -203:
            case -202:
            case -201:
            case -132:
            case -131:
            case -130:
            case -121:
            case -120:
            case -119:
            case -118:
            case -117:
            case -116:
            case -115:
            case -114:
            case -113:
            case -112:
            case -111:
            case -110:
            case -101:
            case -1:
                accountMngrError = 3;
                break;
            // 7 - bad arguments
            default:
                accountMngrError = 7;
        }
        return accountMngrError;
    }

    /**
     * Builds the code, the separator -:- and a fixed phrase. For example, -114 gives
     * "-114-:-Unknown host exception", and an unlisted code such as -500 ends in "Unknown error".
     */
    public static String getCloudErrorDescription(final int errorCode) {
        final StringBuffer errorDescription = new StringBuffer();
        errorDescription.append(String.valueOf(errorCode)).append("-:-");
        switch (errorCode) {
            case -100:
                errorDescription.append("Generic cloud error");
                break;
            case -101:
                errorDescription.append("Transport error");
                break;
            case -110:
                errorDescription.append("Unknown service exception");
                break;
            case -111:
                errorDescription.append("HTTP retry exception");
                break;
            case -112:
                errorDescription.append("Malformed URL exception");
                break;
            case -113:
                errorDescription.append("Socket exception");
                break;
            case -114:
                errorDescription.append("Unknown host exception");
                break;
            case -115:
                errorDescription.append("Client protocol exception");
                break;
            case -116:
                errorDescription.append("Closed channel exception");
                break;
            case -117:
                errorDescription.append("No HTTP response exception");
                break;
            case -118:
                errorDescription.append("Protocol exception");
                break;
            case -119:
                errorDescription.append("Connection closed exception");
                break;
            case -120:
                errorDescription.append("Malformed chunk exception");
                break;
            case -121:
                errorDescription.append("Generic IO exception");
                break;
            case -130:
                errorDescription.append("Interrupted exception");
                break;
            case -131:
                errorDescription.append("Connect timeout exception");
                break;
            case -132:
                errorDescription.append("Socket timeout exception");
                break;
            case -2:
                errorDescription.append("Request cancelled");
                break;
            case -201:
                errorDescription.append("Network error");
                break;
            case -202:
                errorDescription.append("Airplane mode");
                break;
            case -203:
                errorDescription.append("Connectivity disabled");
                break;
            case -204:
                errorDescription.append("Connectivity unavailable");
                break;
            case -3:
                errorDescription.append("Invalid response format");
                break;
            case -301:
                errorDescription.append("Service error");
                break;
            case -302:
                errorDescription.append("No response error");
                break;
            case -303:
                errorDescription.append("Client process exited");
                break;
            case -401:
                errorDescription.append("Registration error");
                break;
            case -1:
                errorDescription.append("Request timed-out");
                break;
            case 0:
                errorDescription.append("No error");
                break;
            default:
                errorDescription.append("Unknown error"); break;
        }

        return errorDescription.toString();
    }

    /**
     * Folds codes as mapGPBError does, but over a different table. Here -4 maps to 5, -200 to 1,
     * and -301 through -304 to 3, while -100 and every other unlisted code give 7.
     */
    public static int getAccountManagerError(final int cloudErrorCode) {
        final int tmError;

        switch (cloudErrorCode) {
            // 1 - remote exception
            case -401:
            case -200:
            case -3:
                tmError = 1;
                break;
            // 3 - network error
            case -304:
            case -303:
            case -302:
            case -301:
            case -201:
            case -1:
                tmError =  3;
                break;
            // 5 - invalid response
            case -4:
                tmError =  5;
                break;
            // 7 - bad arguments
            default:
                tmError =  7;
                break;
        }
        return tmError;
    }

    /**
     * Turns the codes produced above back into text, with 4 also recognised. Any other value,
     * including 0, falls back to the canceled text, so 0 gives "0-:-canceled".
     */
    public static String getAccountManagerErrorDescription(final int tmErrorCode) {
        final StringBuffer errorDescription = new StringBuffer();
        errorDescription.append(String.valueOf(tmErrorCode)).append("-:-");
        switch (tmErrorCode) {
            case 7:
                errorDescription.append("bad arguments");
                break;
            case 3:
                errorDescription.append("network error");
                break;
            case 1:
                errorDescription.append("remote exception");
                break;
            case 4:
                errorDescription.append("canceled");
                break;
            case 5:
                errorDescription.append("invalid response");
                break;
            default:
                errorDescription.append("canceled");
                break;
        }

        return errorDescription.toString();
    }
}
