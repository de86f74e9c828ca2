/*
 * Content URIs for the device-manager registry provider's name/value store. The two differ only in
 * the notify query parameter, and AccountManager writes and deletes through CONTENT_URI.
 */
package com.bn;

import android.net.Uri;
import android.provider.BaseColumns;

public class Registry
{
  public interface BaseRegistryColumns extends BaseColumns
  {
  }

  public static final class RegistryEntry implements BaseRegistryColumns
  {
    public static final Uri CONTENT_URI = Uri.parse("content://com.lorvoro.app.lib.providers.devicemanager/registry?notify=true");
    public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://com.lorvoro.app.lib.providers.devicemanager/registry?notify=false");
  }
}
