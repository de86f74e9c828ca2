/*
 * Answers AuthenticationManager calls with fixed results and does no network or storage work. User
 * and device statuses are built from two flags that start true. createUser2 and registerDevice2
 * read those statuses and report through reportResult: ESYS_UNKNOWN when a status is invalid,
 * E_ALREADY_REGISTERED when it is registered, and otherwise an AuthError with a null code and
 * message. Login, logout, authenticate and social login return 0 without touching their callback,
 * and login and registration status always report false.
 */
package app.auth

import android.content.Context
import com.bn.nook.cloud.iface.Log

internal class TestAuthenticationManager(context: Context) : AuthenticationManager() {
    private val tag: String = "TestAuthenticationManager"
    private val context: Context = context

    /**
     * Nothing in this class assigns these flags. As things stand, both createUser2 and
     * registerDevice2 therefore end in E_ALREADY_REGISTERED.
     */
    private var userRegistered = true
    private var deviceRegistered = true

    override fun createUser2(
        cbHandler: AuthCallback?,
        firstName: String?,
        lastName: String?,
        username: String?,
        password: String?,
        securityQuestionId: Int,
        securityAnswer: String?
    ): Long {
        val status = getUserStatus()

        if (!status.isValid()) {
            Log.e(tag, "-createUser(): Create user: failed to gather current status")
            return reportResult(
                cbHandler,
                nextRequestId(),
                AuthenticationManager.AuthError("ESYS_UNKNOWN", "Failed to gather current status")
            )
        }
        // With userRegistered at its starting value of true, creation stops here, and the callback
        // gets E_ALREADY_REGISTERED along with a fresh request id.
        if (status.isRegistered()) {
            return reportResult(
                cbHandler,
                nextRequestId(),
                AuthenticationManager.AuthError("E_ALREADY_REGISTERED", "User already registered")
            )
        }

        // Success is reported as an AuthError whose code and message are both null. The names,
        // password and security question data are never read.
        return reportResult(cbHandler, nextRequestId(), AuthError(null, null))
    }

    /**
     * Returns 0 and never calls cbHandler, so a caller waiting for a callback gets none. The same
     * holds for login, loginWithSocial and authenticate.
     */
    override fun logout(cbHandler: AuthCallback?): Long {
        return 0
    }

    override fun getLoginStatus(): LoginStatus {
        return LoginStatus(false)
    }

    override fun getDeviceStatus(): UserStatus {
        return UserStatus(true, deviceRegistered)
    }

    override fun getRegistrationStatus(): RegistrationStatus {
        return RegistrationStatus(false)
    }

    override fun getUserStatus(): UserStatus {
        return UserStatus(true, userRegistered)
    }

    override fun registerDevice2(cbHandler: AuthCallback?): Long {
        val status = getDeviceStatus()

        if (!status.isValid()) {
            Log.e(tag, "-registerDevice(): Register device: failed to gather current status")
            return reportResult(
                cbHandler,
                nextRequestId(),
                AuthenticationManager.AuthError("ESYS_UNKNOWN", "Failed to gather current status")
            )
        }
        if (status.isRegistered()) {
            return reportResult(
                cbHandler,
                nextRequestId(),
                AuthenticationManager.AuthError("E_ALREADY_REGISTERED", "Device already registered")
            )
        }

        return reportResult(cbHandler, nextRequestId(), AuthError(null, null))
    }

    override fun login(
        cbHandler: AuthCallback?,
        username: String?,
        password: String?
    ): Long {
        return 0
    }

    override fun loginWithSocial(
        cbHandler: AuthCallback?,
        socialLoginData: SocialLoginData?
    ): Long {
        return 0
    }

    override fun authenticate(
        cbHandler: AuthCallback?,
        username: String?,
        password: String?
    ): Long {
        return 0
    }

    override fun setCountryOfResidence(countryOfResidence: String?) {}
}
