/*
 * Loads the native getsourceid library in a static initializer and stores its result in sourceId,
 * but only when the file at the fixed /data/data path is absent; a link failure is logged and
 * sourceId stays empty.
 */
package bn.client.api;

import bn.ereader.util.DebugLog;

import java.io.File;

public class Config
{
	public static String sourceId = "";
	static
	{
		try
		{

			if (!new File("/data/data/bn.ereader/lib/libgetsourceid.so")
					.exists())
			{
				System.loadLibrary("getsourceid");
				sourceId = getsourceid();
				if (DebugLog.enabled) {
					DebugLog.log("SO_SOURCEID","so sourceid library exists in system/lib" + " SO_SOURCEID="
							+ sourceId);
				}

			}
		}
		catch (UnsatisfiedLinkError e)
		{
			DebugLog.log("SO_SOURCEID","so sourceid library does not exists in system/lib" + " SO_SOURCEID="
					+ null);
		}
	}
	native static String getsourceid();
}
