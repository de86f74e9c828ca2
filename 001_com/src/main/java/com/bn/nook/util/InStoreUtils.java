/*
 * Holds process-wide in-store session state in static fields. setInStoreSessionEstablished and
 * setInStoreSessionTerminated switch this state, and isReadableInStore combines it with product
 * checks.
 */
package com.bn.nook.util;

import com.bn.nook.model.product.Product;

public class InStoreUtils
{
  private static boolean sInStoreWifiConnected = false;
  private static long sReadInStoreSessionId = -1L;
  private static int sReadInStoreStoreId = 0;
  
  public static boolean isReadableInStore(Product product)
  {
    // Requires an active session and a product that is in store and purchasable per
    // LockerEanCache, and that is not in the locker, not a sample, not sideloaded and not free.
    return inStoreWifiConnected() && !product.isInLocker() && !product.isSample() && !product.isSideloaded()
        && !product.isFree() && LockerEanCache.getInstance().isPurchasable(product.getPurchaseableEan())
        && product.isInStore();
  }
  
  public static void setInStoreSessionEstablished(long sessionId, int storeId)
  {
    sReadInStoreSessionId = sessionId;
    sReadInStoreStoreId = storeId;
    sInStoreWifiConnected = true;
  }
  
  public static void setInStoreSessionTerminated()
  {
    sReadInStoreSessionId = -1L;
    sReadInStoreStoreId = -1;
    sInStoreWifiConnected = false;
  }
  
  public static boolean inStoreWifiConnected()
  {
    return sInStoreWifiConnected;
  }
  
  public static long getInStoreSessionId()
  {
    return sReadInStoreSessionId;
  }
  
  public static int getInStoreStoreId()
  {
    return sReadInStoreStoreId;
  }
}
