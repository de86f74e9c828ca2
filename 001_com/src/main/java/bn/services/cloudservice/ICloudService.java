/*
 * Contract of the cloud service shared by the binder stub and its callers: readiness and sync
 * status, download progress for one item or all of them, and notification clearing, with every
 * call able to fail with RemoteException.
 */
package bn.services.cloudservice;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface ICloudService extends IInterface {
  public boolean bnCloudRequestHandlerReady() throws RemoteException;
  
  public boolean syncInProgress() throws RemoteException;
  
  public int getDownloadProgress(String guid) throws RemoteException;
  
  public void clearNotifications() throws RemoteException;
  
  public void removeNotification(String str) throws RemoteException;

  public Map getDownloadProgressAll() throws RemoteException;
}
