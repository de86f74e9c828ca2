/*
 * Receiving side of the ICloudService binder interface. onTransact maps each incoming transaction
 * code to one of the six abstract service methods, checks the caller's interface token, runs the
 * method, and writes a no-exception marker followed by any result into the reply parcel.
 * asInterface goes the other way: it hands callers the local object when the binder lives in the
 * same process, or a CloudServiceProxy wrapping any other binder.
 */
package bn.services.cloudservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract class ICloudService$Stub extends Binder implements ICloudService {
    /**
     * The same token literal is repeated inline in the constructor, asInterface and every
     * enforceInterface call, so all copies must change together.
     */
    private static final String DESCRIPTOR = "bn.services.cloudservice.ICloudService";
    /**
     * The switch in onTransact uses bare numbers for codes 1 to 3 and these constants for 4 to 6,
     * so the two must stay in agreement.
     */
    static final int TRANSACTION_bnCloudRequestHandlerReady = 1;
    static final int TRANSACTION_clearNotifications = 4;
    static final int TRANSACTION_getDownloadProgress = 3;
    static final int TRANSACTION_getDownloadProgressAll = 6;
    static final int TRANSACTION_removeNotification = 5;
    static final int TRANSACTION_syncInProgress = 2;

    public ICloudService$Stub() {
        // Registering this object under the token lets queryLocalInterface in asInterface find it
        // when caller and service share a process.
        attachInterface(this, "bn.services.cloudservice.ICloudService");
    }

    public static ICloudService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iInterface = iBinder.queryLocalInterface("bn.services.cloudservice.ICloudService");
        // A local match skips parceling entirely.
        if (iInterface != null && (iInterface instanceof ICloudService)) {
            return (ICloudService) iInterface;
        }
        return new CloudServiceProxy(iBinder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Boolean results travel as an int, 1 for true and 0 for false, because z starts false and is
     * set only when the method returned true.
     */
    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        boolean z = false;
        switch (i) {
            case 1:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                boolean bnCloudRequestHandlerReady = bnCloudRequestHandlerReady();
                parcel2.writeNoException();
                if (bnCloudRequestHandlerReady) {
                    z = true;
                }
                parcel2.writeInt(z ? 1 : 0);
                return true;
            case 2:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                boolean syncInProgress = syncInProgress();
                parcel2.writeNoException();
                if (syncInProgress) {
                    z = true;
                }
                parcel2.writeInt(z ? 1 : 0);
                return true;
            case 3:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                int downloadProgress = getDownloadProgress(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeInt(downloadProgress);
                return true;
            case TRANSACTION_clearNotifications:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                clearNotifications();
                parcel2.writeNoException();
                return true;
            case TRANSACTION_removeNotification:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                removeNotification(parcel.readString());
                parcel2.writeNoException();
                return true;
            case TRANSACTION_getDownloadProgressAll:
                parcel.enforceInterface("bn.services.cloudservice.ICloudService");
                Map downloadProgressAll = getDownloadProgressAll();
                parcel2.writeNoException();
                parcel2.writeMap(downloadProgressAll);
                return true;
            // Answers with the descriptor string without checking a token; any code not listed
            // goes to Binder's default handling.
            case 1598968902:
                parcel2.writeString("bn.services.cloudservice.ICloudService");
                return true;
            default:
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
