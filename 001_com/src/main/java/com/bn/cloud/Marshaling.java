package com.bn.cloud;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.envelope.Envelope;
import com.bn.gpb.notification.Notification;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.encore.D;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

class Marshaling {
	/**
	 * Receives the parts of an unmarshaled envelope response.
	 */
	public static interface IUnmarshalHandler {
		/**
		 * Invoked instead of the other callbacks when the response could not
		 * be unmarshaled.
		 */
		void handleError(int responseCode);

		/**
		 * If response data is present, it is passed in the 'payload'
		 * parameter.
		 */
		void handleResponse(byte[] payload, byte[] error, GpbCommons.Error responseHeader);

		/**
		 * Receives the notifications carried by the response.
		 */
		void handleNotifications(List<Notification.notificationV1> notifications);
	}

	/**
	 * Set by initialize(). marshal dereferences it, so initialize must run first.
	 */
	private static AuthenticationV1 s_authV1;

	/**
	 * Sets up the shared authentication used for requests.
	 */
	public static void initialize() {
		if (s_authV1 == null) {
			s_authV1 = AuthenticationV1.instance(Authentication.instance());
		}
	}

	/**
	 * Packs the payload, the given notifications and the user locale into a
	 * serialized envelope request.
	 */
	public static byte[] marshal(byte[] data, String command, String protocol_ver, String device_ver,
			List<NotificationDatabase.Entry> notifications) {
		GpbCommons.LocaleV1.Builder locale = GpbCommons.LocaleV1.newBuilder();
		// The locale is always sent as en-US, whatever the device setting is.
		locale.setLanguage("en");
		locale.setCountry("US");
		Envelope.EnvelopeRequestV1.Builder env = Envelope.EnvelopeRequestV1.newBuilder();
		LinkedList<Envelope.RequestNotificationV1> list = new LinkedList<Envelope.RequestNotificationV1>();
		// Each queued notification becomes one request notification carrying its post time,
		// category and message bytes.
		for (NotificationDatabase.Entry n : notifications) {
			Envelope.RequestNotificationV1.Builder rn = Envelope.RequestNotificationV1.newBuilder();
			rn.setTime(n.posted());
			rn.setCategory(n.notification().category());
			rn.addData(ByteString.copyFrom(n.notification().message()));
			list.add(rn.build());
		}
		env.setCommand(command);
		// protocol_ver must be a decimal integer string, otherwise parseInt throws
		// NumberFormatException.
		env.setVersion(Integer.parseInt(protocol_ver));
		env.setPayload(ByteString.copyFrom(data));
		env.setDeviceVersion(device_ver);
		env.setProviderCountry(DeviceUtils.getCountryOfResidence(s_authV1.m_auth.context()));
		env.setUserLocale(locale.build());
		env.addAllRequestNotification(list);
				
		String retailer = DeviceManagerInterface.getRetailerOrNull(s_authV1.m_auth.context());
		if (retailer != null) {
			env.setProvider(retailer);
		}
		
		String productSourceId = DeviceManagerInterface.getProductSourceId(s_authV1.m_auth.context());
		Envelope.AdditionalInfoV1.Builder additionalInfo = Envelope.AdditionalInfoV1.newBuilder();
		additionalInfo.setKey("SOURCE_ID");
		additionalInfo.setValue(productSourceId);
		env.addAdditional(additionalInfo);

		// A null auth sends the envelope without any authentication.
		Envelope.AuthRequestV1 authRequest = s_authV1.authForRequest(command);
		if (authRequest != null) {
			env.setAuth(authRequest);
		} else {
			Log.d("BnCloudRequest-Marsh", "omitting authentication");
		}
		if (D.D) {
			Log.d("BnCloudRequest-Marsh", "Request '" + command + "'");
		}
		return env.build().toByteArray();
	}

	/**
	 * Unmarshal the incoming data stream into the protobuf framework for
	 * processing and pass it off to handler callbacks for specifics.
	 */
	public static void unmarshal(InputStream in, IUnmarshalHandler handle) {
		try {
			Envelope.EnvelopeResponseV1 env = Envelope.EnvelopeResponseV1.parseFrom(in);
			Log.d("BnCloudRequest-Marsh", "unmarshal EnvelopResponse");
			byte[] payload = null;
			// An absent or empty payload reaches the handler as null.
			if (env.hasPayload() && !env.getPayload().isEmpty()) {
				payload = env.getPayload().toByteArray();
			}
			byte[] error = null;
			if (env.hasError()) {
				byte[] error_tmp = env.getError().toByteArray();
				if (error_tmp == null || error_tmp.length != 0) {
					error = error_tmp; // an empty error is ignored
				}
			}
			// The framework error, when present, takes precedence over the response error as the
			// header.
			handle.handleResponse(payload, error, env.hasFrameworkError() ? env.getFrameworkError() : env.getError());
			handle.handleNotifications(env.getNotifications().getNotificationsList());
		} catch (InvalidProtocolBufferException e) {
			Log.d("BnCloudRequest-Marsh", "Unmarshaling error", e);
			// A malformed envelope reports -3 and a stream read failure reports -101. Neither
			// handleResponse nor handleNotifications is called in these cases.
			handle.handleError(-3);
		} catch (IOException e) {
			Log.d("BnCloudRequest-Marsh", "Unmarshaling error", e);
			handle.handleError(-101);
		}
	}
}
