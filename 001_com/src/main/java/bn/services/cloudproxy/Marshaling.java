/*
 * Converts between raw request payloads and the protobuf envelopes exchanged with the cloud.
 * marshal wraps a payload in an EnvelopeRequest with device info, message type and version, a
 * source-id property, any stored retailer and country, and authentication from a shared
 * CloudAuthClient. unmarshal parses an EnvelopeResponse from a stream and passes payload, error,
 * the chosen auth error and the pending notifications to an IUnmarshalHandler. initClient must run
 * before marshal, because marshal uses proxyClient without a null check. The static counters total
 * bytes and time across calls, but only while the matching logging flags are on.
 */
package bn.services.cloudproxy;

import android.text.TextUtils;
import android.util.Log;

import bn.ereader.config.CloudRequestSvcConfig;
import bn.ereader.config.Constants;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.services.device.DeviceInfoProvider;
import com.bn.protocol.DeviceInfo;
import com.bn.protocol.ResponseError;
import com.bn.protocol.envelope.EnvelopeRequest;
import com.bn.protocol.envelope.EnvelopeResponse;
import com.bn.protocol.envelope.Property;
import com.bn.protocol.envelope.RequestAuthentication;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

final class Marshaling {
    private static final boolean C = CloudRequestSvcConfig.GPB;
    private static final boolean D = (CloudRequestSvcConfig.DBG && CloudRequestSvcConfig.SVC);
    private static final boolean I = (CloudRequestSvcConfig.INF && CloudRequestSvcConfig.SVC);
    private static final boolean V = (CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC);
    /**
     * All marshal calls share this client; it stays null until initClient creates it.
     */
    private static CloudAuthClient proxyClient = null;
    /**
     * Running totals that this class never resets. The marshal pair grows only when C is on, and
     * the unmarshal pair only when D is on.
     */
    private static long marshaledBytes = 0;
    private static long marshalTime = 0;
    private static long unmarshalTime = 0;
    private static long unmarshaledBytes = 0;

    /**
     * Only the first call creates the client, so later calls keep that instance.
     */
    public static final void initClient() {
        if (proxyClient == null) {
            proxyClient = CloudAuthClient.create(Authentication.getInstance());
        }
    }

    /**
     * Calls handleResponse and then handleNotifications on success. A parse failure instead sends
     * -3 to handleError and any other I/O failure sends -101, and in both cases neither of the
     * other two is called.
     */
    public static final void unmarshal(InputStream is, IUnmarshalHandler unmarshalHandler) {
        byte[] payload;
        byte[] error;
        ResponseError authError;
        long start = 0;
        IUnmarshalHandler iUnmarshalHandler = unmarshalHandler;
        try {
            EnvelopeResponse e;
            if (D) {
                start = System.currentTimeMillis();
            }
            e = EnvelopeResponse.parseFrom(is);
            if (V) {
                Log.d("BnCloudRequestSvc-Marsh", "<< EnvelopResponseV1:\n[" + e + "]");
            } else if (D) {
                Log.d("BnCloudRequestSvc-Marsh", "<< EnvelopResponseV1:\nerror=[" + e.getError() + "]\nframeworkError=[" + e.getFrameworkError() + "]");
            }
            // An empty payload becomes null, so the handler sees null for both a missing and a
            // zero-length payload.
            ByteString payloadBytes = e.getPayload();
            if (payloadBytes == null) {
                payload = null;
            } else {
                payload = nullIfEmpty(payloadBytes.toByteArray());
            }
            // An unset error field gives the default message, whose encoding is empty, so toBytes
            // returns null for it.
            error = toBytes(e.getError());
            if (D) {
                // Example: a 200-byte payload and a 12-byte error give rlen 212, which is added to
                // unmarshaledBytes while t is added to unmarshalTime.
                long t = System.currentTimeMillis() - start;
                int rlen = 0;
                if (payload != null) {
                    rlen = payload.length + 0;
                }
                if (error != null) {
                    rlen += error.length;
                }
                unmarshaledBytes += (long) rlen;
                unmarshalTime += t;
                if (V) {
                    Log.d("BnCloudRequestSvc-Marsh", "Unmarshaled buffer len= " + rlen + " in " + t + " ms. Total: " + unmarshaledBytes + "/" + unmarshalTime);
                }
                Log.d("PERF", "Marshalling Unmarshaled buffer len= " + rlen + " in " + t + " ms. Total: " + unmarshaledBytes + "/" + unmarshalTime);
            }
            // Prefer the framework error; fall back to the command error
            authError = e.hasFrameworkError() ? e.getFrameworkError() : null;
            // If the command error is absent as well, authError stays null.
            if (authError == null) {
                authError = e.hasError() ? e.getError() : null;
                if (D) {
                    Log.d("BnCloudRequestSvc-Marsh", "Using command error as auth error");
                }
            }
            List pendingNotifications = e.getPendingNotifications().getNotificationList();
            if (D) {
                Log.d("BnCloudRequestSvc-Marsh", "notifications size (" + pendingNotifications.size() + ")");
            }
            iUnmarshalHandler.handleResponse(payload, error, authError);
            iUnmarshalHandler.handleNotifications(pendingNotifications);
        } catch (InvalidProtocolBufferException parseError) {
            if (V) {
                Log.e("BnCloudRequestSvc-Marsh", "Unmarshaling error", parseError);
            }
            iUnmarshalHandler.handleError(-3);
        } catch (IOException ioError) {
            if (V) {
                Log.e("BnCloudRequestSvc-Marsh", "Unmarshaling error", ioError);
            }
            iUnmarshalHandler.handleError(-101);
        }
    }

    /**
     * Returns null for a null message and for one whose encoding is empty.
     */
    public static final byte[] toBytes(MessageLite mes) {
        if (mes == null) {
            return null;
        }
        return nullIfEmpty(mes.toByteArray());
    }

    /**
     * Returns value itself, not a copy, when it holds at least one byte; null and zero-length
     * arrays both give null.
     */
    private static byte[] nullIfEmpty(byte[] value) {
        byte[] result = null;
        if (value != null && value.length != 0) {
            result = value;
        }
        return result;
    }

    /**
     * messageVersion must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. payload must be non-null for ByteString.copyFrom. Retailer and
     * provider country go into the envelope only when their stored preferences are non-empty, and
     * authentication only when the client returns one.
     */
    public static byte[] marshal(byte[] payload, String messageType, String messageVersion, String requestVersion, boolean syncAccountsAfter) {
        long start = 0;
        if (C) {
            start = System.currentTimeMillis();
        }
        DeviceInfo device = DeviceInfoProvider.getDeviceInfo();
        // Human-readable summary of the request, logged when GPB tracing is on
        String info = " Device Locale : country = " + device.getCountry() + " language = " + device.getLanguage() + ";";
        EnvelopeRequest.Builder builder = EnvelopeRequest.newBuilder();
        builder.setDeviceInfo(device).setMessageType(messageType);
        builder.setMessageVersion(Integer.parseInt(messageVersion));
        builder.setPayload(ByteString.copyFrom(payload)).setDeviceVersion(requestVersion);
        Property val = Property.newBuilder().setName("SOURCE_ID").setValue(Constants.getSourceId()).build();
        builder.addProperty(val);
        // A missing preference defaults to the empty string, so the retailer field is left unset
        // rather than sent empty.
        String retailer = Preferences.getString("retailerID", "");
        if (TextUtils.isEmpty(retailer)) {
            info = info + " Retailer : No Retailer;";
        } else {
            info = info + " Retailer : " + retailer + ";";
            builder.setRetailerId(retailer);
        }
        String providerCountryCode = Preferences.getString("countryCode", "");
        if (TextUtils.isEmpty(providerCountryCode)) {
            info = info + " Provider Country : No Country;";
        } else {
            info = info + " Provider Country : " + providerCountryCode + ";";
            builder.setProviderCountry(providerCountryCode);
        }
        // A null result sends the request without authentication.
        RequestAuthentication auth = proxyClient.getAuthentication(messageType, syncAccountsAfter);
        if (auth != null) {
            // The summary records only whether each token is present, writing a placeholder
            // instead of its value. Device, account and profile ids are written as they are.
            if (auth.hasDeviceAuth()) {
                if (auth.getDeviceAuth().hasToken()) {
                    info = info + " DeviceToken : [hidden];";
                } else {
                    info = info + " DeviceToken : No Token;";
                }
                if (auth.getDeviceAuth().hasDeviceId()) {
                    info = info + " DeviceID : " + auth.getDeviceAuth().getDeviceId() + ";";
                } else {
                    info = info + " DeviceID : No DeviceId;";
                }
            }
            if (auth.hasAccountAuth()) {
                if (auth.getAccountAuth().hasToken()) {
                    info = info + " AccountToken : [hidden]";
                } else {
                    info = info + " AccountToken : No Account Token;";
                }
                if (auth.getAccountAuth().hasAccountId()) {
                    info = info + " AccountID : " + auth.getAccountAuth().getAccountId();
                } else {
                    info = info + " AccountID : No AccountId;";
                }
                if (auth.getAccountAuth().hasProfileId()) {
                    info = info + " ProfileID : " + auth.getAccountAuth().getProfileId();
                } else {
                    info = info + " ProfileID : No ProfileId;";
                }
            }
            builder.setAuthentication(auth);
        } else if (I) {
            Log.d("BnCloudRequestSvc-Marsh", "Request '" + messageType + "': omitting authentication;");
        }
        // Serialization happens whatever C is; C only adds the summary log and the statistics.
        byte[] value = builder.build().toByteArray();
        if (C) {
            info = "Request Details :  RequestType : " + messageType + ";  messageVersion : " + messageVersion + "; deviceVersion : " + requestVersion + "; syncWithoutUserAuth : " + syncAccountsAfter + ";" + info;
            if (V) {
                DebugLog.log("BnCloudRequestSvc-Marsh", info);
            }
            DebugLog.log("Request", info);
            long t = System.currentTimeMillis() - start;
            marshaledBytes += (long) value.length;
            marshalTime += t;
            if (V) {
                Log.d("BnCloudRequestSvc-Marsh", "Marshaled buffer len= " + value.length + " in " + t + " ms. Total: " + marshaledBytes + "/" + marshalTime);
            }
        }
        return value;
    }

    /**
     * unmarshal either calls handleError alone, or calls handleResponse followed by
     * handleNotifications.
     */
    public interface IUnmarshalHandler {
    	public abstract void handleError(int errorCode);

    	public abstract void handleNotifications(List notifications);

    	/**
    	 * payload and error are null when absent or empty. authError is the framework error if
    	 * present, else the command error, else null.
    	 */
    	public abstract void handleResponse(byte[] payload, byte[] error, ResponseError authError);
    }
}
