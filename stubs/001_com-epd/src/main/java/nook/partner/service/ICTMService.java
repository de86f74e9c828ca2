package nook.partner.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the e-paper device's colour temperature (CTM) service, which the
 * device's partner app provides. No such service runs here: asInterface gives an implementation only
 * for a binder of this process (a Stub), and null for any other, which the app treats as not
 * connected.
 */
public interface ICTMService extends IInterface {
    String DESCRIPTOR = "nook.partner.service.ICTMService";

    int getCTMMode() throws RemoteException;

    int getColorTemperature() throws RemoteException;

    int getManualColorTemperature() throws RemoteException;

    int getPreviousCTMMode() throws RemoteException;

    abstract class Stub extends Binder implements ICTMService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICTMService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ICTMService ? (ICTMService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
