/*
 * Declares the callback through which each reader add-on receives coded messages.
 */
package com.bn.nook.reader.addons;

import android.os.Message;

public interface AddOnInterface
{
  void handleMessage(Message msg);
}
