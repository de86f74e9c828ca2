/*
 * Tracks whether a user and the device are registered, and runs account requests in the
 * background, reporting each result to a callback handler by request ID. The status and data
 * getters read stored device-manager properties on the calling thread. Each request method first
 * checks the current status. A rejected request gets a fresh ID and its error is delivered from a
 * short-lived thread. An accepted one is wrapped in an AccountFutureTask, submitted to the
 * high-priority executor, and recorded in two maps. The callback object given to the task passes
 * its future to a result processor, which takes the map entry, turns the outcome into a code and
 * description, and calls the handler.
 */
package com.bn.authentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.bn.authentication.acctmgr.AccountFutureTask;
import com.bn.authentication.acctmgr.GetDeviceUserAuthThread;
import com.bn.authentication.acctmgr.IAccountManagerCallback;
import com.bn.authentication.acctmgr.RegisterDeviceThread;
import com.bn.authentication.acctmgr.Response;
import com.bn.authentication.acctmgr.useraccountops.CreateAndAddAccountOp;
import com.bn.authentication.acctmgr.useraccountops.RegisterAndAddAccountOp;
import com.bn.authentication.acctmgr.useraccountops.RegisterSocialAccountOp;
import com.bn.authentication.acctmgr.useraccountops.UnregisterAndDeleteAccountOp;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.DeviceManagerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Asynchronous requests return a request ID. The result is delivered to the
 * IAuthenticationCallbackHandler as an error code and description, together
 * with the request ID.
 *
 * @see IAuthenticationCallbackHandler
 */
public class AuthenticationManager {
    /**
     * Used for every property read and passed into each account operation, so it must outlive the
     * pending requests.
     */
    private Context mContext = null;
    /**
     * Last request ID handed out. It starts at 0, so the first request gets 1, and it is changed
     * only through incrementAndGetRequestId.
     */
    private long mRequestID = 0;
    /**
     * Stays null until setCountryOfResidence is called. The device registration task reads it when
     * the task runs, not when registerDevice is called.
     */
    private String mCountryOfResidence = null;
    /**
     * Pending requests keyed by their task, each mapped to its request ID and handler. getItems
     * removes an entry, so each recorded task yields at most one handler call.
     */
    private Map<Future<?>, Pair<Long, IAuthenticationCallbackHandler>> mFutureMap = null;
    /**
     * Reverse index from request ID to task. executeTask and getItems keep it in step with
     * mFutureMap.
     */
    private Map<Long, Future<?>> mRequestIdMap = null;
    /**
     * One shared callback instance per result kind, reused by every task this manager creates. The
     * social one is separate because its processor also forwards the response bundle.
     */
    private AccountManagerCallbackBundle mCallbackBundle = null;
    private AccountManagerCallbackBoolean mCallbackBoolean = null;
    private AccountManagerSocialReqCallbackBundle mSocialReqCallbackBundle = null;

    /**
     * A manager for the given context; each call makes a new one.
     */
    public static AuthenticationManager getAuthenticationManager(Context context) {
        // Request IDs and pending maps belong to each instance, so two managers can issue the same
        // request ID.
        return new AuthenticationManager(context);
    }

    /**
     * Only allocates the maps and callbacks. No property is read until a method asks for status or
     * data.
     */
    public AuthenticationManager(Context context) {
        mContext = context;
        mFutureMap = new HashMap<Future<?>, Pair<Long, IAuthenticationCallbackHandler>>();
        mRequestIdMap = new HashMap<Long, Future<?>>();
        mCallbackBundle = new AccountManagerCallbackBundle();
        mCallbackBoolean = new AccountManagerCallbackBoolean();
        mSocialReqCallbackBundle = new AccountManagerSocialReqCallbackBundle();
    }
    
    /**
     * The device counts as registered whenever this property is non-null. Its content is not
     * checked.
     */
    private static boolean doesDeviceTokenExist(Context context) {
        String deviceToken = DeviceManagerInterface.getDMProperty(context,
                "com.bn.authentication.acctmgr.device.authtoken");
        // The ternary yields the same value as the comparison itself.
        return deviceToken != null ? true : false;
    }
    
    /**
     * The user counts as registered whenever this property is non-null, independent of the device
     * token.
     */
    private static boolean doesUserTokenExist(Context context) {
        String userToken = DeviceManagerInterface.getDMProperty(context,
                "com.bn.authentication.acctmgr.user.authtoken");
        return userToken != null ? true : false;
    }
    
    /**
     * Method returns current (User) registration status. 
     * @return RegistrationStatus {
     *     1) boolean mIsOK;
     *     2) boolean mIsRegistered;
     * }
     * The mIsRegistered variable indicates whether the user is currently registered:
     *  - true: user in registered state
     *  - false: user in de-registered (or, logged off) state
     */
    public RegistrationStatus getUserRegistrationStatus() {
        // Status is always available; registration is inferred from the stored user token.
        boolean isOK = true;
        // This is the only input to the user registration check. No network call is made.
        boolean isRegistered = doesUserTokenExist(mContext);
        RegistrationStatus regStatus = new RegistrationStatus(isOK, isRegistered);
        return regStatus;
    }
    
    /**
     * Method returns current (device) registration status. 
     * @return RegistrationStatus {
     *     1) boolean mIsOK;
     *     2) boolean mIsRegistered;
     * }
     * The mIsRegistered variable indicates whether the device is currently registered:
     *  - true: device in registered state
     *  - false: device in de-registered (or, logged off) state
     */
    public RegistrationStatus getDeviceRegistrationStatus() {
        // Status is always available; registration is inferred from the stored device token.
        boolean isOK = true;
        // Device status looks only at the device token, so a registered user with no device token
        // reports the device as unregistered.
        boolean isRegistered = doesDeviceTokenExist(mContext);
        RegistrationStatus regStatus = new RegistrationStatus(isOK, isRegistered);
        return regStatus;
    }
    
    /**
     * Method returns the registered user's data.
     * @return UserData {
     *   - userToken: User Auth Token
     *   - firstName: First name of user
     *   - lastName: Last name of user
     *   - customerId: Customer ID
     *   - accountId: Account ID
     *   - email: Email address
     *   - promotionOrNull: Promotion value, may be null
     *   - vodAccountHash, vodDeviceToken, vodUserToken: VOD values
     * }
     * UserData(false) if the data cannot be fetched; null if the account ID cannot be parsed.
     */
    public UserData getUserData() {
        String firstName, lastName, customerId, email, promotionOrNull, vodAccountHash, vodDeviceToken, vodUserToken;
        String accountIdStr, userToken;
        long accountId;
        // Every field starts as null, so any read that is skipped leaves null and steers the
        // method into the failure branch below.
        firstName = lastName = customerId = accountIdStr = email = userToken = null;
        promotionOrNull = vodAccountHash = vodDeviceToken = vodUserToken = null;
        UserData userData = null;
        // Status is derived from the same token property that is read again below. The second read
        // guards against the value being gone by then.
        RegistrationStatus status = getUserRegistrationStatus();
        if ((status.isOK() == true) && (status.isRegistered() == true)) {
            userToken = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.authtoken");
            if (userToken != null) {
                firstName = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.firstname");
                lastName = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.lastname");
                customerId = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.customerid");
                accountIdStr = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.accountid");
                email = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.user.email");
                promotionOrNull = DeviceManagerInterface.getDMProperty(mContext,
                        "com.bn.authentication.acctmgr.user.promotion_or_null");
                vodAccountHash = DeviceManagerInterface.getDMProperty(mContext,
                        "com.bn.authentication.acctmgr.user.vodaccounthash");
                vodDeviceToken = DeviceManagerInterface.getDMProperty(mContext,
                        "com.bn.authentication.acctmgr.user.voddevicetoken");
                vodUserToken = DeviceManagerInterface.getDMProperty(mContext,
                        "com.bn.authentication.acctmgr.user.vodusertoken");
            }
        }
        // Only the token, customer ID and account ID are required. Names, email, promotion and the
        // VOD values may be null in a successful UserData.
        if ((userToken != null) && (customerId != null) && (accountIdStr != null)) {
            try {
                // Trimming lets a stored value such as " 12345 " parse to 12345. A value like
                // "12a" throws, so userData stays null and the caller gets null instead of
                // UserData(false).
                accountId = Long.parseLong(accountIdStr.trim());
                userData = new UserData(true, userToken, firstName, lastName,
                        customerId, accountId, email, promotionOrNull,
                        vodAccountHash, vodDeviceToken, vodUserToken);
            } catch (NumberFormatException nfe) {
                // Unparsable account ID: no user data is returned.
            }
        } else {
            Log.e(AuthenticationManager.class.getSimpleName(),
                    "getUserData(): " + "Failed to fetch all data");
            // Reached when the user is unregistered or any required property is missing. Callers
            // can tell this case apart from the null returned on a parse failure.
            userData = new UserData(false);
        }
        return userData;
    }
    
    /**
     * Method returns the device's data if registerDevice() was successful.
     * @return DeviceData {
     *   - authToken: Device Auth Token
     *   - deviceId: Device ID
     * }
     */
    public DeviceData getDeviceData() {
        String deviceId, authToken;
        deviceId = authToken = null;
        DeviceData deviceData = null;
        // Mirrors getUserData. The device token and device ID are read only while the device
        // counts as registered.
        RegistrationStatus status = getDeviceRegistrationStatus();
        if ((status.isOK() == true) && (status.isRegistered() == true)) {
            authToken = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.device.authtoken");
            if (authToken != null) {
                deviceId = DeviceManagerInterface.getDMProperty(mContext,
                    "com.bn.authentication.acctmgr.device.deviceid");
            }
        }
        // Both values are required. A stored token without a device ID is reported as
        // DeviceData(false).
        if ((authToken != null) && (deviceId != null)) {
            deviceData = new DeviceData(true, authToken, deviceId);
        } else {
            Log.e(AuthenticationManager.class.getSimpleName(),
                    "getDeviceData(): " + "Failed to fetch all data");
            deviceData = new DeviceData(false);
        }
        return deviceData;
    }
    
    /**
     * Method registers the user with the cloud (after verifying its credentials).
     * @param callbackHandler receives the request result
     * @return long: request ID 
     */
    public long registerUser(
            IAuthenticationCallbackHandler callbackHandler,
            final String username,
            final String password
            ) {
        // Every path returns a request ID, including rejections. The handler is always called back
        // asynchronously, so callers handle refusals and server results the same way.
        long requestID;
        RegistrationStatus status = getUserRegistrationStatus();
        // Reports ESYS_UNKNOWN if the status check says status could not be gathered.
        if (status.isOK() == false) {
            Log.e(AuthenticationManager.class.getSimpleName(), "-registerUser(): "
                    + "Register user: failed to gather current status");
            // The ID is taken before the result thread starts, so it can be returned here. The
            // handler receives it about 100 ms later on another thread.
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("ESYS_UNKNOWN",
                            "Failed to gather current status"));
        } else if (status.isRegistered() == true) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("E_ALREADY_REGISTERED",
                            "User already registered"));
        } else {
            // The callable runs on an executor thread. It runs the operation, and whatever bundle
            // the Response holds becomes the task's value. A null bundle is later reported as
            // ESYS_UNKNOWN.
            AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(mContext, new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    Response response = new Response();
                    RegisterAndAddAccountOp opt =
                            new RegisterAndAddAccountOp(mContext, response, username, password);
                    opt.run();
                    return response.getResult();
                }
            }, mCallbackBundle);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }

    /**
     * Method registers the secondary user with the cloud (after verifying its credentials).
     * @param callbackHandler receives the request result
     * @return long: request ID 
     */
    public long registerSecondaryUser(
            IAuthenticationCallbackHandler callbackHandler,
            final String name,
            final String password
            ) {
        // Uses the same gating as registerUser, so a secondary user is refused while a user token
        // is stored.
        long requestID;
        RegistrationStatus status = getUserRegistrationStatus();
        if (status.isOK() == false) {
            Log.e(AuthenticationManager.class.getSimpleName(), "-registerSecondaryUser: "
                    + "failed to gather current status");
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("ESYS_UNKNOWN",
                            "Failed to gather current status"));
        } else if (status.isRegistered() == true) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("E_ALREADY_REGISTERED",
                            "User already registered"));
        } else {
            // Same pattern as registerUser, with GetDeviceUserAuthThread doing the work against
            // the given name and password.
            AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(mContext, new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    Response response = new Response();
                    GetDeviceUserAuthThread thread =
                            new GetDeviceUserAuthThread(mContext, response, name, password);
                    thread.run();
                    return response.getResult();
                }
            }, mCallbackBundle);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }

    /**
     * Gated on the user token like registerUser. Its result is routed through the social callback
     * so the handler also receives the response bundle.
     */
    public long registerSocialUser(IAuthenticationCallbackHandler callbackHandler, final SocialLoginData socialLoginData) {
        long requestID;
        RegistrationStatus status = getUserRegistrationStatus();
        if (status.isOK() == false) {
            Log.e(AuthenticationManager.class.getSimpleName(), "-registerUser(): "
                + "Register user: failed to gather current status");
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                new ErrorTag("ESYS_UNKNOWN",
                    "Failed to gather current status"));
        } else if (status.isRegistered() == true) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                new ErrorTag("E_ALREADY_REGISTERED",
                    "User already registered"));
        } else {
            AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(
                mContext,
                new Callable<Bundle>() {
                    @Override
                    public Bundle call() throws Exception {
                        Response response = new Response();
                        RegisterSocialAccountOp opt =
                            new RegisterSocialAccountOp(mContext, response, socialLoginData);
                        opt.run();
                        return response.getResult();
                    }
                },
                mSocialReqCallbackBundle);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }
    
    /**
     * Method registers the device with the cloud.
     * @param callbackHandler receives the request result
     * @return long: request ID 
     */
    public long registerDevice(IAuthenticationCallbackHandler callbackHandler) {
        // Gated on the device token, not the user token. It is refused only when the device is
        // already registered.
        long requestID;
        RegistrationStatus status = getDeviceRegistrationStatus();
        if (status.isOK() == false) {
            Log.e(AuthenticationManager.class.getSimpleName(), "-registerDevice(): "
                    + "Register device: failed to gather current status");
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("ESYS_UNKNOWN",
                            "Failed to gather current status"));
        } else if (status.isRegistered() == true) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("E_ALREADY_REGISTERED",
                            "Device already registered"));
        } else {
            AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(mContext, new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    Response response = new Response();
                    RegisterDeviceThread thread =
                            new RegisterDeviceThread(mContext, response, mCountryOfResidence, false);
                    thread.execute();
                    return response.getResult();
                }
            }, mCallbackBundle);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }
    
    /**
     * Method creates user account on the cloud.
     * @param callbackHandler receives the request result
     * @param firstName first name of the user
     * @param lastName last name of the user
     * @param email user name
     * @param password password for the user
     * @param securityQuestionId security question
     * @param securityAnswer answer for the security question
     * @return long: request ID 
     */
    public long createUser(
            IAuthenticationCallbackHandler callbackHandler,
            final String firstName,
            final String lastName,
            final String email,
            final String password,
            final int securityQuestionId,
            final String securityAnswer
            ) {
        // Same gating as registerUser. The account is refused while a user token is stored.
        long requestID;
        RegistrationStatus status = getUserRegistrationStatus();
        if (status.isOK() == false) {
            Log.e(AuthenticationManager.class.getSimpleName(), "-createUser(): "
                    + "Create user: failed to gather current status");
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("ESYS_UNKNOWN",
                            "Failed to gather current status"));
        } else if (status.isRegistered() == true) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("E_ALREADY_REGISTERED",
                            "User already registered"));
        } else {
            AccountFutureTask<Bundle> task = new AccountFutureTask<Bundle>(mContext, new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    Response response = new Response();
                    CreateAndAddAccountOp opt = new CreateAndAddAccountOp(mContext, response,
                            firstName, lastName, email, password, securityQuestionId, securityAnswer);
                    opt.run();
                    return response.getResult();
                }
            }, mCallbackBundle);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }
    
    /**
     * Method de-registers the user on the cloud and removes the user
     * token and other parameters from the client.
     * @return long: request ID 
     */
    public long deleteUserAccount(IAuthenticationCallbackHandler callbackHandler) {
        // The check is reversed compared with the register methods: deletion requires a registered
        // user and reports E_NOT_REGISTERED otherwise.
        long requestID;
        RegistrationStatus status = getUserRegistrationStatus();
        if (status.isOK() == false) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("ESYS_UNKNOWN",
                            "Failed to gather current status"));
        } else if (status.isRegistered() == false) {
            requestID = incrementAndGetRequestId();
            sendAsyncResult(callbackHandler, requestID,
                    new ErrorTag("E_NOT_REGISTERED",
                            "User not registered"));
        } else {
            AccountFutureTask<Boolean> task = new AccountFutureTask<Boolean>(mContext, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // This is a separate variable from the outer RegistrationStatus. It starts
                    // true, so if either token is gone when the task runs, the server call is
                    // skipped and only local cleanup happens.
                    boolean status = true;
                    if (doesDeviceTokenExist(mContext) == true) {
                        if (doesUserTokenExist(mContext) == true) {
                            Response response = new Response();
                            UnregisterAndDeleteAccountOp opt =
                                    new UnregisterAndDeleteAccountOp(mContext, response);
                            opt.run();
                            Bundle bundle = response.getResult();
                            // A null bundle counts as failure, so local properties are kept
                            // whenever the server step gives no result.
                            status = (bundle != null ? bundle.getBoolean("booleanResult") : false); 
                        }
                    }
                    // Local properties are removed only after the server step succeeds or is
                    // skipped. The outcome of the removal becomes the task's result, and false is
                    // reported as ESYS_UNKNOWN by BooleanFutureResultProcessor.
                    if (status == true) {
                      status = DeviceManagerInterface.removeUserAccountRelatedProperties(mContext);
                    }
                    return status;
                }
            }, mCallbackBoolean);
            requestID = executeTask(callbackHandler, task);
        }
        return requestID;
    }
    
    /**
     * Submits the task, assigns the next request ID, and records the task under that ID so the
     * result processors can find the handler later.
     */
    private long executeTask(IAuthenticationCallbackHandler callbackHandler, AccountFutureTask task) {
        // The Future returned by submit is not kept. The task object itself is the key used in
        // both maps.
        NookApplication.getHighPriorityExecutor().submit(task);
        long requestID = incrementAndGetRequestId();
        Pair<Long, IAuthenticationCallbackHandler> tuple =
                new Pair<Long, IAuthenticationCallbackHandler>(requestID, callbackHandler);
        // The task itself is the future handed to the completion callback.
        mFutureMap.put(task, tuple);
        // Stores the reverse link that getItems clears once the result is handled.
        mRequestIdMap.put(requestID, task);
        return requestID;
    }
    
    /**
     * Method sets the "country of residence" used in device registration. 
     * @param countryOfResidence Country of residence.
     */
    public void setCountryOfResidence(String countryOfResidence) {
        // Affects only device registration tasks that run after this call, because the task reads
        // the field when it runs.
        mCountryOfResidence = countryOfResidence;
    }

    
    /**
     * Thread class to emulate Async request implementation.
     */
    private class AsyncResultThread extends Thread {
        /**
         * The handler, request ID and error are fixed at construction and delivered once, from
         * run.
         */
        private IAuthenticationCallbackHandler mCallback;
        private long mRequestId;
        private ErrorTag mError;
        public AsyncResultThread(IAuthenticationCallbackHandler callback, long requestId, ErrorTag error) {
            mCallback = callback;
            mRequestId = requestId;
            mError = error;
        }
        @Override
        public void run() {
            try {
                // The delay lets the request method return its ID before the handler runs. An
                // interrupt is only logged, and the result is still delivered.
                Thread.sleep(100); // ms
            } catch (InterruptedException ie) {
                Log.e(AuthenticationManager.class.getSimpleName(),
                        "AsyncResultThread.run(): sleep() failed", ie);
            }
            // The handler is called on this new thread, not on the thread that made the request.
            mCallback.handle(new AuthenticationRequestStatus(
                mRequestId, mError.code, mError.desc));
        }
    }

    /**
     * Returns the ID it was given unchanged. The request methods ignore this value and use the ID
     * they already took.
     */
    private long sendAsyncResult(IAuthenticationCallbackHandler callback, long requestId, ErrorTag error) {
        new AsyncResultThread(callback, requestId, error).start();
        return requestId;
    }

    /**
     * Method used to process the result of the task.
     */
    private abstract class FutureResultProcessor {
          /**
           * Implementations block on the future and write into the tag only on failure. A good
           * result leaves the tag as ErrorTag() created it.
           */
          protected abstract void getResult(ErrorTag errorTag) throws InterruptedException, ExecutionException, CancellationException;
          protected abstract Future<?> getFuture();
          public void process() {
              // getItems removes the entry. A future that is unknown or was already processed is
              // only logged, and no handler is called.
              RequestItems items = getItems(getFuture());
              if (items == null) {
                  Log.e(AuthenticationManager.class.getSimpleName(), "-process(): "
                      + "run called with unknown future parameter");
              } else {
                  // Exceptions from getResult overwrite this tag through setError. Otherwise it
                  // holds the default or a failure set by getResult.
                  ErrorTag errorTag = new ErrorTag();
                  try {
                      getResult(errorTag);
                  } catch (CancellationException ce) {
                      Log.e(AuthenticationManager.class.getSimpleName(),
                              "process(): run: operation canceled", ce);
                      // A cancellation gets code "-2" unless its message carries its own code and
                      // description pair.
                      setError(ce.getMessage(),
                          Integer.toString(-2),
                          "Request canceled", errorTag);
                  } catch (ExecutionException ee) {
                      Log.e(AuthenticationManager.class.getSimpleName(),
                              "process(): run: execution exception", ee);
                      // An ExecutionException message such as "java.io.IOException: E42-:-Bad
                      // password" gives code E42 and description "Bad password". A message without
                      // that form falls back to ESYS_BAD_ARGUMENTS.
                      setError(ee.getMessage(),
                          "ESYS_BAD_ARGUMENTS",
                          "User authentication error", errorTag);
                  } catch (Exception e) {
                      Log.e(AuthenticationManager.class.getSimpleName(),
                              "process(): run: generic exception", e);
                      setError(e.getMessage(), "ESYS_UNKNOWN",
                          "Unknown error", errorTag);
                  }
                  long requestID = items.mRequestID;
                  AuthenticationRequestStatus status =
                          new AuthenticationRequestStatus(requestID, errorTag.code, errorTag.desc);
                  // Runs on whatever thread invoked the task's callback, and is reached once per
                  // recorded task.
                  items.mCallbackHandler.handle(status);
              }
          }
    }
    
    /**
     * Class to hold Future<Bundle> object and results thereof.
     */
    private class BundleFutureResultProcessor extends FutureResultProcessor {
        private Future<Bundle> mFuture;
        public BundleFutureResultProcessor(Future<Bundle> future) {
            mFuture = future;
        }
        protected void getResult(ErrorTag tag) throws InterruptedException, ExecutionException, CancellationException {
            // get blocks until the task finishes. It throws CancellationException or
            // ExecutionException for cancelled or failed tasks, which process maps to codes.
            Bundle bundle = mFuture.get();
            // Only a null bundle marks failure. The contents of a non-null bundle are not
            // inspected, so any bundle counts as success.
            if (bundle == null) {
                tag.code = "ESYS_UNKNOWN";
                tag.desc = "Unknown error";
            }
        }
        @Override
        protected Future<?> getFuture() {
            return mFuture;
        }
    }
    
    /**
     * Method to process Future<Bundle> object.
     * @param future
     */
    private void processFutureBundle(Future<Bundle> future) {
        new BundleFutureResultProcessor(future).process();
    }
    
    /**
     * Class to hold Future<Boolean> object and results thereof.
     */
    private class BooleanFutureResultProcessor extends FutureResultProcessor {
        private Future<Boolean> mFuture;
        public BooleanFutureResultProcessor(Future<Boolean> future) {
            mFuture = future;
        }
        protected void getResult(ErrorTag tag) throws InterruptedException, ExecutionException, CancellationException {
            // Auto-unboxing means a null result would throw NullPointerException, which process
            // catches as a generic exception and maps to ESYS_UNKNOWN.
            if (mFuture.get() == false) {
                tag.code = "ESYS_UNKNOWN";
                tag.desc = "Unknown error";
            }
        }
        @Override
        protected Future<?> getFuture() {
            return mFuture;
        }
    }

    /**
     * Processes a social registration Future<Bundle> and passes the response bundle on.
     */
    private class BundleSocialReqFutureResultProcessor {
      /**
       * Repeats the error mapping of FutureResultProcessor but also returns the bundle, so the
       * handler can read the server's response.
       */
      private Future<Bundle> mFuture;
      public BundleSocialReqFutureResultProcessor(Future<Bundle> future) {
        mFuture = future;
      }
      private Bundle getResult(ErrorTag tag) throws InterruptedException, ExecutionException, CancellationException{
        // The bundle is returned even when it is null, and a null bundle also sets the tag to
        // ESYS_UNKNOWN.
        Bundle b = mFuture.get();

        if (b == null) {
          tag.code = "ESYS_UNKNOWN";
          tag.desc = "Unknown error";
        }

        return b;
      }
      private Future<?> getFuture() {
        return mFuture;
      }
      public void process() {
        // Uses the same map removal as the other processors, so the social callback must receive
        // the same task that executeTask recorded.
        RequestItems items = getItems(getFuture());
        if (items == null) {
          Log.e(AuthenticationManager.class.getSimpleName(), "-process(): run called with unknown future parameter");
        } else {
          // Stays null if getResult throws, so failed requests reach the handler with no response
          // bundle.
          Bundle b = null;
          ErrorTag errorTag = new ErrorTag();
          try {
            b = getResult(errorTag);
          } catch (CancellationException ce) {
            Log.e(AuthenticationManager.class.getSimpleName(), "process(): run: operation canceled", ce);
            setError(ce.getMessage(), Integer.toString(-2), "Request canceled", errorTag);
          } catch (ExecutionException ee) {
            Log.e(AuthenticationManager.class.getSimpleName(), "process(): run: execution exception", ee);
            setError(ee.getMessage(), "ESYS_BAD_ARGUMENTS", "User authentication error", errorTag);
          } catch (Exception e) {
            Log.e(AuthenticationManager.class.getSimpleName(), "process(): run: generic exception", e);
            setError(e.getMessage(), "ESYS_UNKNOWN", "Unknown error", errorTag);
          }
          long requestID = items.mRequestID;
          AuthenticationRequestStatus status = new AuthenticationRequestStatus(requestID, errorTag.code,errorTag.desc);
          // Attached whether or not the tag marks an error, so handlers should check the code
          // before trusting the bundle.
          status.setResponseBundle(b);
          items.mCallbackHandler.handle(status);
        } 
      }
    }

    /**
     * Prefers the code and description encoded in the exception message; both defaults apply when
     * it carries no "<code>-:-<desc>" pair. A pair with an empty description, such as "AD1142-:-",
     * keeps its code.
     */
    private void setError(String errorStr, String defaultErrorCode, String defaultErrorDesc, ErrorTag targetError) {
        // For "java.io.IOException: E42-:-Bad password" this sets E42 and "Bad password". A
        // message without a prefix, such as "E42-:-Bad password", or with two ": " separators,
        // yields no code, so both defaults apply.
        String code = getErrorCode(errorStr);
        // code is non-null only for a non-null errorStr, so the contains check cannot be reached
        // with null.
        if (code != null && errorStr.contains("-:-")) {
          targetError.code = code;
          if (errorStr != null) { 
            targetError.desc = getErrorDesc(errorStr);
          } else { 
            targetError.desc = defaultErrorDesc;
          }
        } else {
          targetError.code = defaultErrorCode;
          targetError.desc = defaultErrorDesc;
        }
    }
    private String getErrorCode(String errorStr) {
        // Element 0 is the text before the first "-:-" in the part after the prefix.
        return getErrorElement(errorStr, 0);
    }
    private String getErrorDesc(String errorStr) {
        // Element 1 is the text between the first and second "-:-".
        return getErrorElement(errorStr, 1);
    }
    // Expects "<prefix>: <code>-:-<desc>" and returns element i of the part after ": ".
    private String getErrorElement (String errorStr, int i) {
      String desired = null;
      if (errorStr == null) return desired;

      // The message must split into exactly two pieces around ": ". Any other count, including
      // none or an extra ": " in the description, gives null.
      String [] splitHead = errorStr.split(": ");
      if (splitHead != null) {
        if (splitHead.length == 2) {
          // String.split drops trailing empty strings, so "E42-:-" yields one element and the
          // description comes back null.
          String [] splitErrorStr = splitHead[1].split("-:-");
          if ((splitErrorStr != null) && (splitErrorStr.length > i)) {
            desired = splitErrorStr[i];
          }
        }
      }
      return desired;
    }

    /**
     * Method is used to increment and get the request ID for next request.
     * @return long: the new request ID
     */
    private synchronized long incrementAndGetRequestId() {
        // synchronized keeps the increment atomic when requests are made from several threads on
        // the same instance. The pre-increment makes IDs start at 1.
        return ++mRequestID;
    }
    
    /**
     * Removes the request registered for the future and returns its ID and callback.
     * @param future future of the finished task
     * @return RequestItems, or null if the future is unknown
     */
    private RequestItems getItems(Future<?> future) {
        // Removing, rather than reading, makes a second callback for the same future find nothing
        // and log instead of calling the handler again.
        Pair<Long, IAuthenticationCallbackHandler> tuple = mFutureMap.remove(future);
        RequestItems items = null;
        if (tuple == null) {
            Log.e(AuthenticationManager.class.getSimpleName(),
                    "-getItems(): cannot find future [" + future.toString()
                    + "]; returing [null]");
        } else {
          // Clears the reverse entry so both maps drop a finished request together.
          mRequestIdMap.remove(tuple.first);  
          // The future argument is accepted but not stored. Only the ID and handler are kept.
          items = new RequestItems(tuple.first, tuple.second, future);
        }
        return items;
    }
    
    /**
     * Pairs the request ID with the handler to notify, taken from mFutureMap at completion.
     */
    private class RequestItems {
        public long mRequestID;
        public IAuthenticationCallbackHandler mCallbackHandler;
        public RequestItems(long requestID, IAuthenticationCallbackHandler callback, Future<?> future) {
            mRequestID = requestID;
            mCallbackHandler = callback;
        }
    }
    
    /**
     * Shared by every bundle request except social registration. It hands the finished future to
     * the processor that looks up the request.
     */
    private class AccountManagerCallbackBundle implements
            IAccountManagerCallback<Bundle> {
        @Override
        public void run(Future<Bundle> future) {
            processFutureBundle(future);
        }
    }

    /**
     * Used only by deleteUserAccount, whose task yields a Boolean instead of a bundle.
     */
    private class AccountManagerCallbackBoolean implements
            IAccountManagerCallback<Boolean> {
        @Override
        public void run(Future<Boolean> future) {
            processFutureBoolean(future);
        }
    }

    /**
     * Used only by registerSocialUser, so the response bundle reaches the handler.
     */
    private class AccountManagerSocialReqCallbackBundle implements IAccountManagerCallback<Bundle> {
      @Override
      public void run(Future<Bundle> f) {
        processSocialReqFutureBundle(f);
      }
    }

    /**
     * Method to process the Future<Boolean>
     * @param future
     */
    private void processFutureBoolean(Future<Boolean> future) {
        // A new processor is created per result. It holds only the future, and the request lookup
        // happens in process.
        new BooleanFutureResultProcessor(future).process();
    }

    private void processSocialReqFutureBundle(Future<Bundle> f) {
      // A new processor per result. It takes the pending entry and passes the response bundle on
      // to the handler.
      new BundleSocialReqFutureResultProcessor(f).process();
    }
}
