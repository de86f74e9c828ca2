package com.bn.nook.cloud.iface;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the interface for sync managers usuable by the app.
 */
public interface SyncManagerIface
{

   /*****************************************************************************************************************
    * Nested classes used to structure values in order to pass them around as arguments to methods of other classes.
    */

   /**
    *  This class encapsulates the values that describe an entitlement.
    */
   public class EntitlementInfo implements Serializable
   {
      /**
       * Fields are public and mutable. Changing any field used by equals or hashCode while an
       * instance sits in a hash-based collection makes it unfindable there.
       */
      public long m_deliveryId;
      public String m_ean;
      public long m_profileId;
      public int m_productType;
      public long m_lastAccessedSecs;

      public EntitlementInfo(long deliveryId, String ean, long profileId, int productType)
      {
         m_deliveryId = deliveryId;
         m_ean = ean;
         m_profileId = profileId;
         m_productType = productType;
         // The four-argument form leaves the last access time at 0.
         m_lastAccessedSecs = 0;
      }

      public EntitlementInfo(long deliveryId, String ean, long profileId, int productType, long lastAccessedSecs)
      {
         m_deliveryId = deliveryId;
         m_ean = ean;
         m_profileId = profileId;
         m_productType = productType;
         m_lastAccessedSecs = lastAccessedSecs;
      }

      @Override
      public boolean equals(Object o)
      {
         if (this == o) return true;
         // Exact class match, so an instance of a subclass is never equal to an EntitlementInfo.
         if (o == null || o.getClass() != EntitlementInfo.class) return false;

         EntitlementInfo that = (EntitlementInfo) o;

         if (m_deliveryId != that.m_deliveryId) return false;
         if (m_productType != that.m_productType) return false;
         if (m_profileId != that.m_profileId) return false;
         // m_ean is dereferenced, so a null ean throws here and in hashCode.
         if (!m_ean.equals(that.m_ean)) return false;
         // Two records for the same delivery, profile and product are unequal if their access
         // times differ.
         if (m_lastAccessedSecs != that.m_lastAccessedSecs) return false;

         return true;
      }

      @Override
      public int hashCode()
      {
         // Folds the 64-bit id into 32 bits. Example: deliveryId 4294967297 (high word 1, low word
         // 1) folds to 0.
         int result = (int) (m_deliveryId ^ (m_deliveryId >>> 32));
         result = 31 * result + m_ean.hashCode();
         result = 31 * result + (int) (m_profileId ^ (m_profileId >>> 32));
         result = 31 * result + m_productType;
         // m_lastAccessedSecs is left out. Equal objects still share a hash, and entries that
         // differ only in access time share a bucket.
         return result;
      }

      @Override
      public String toString()
      {
         return "EntitlementInfo{" +
               "m_deliveryId=" + m_deliveryId +
               ", m_ean='" + m_ean + '\'' +
               ", m_profileId=" + m_profileId +
               ", m_productType=" + m_productType +
               ", m_lastAccessedSecs=" + m_lastAccessedSecs +
               '}';
      }
   }

   /**
    *  This class encapsulates the items needed for doing a download.
    */
   public class DownloadInfo
   {
      /**
       * Until the setters are called, product type and delivery ID stay 0 and the other fields
       * stay null.
       */
      public int m_productType;
      public long m_deliveryId;
      public String m_ean;
      public String m_downloadType;

      public ByteString m_licenseFile;
      public String m_mediaType;
      public String m_analytics;
      public List<GpbCommons.DownloadURLV1> m_urlList;

      // This constructor is used to set the EAN and downloadURLV1 list at first
      public DownloadInfo(String ean, List<GpbCommons.DownloadURLV1> urlList)
      {
         m_ean = ean;
         // The list is kept by reference, not copied, so later changes by the caller show up here.
         m_urlList = urlList;
      }

      /**
       * License, media type and analytics are always set together.
       */
      public void setInfo(ByteString licenseFile, String mediaType, String analytics)
      {
         m_licenseFile = licenseFile;
         m_mediaType = mediaType;
         m_analytics = analytics;
      }

      public void setProductType(int productType)
      {
         m_productType = productType;
      }

      public void setDeliveryId(long deliveryId)
      {
         m_deliveryId = deliveryId;
      }

      public void setDownloadType(String downloadType)
      {
         m_downloadType = downloadType;
      }

   }

   /*****************************************************************************************************************
    * Interface methods.
    */

   /**
    * Various common sync categories.  Add others here as needed.
    */
   int SYNC_CATEGORY_LIBRARY   = SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber();

   /**
    * Interface fields are implicitly public static final. These hold the enum's wire numbers, the
    * int form that setCategorySynced takes.
    */
   int SYNC_CATEGORY_USERPROFILES   = SyncGPB.SyncCategoryType.USERPROFILES.getNumber();

   int SYNC_CATEGORY_ENTITLEMENTS   = SyncGPB.SyncCategoryType.ENTITLEMENT.getNumber();

   /**
    * VIDEOLIBRARY is the category SyncAdapter.reportLuidProcessingError retries with after
    * LIBRARYOBJECT is refused.
    */
   int SYNC_CATEGORY_VIDEO_LIBRARY   = SyncGPB.SyncCategoryType.VIDEOLIBRARY.getNumber();

   int SYNC_CATEGORY_DEVICECONTENT   = SyncGPB.SyncCategoryType.DEVICECONTENT.getNumber();

   /**
    * This is a low level utility method to insert a list of entitlements into the local DB.
    *
    *      @param entitlements The list of entitlements to be inserted into the local DB
    *      @param firstSync  Is this for the post-startup login handshake?
    *      @param isFreeBooks Whether or not these are free books to be added
    *      @return True if it succeeds
    */
   boolean addEntitlements(ArrayList<SyncManagerIface.EntitlementInfo> entitlements, boolean firstSync, boolean isFreeBooks);

   /**
    * Adds Entitlements to the local DB and the creates a Reading Position and Video Playposition record for each.
    * @param primaryUserProfileEntitlements The set of primary user related entitlement records
    * @param isFirstTimeSync true if this method is called for the primary user during initial sync   
    *    
    * @return true if it succeeded
    */
   boolean createEntitlementRelatedSyncRecords(HashMap<Long, ArrayList<EntitlementInfo>> primaryUserProfileEntitlements, boolean isFirstTimeSync);

   /**
    * Create and insert reading position records into the local DB for all of the given entitlements, if possible.
    * @param cvs the list of entitlements from which to create the RP's
    * @return the count of RP's successfully added
    */
   int createRPFromEntilementValues(ContentValues[] cvs);

   /**
    * Create and insert video playposition records into the local DB for all of the given entitlements, if possible.
    * @param cvs the list of entitlements from which to create the VP's
    * @return the count of VP's successfully added
    */
   int createVPFromEntitlementValues(ContentValues[] cvs);

   /**
    * Causes a download to occur for the given URL.  This might not actually stream the content to a file if
    * some long-running OS mechanism is used to do the download, but it will at least queue people up if that
    * is the case.
    * @param wanIp The URL for the file to download
    * @param deliveryId The delivery ID of the item to download
    * @param productType The product type of the item to download.  See GpbCommons for possible values
    * @param vipdl
    * @param wifiOnly if true, download is only initiated if a wifi network is connected.
    *                 Call triggerDownloads() to proceed with the downloads.
    *       
    */
   void doDownload(String wanIp, long deliveryId, int productType, boolean vipdl, boolean wifiOnly);
   
   /**
    * Initiate the download of the queued books.
    *
    * @return  true if the processing started, false it it is already started.
    */
   boolean triggerDownloads();

   /**
    * Whether a sync is running now.
    */
   boolean isSyncing();

   /**
    * Updates the info required to do the download.  After this, we might still only have enough info to
    * kick off the download, but not enough to actually put in in the "My Content" view.
    * @param url
    * @param deliveryId
    * @param productType
    * @return True if it succeeds in updating the download info
    */
   boolean updateDownloadInfo(String url, long deliveryId, int productType);

   /**
    * Whether or not the sync manager wanted a download manager approach to use.
    * @return true if we should use it (if the developer has provided one)
    */
   boolean useDownloadManager();

   /**
    * Get a value that is unique that can be built up from a DeliveryId and a profileId.
    * @param deliveryId The delivery ID to use
    * @param profileId The profile ID to use
    * @return A unique value for the given delivery ID and profile ID that can be used as a LUID
    */
   String createDeliveryidBasedLuid(String deliveryId, long profileId);

   /**
    * Get a value that is unique that can be built up from a DeliveryId and a profileId.
    * @param deliveryId The delivery ID to use
    * @param profileId The profile ID to use
    * @return A unique value for the given delivery ID and profile ID that can be used as a LUID
    */
   String createDeliveryidBasedLuid(long deliveryId, long profileId);
   
   /**
    * Take a LUID and return a delivery ID for the luid.
    * @param luid The LUID to get a delivery ID for
    * @return The delivery ID for the given LUID
    */
   String getDeliveryIdFromLuid(String luid);

   /**
    * Get the SyncAdapter associated with the given category.
    * @param category  This is what identifies an adapter
    * @return  The SyncAdapter for the given catetogy is one was found, otherwise null.
    */
   SyncAdapter getSyncAdapter(SyncGPB.SyncCategoryType category);

   /**
    * Method for determining whether or not a sync is the initial starting one for this user.
    * @return  True if this is the initial sync for this user.
    */
   boolean isInitialSync();

   /**
    * Method for determining whether or not a sync is the initial starting one for this user for video.
    * @return  True if this is the initial video sync for this user.
    */
   boolean isInitialVideoSync();

   /**
    * Method for telling us if the current download with the given URL is known, and therefore ready for use.
    * @param url  The URL in question.
    * @return  True if we know about it, false if not.
    */
   boolean knownDownloadUrl(String url);

   /**
    * This tells derived classes that they have been asked to report an error (via reportLuidProcessingError()) that
    * relates to an incoming sync item in the current sync down.
    * @param luid The LUID to report the error for
    * @param category The category in which the error occurred
    * @param action The operation in the db which resulted in the error
    * @return true if the given luid applied to the given category and we reported the error.
    */
   boolean reportLuidProcessingError(String luid, SyncGPB.SyncCategoryType category, SyncGPB.SyncAction action);

   /**
    * Tells any interested parties that the given category was just sync DOWN from the server.
    * @param categoryId The category that has just completed sync processing
    * @return True if it determined that all categories are done.
    */
   boolean setCategorySynced(int categoryId);

   /**
    * Get what this sync manager is using as an application context
    * @return The context for this app
    */
   Context getContext();

   /**
    * Get the content resolver to use for local DB operations
    * @return The common content resolver to use
    */
   ContentResolver getContentResolver();

   /**
    * Get the cloud service handler that can be used by adapters
    * @return The common cloud service handler
    */
   CloudServiceHandler getCloudServiceHandler();

   /**
    * Method to return the download media type for a given EAN.
    * @param ean  The EAN for a given instance of content
    * @return  The download media type for that EAN.
    */
   String getDownloadInfoMediaType(String ean);

   /**
    * Method to return the analytics for a given EAN
    * @param ean  The EAN for a given instance of content
    * @return  The analytics string for that EAN
    */
   String getDownloadInfoAnalytics(String ean);

   /**
    * Handle an incoming profile that is associated with the current account.
    * @param profileId The profileId to add to the incoming list being created
    */
   void addIncomingProfile(long profileId);

   /**
    * Method for asking whether or not the given profile was added this sync (as of the most recent call to addIncomingProfile).
    * @param profileId  The profileId to check
    * @return  true if that profile was added as of the most recent call to addIncomingProfile, otherwise false.
    */
   boolean profileWasAddedThisSync(long profileId);

   /**
    * Remove the local data associated with given profile ID from the local DB
    * @param profileId The profile to remove local data for
    */
   void removeProfileData(long profileId);

   /**
    * Get the ID of the primary user profile.
    * @return The ID of the primary profile
    */
   long getPrimaryProfileId();

   /**
    * Get a collection of entitlements from the db for the given profile
    * @param profileId The profile to use
    * @return A collection where every instance is an entry for a single book represented by a deliveryId
    */
   Map<Long, Boolean> getEntitlements(long profileId);

}
