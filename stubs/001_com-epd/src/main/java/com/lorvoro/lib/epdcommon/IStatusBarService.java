package com.lorvoro.lib.epdcommon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the e-paper device's status bar service, which the device's
 * partner app provides. No such service runs here: asInterface gives an implementation only for a
 * binder of this process (a Stub), and null for any other, which the app treats as not connected.
 */
public interface IStatusBarService extends IInterface {
    String DESCRIPTOR = "com.lorvoro.lib.epdcommon.IStatusBarService";

    void update(int count, String name) throws RemoteException;

    void show() throws RemoteException;

    void hide() throws RemoteException;

    void collapse() throws RemoteException;

    void expandDuration(int duration) throws RemoteException;

    void progressBegin(String message) throws RemoteException;

    void progressEnd() throws RemoteException;

    void showLeftCornerIcon(boolean show) throws RemoteException;

    void showGlowLightTip() throws RemoteException;

    void toggleGlowLight() throws RemoteException;

    void settingsPutInt(String name, int value) throws RemoteException;

    void settingsPutString(String name, String value) throws RemoteException;

    void reboot(String reason) throws RemoteException;

    boolean isLockScreenLocked() throws RemoteException;

    boolean isPowerOffScreenOn() throws RemoteException;

    abstract class Stub extends Binder implements IStatusBarService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatusBarService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IStatusBarService ? (IStatusBarService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
