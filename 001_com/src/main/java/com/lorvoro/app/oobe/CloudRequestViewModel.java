/*
 * Base view model that binds to the cloud request service when constructed and runs one
 * subclass-made executor once the service connects. Progress is exposed through a State LiveData
 * that starts at LOADING. Subclasses build the executor in createCloudRequestExecutor and, from
 * its callbacks, post DONE or pass errors to errorDuringCloudInteraction, which picks
 * NETWORK_RECONNECT or NETWORK_ERROR. resetAndExecute reruns the call on the held manager. The
 * manager is shut down and dropped on fatal errors, on onCleared, or at connection time if the
 * model was already cleared.
 */
package com.lorvoro.app.oobe;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class CloudRequestViewModel extends AndroidViewModel
                                            implements BnCloudRequestSvcManager.ServiceStatus {

    protected MutableLiveData<State> mState = new MutableLiveData<>();

    public enum State {
        LOADING, // initial state or reset
        DONE, //done with success
        NETWORK_RECONNECT, // worth trying again
        NETWORK_ERROR // not worth trying again
    }

    private BnCloudRequestSvcManager mBnCloudRequestSvcManager;
    private CloudRequestError mCloudRequestError;
    /**
     * Set by onCleared so that a connection arriving afterwards is released instead of starting a
     * call.
     */
    private boolean mCleared;

    public CloudRequestViewModel(@NonNull Application application) {
        super(application);
        mState.setValue(State.LOADING);
        try {
            BnCloudRequestSvcManager.getRequestHandler(getApplication(),this);
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
            // A failed bind moves straight to NETWORK_ERROR; there is no manager to release yet.
            doneFatalError();
        }
    }

    public MutableLiveData<State> getRequestState() {
        return mState;
    }

    @MainThread
    protected void doneFatalError() {
        mState.postValue(State.NETWORK_ERROR);
        release();
    }

    /**
     * Any exception from shutdown is printed and swallowed, and the field is nulled in finally, so
     * a repeated call finds null and does nothing.
     */
    public void release() {
        if (mBnCloudRequestSvcManager != null) {
            try {
                mBnCloudRequestSvcManager.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mBnCloudRequestSvcManager = null;
            }
        }
    }

    protected abstract CloudRequestExecutor createCloudRequestExecutor(BnCloudRequestSvcManager bncrSvcMgr);

    /**
     * Does nothing while no manager is held, i.e. before connection or after release; in that case
     * resetAndExecute leaves the state at LOADING.
     */
    private void executeCloudCall() {
        if (getCloudRequestHandler() == null) {
            return;
        }

        final CloudRequestExecutor executor = createCloudRequestExecutor(getCloudRequestHandler());
        if (executor != null) {
            executor.execute();
        }
    }

    protected void resetAndExecute() {
        mState.postValue(State.LOADING);
        executeCloudCall();
    }

    /**
     * Uses setValue, so it must be called on the main thread. A possibly recoverable transport
     * problem keeps the manager so resetAndExecute can retry; any other error also releases it.
     */
    protected void errorDuringCloudInteraction(CloudRequestError error) {
        mCloudRequestError = error;
        if (error.isPossiblyRecoverableTransportProblem()) {
            mState.setValue(State.NETWORK_RECONNECT);
        } else {
            mState.setValue(State.NETWORK_ERROR);
            release();
        }
    }

    public CloudRequestError getCloudRequestError() {
        return mCloudRequestError;
    }

    @MainThread
    protected void onCloudRequestHandlerReady() {
        executeCloudCall();
    }

    /**
     * A disconnect changes no state, so the LiveData keeps its last value.
     */
    @MainThread
    @Override
    public final void onServiceDisconnectedBnCloudRequestSvc() {
        // no-op
    }

    @MainThread
    @Override
    public final void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager bncrSvcMgr) {
        // Stored before the cleared check so that release can shut this manager down.
        mBnCloudRequestSvcManager = bncrSvcMgr;
        if (mCleared) {
            release();
            return;
        }
        onCloudRequestHandlerReady();
    }

    public final BnCloudRequestSvcManager getCloudRequestHandler() {
        return mBnCloudRequestSvcManager;
    }

    @Override
    public void onCleared() {
        mCleared = true;
        release();
    }

}
