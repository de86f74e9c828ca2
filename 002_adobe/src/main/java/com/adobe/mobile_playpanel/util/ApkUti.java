/*
 * Lists the installed non-system apps as sorted ApkInfo entries and answers whether a package is
 * installed. Two named packages are left out of the list as well.
 */
package com.adobe.mobile_playpanel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adobe.app.AppManager;
import com.adobe.core.entity.ApkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApkUti {

	/**
	 * Static synchronized, so concurrent calls run one at a time on the class lock.
	 */
	public synchronized static List<ApkInfo> getInstallApkInfos(Context context) {

		List<ApkInfo> appList = new ArrayList<ApkInfo>(); // 用来存储获取的应用信息数据

		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		final int size = packages.size();
		for (int i = 0; i < size; i++) {
			PackageInfo packageInfo = packages.get(i);
			
			//filter out adobe and our package since they will not fly as games
			if (ignorePackage(packageManager,packageInfo.packageName)) {
				continue;
			}
			
			
			ApkInfo apkInfo = new ApkInfo(packageInfo.packageName);
			// The label and the icon are each loaded through the PackageManager, once per package.
			apkInfo.setAppName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
			apkInfo.setVersionName(packageInfo.versionName);
			apkInfo.setVersionCode(packageInfo.versionCode);
			apkInfo.setAppIcon(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
			// Checked again because ignorePackage returns false when its lookup throws, so a
			// system app can get past that filter.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				appList.add(apkInfo);
			}
		}
		// Sorting uses ApkInfo's own Comparable ordering.
		Collections.sort(appList);
		return appList;
	}

	/**
	 * Only NameNotFoundException maps to false; any other exception reaches the caller.
	 */
	public static boolean isPackageInstalled(String storeId) {

		PackageManager pm = AppManager.getInstance().getPackageManager();

		try {

			pm.getPackageInfo(storeId,0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;

		}
	}
	
	
	 public static boolean ignorePackage(PackageManager packageManager, String packageName)
	    {
	        try
	        {
	            // An unknown name makes this throw. The throw is swallowed, so the method returns
	            // false and the package is not ignored.
	            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);

	            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
	                return true;
	            } else if (packageName == null || packageName.equalsIgnoreCase("com.adobe.air") || packageName.equalsIgnoreCase("com.adobe.mobile_playpanel")) {
	                return true;
	            }

	        }
	        catch (Exception ignore)
	        {
	        }
	        return false;
	    }

}
