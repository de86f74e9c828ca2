package com.bn.cloud;

import com.bn.gpb.envelope.Envelope;
import com.bn.nook.cloud.iface.Log;

/**
 * Builds the authentication part of a request envelope from what Authentication knows: the
 * device's id and token, the user's account id and token, and an app token, each only where the
 * command needs it or takes it.
 */
class AuthenticationV1 {
    final Authentication m_auth;

    private AuthenticationV1(Authentication auth) {
        m_auth = auth;
    }

    static AuthenticationV1 instance(Authentication auth) {
        return new AuthenticationV1(auth);
    }

    /**
     * Null when the command goes without authentication.
     */
    Envelope.AuthRequestV1 authForRequest(String command) {
        Envelope.AuthRequestV1.Builder auth = Envelope.AuthRequestV1.newBuilder();
        boolean any = false;
        if (m_auth.isDeviceAuthRequired(command)) {
            Authentication.DeviceArguments device = m_auth.deviceAccountArgs();
            if (device != null) {
                auth.setDeviceId(device.id).setDeviceToken(device.token);
                any = true;
            }
        }
        if (m_auth.isUserAuthRequired(command)) {
            Authentication.UserArguments user = m_auth.userAccountArgs();
            if (user != null) {
                auth.setAccountId(user.id).setUserToken(user.token);
                any = true;
            }
        }
        Authentication.AppToken appToken = m_auth.appTokenForCommand(command);
        if (appToken != null) {
            auth.setAppName(m_auth.appNameForCommand(command)).setAppToken(appToken.token);
            any = true;
        }
        if (!any) {
            Log.d("BnCloudRequest-Auth", "no authentication for '" + command + "'");
            return null;
        }
        return auth.build();
    }
}
