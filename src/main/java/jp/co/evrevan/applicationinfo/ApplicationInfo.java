/*
 * Reads the version name and version code of the app's own package from the package manager. Both
 * getters share one lookup helper that yields null when the package can't be found, and they fall
 * back to null or 0.
 */
package jp.co.evrevan.applicationinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationInfo {
	private static PackageInfo GetPakageInfo(Context activity) {
		final PackageManager pkgmanager = activity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pkgmanager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}

	public static String GetBundleVersion(Context activity) {
		String value = null;
		final PackageInfo packageInfo = GetPakageInfo(activity);
		if (packageInfo != null) {
			value = packageInfo.versionName;
		}

		return value;
	}

	public static int GetBundleVersionCode(Context activity) {
		// 0 is returned when the package info can't be read, so callers can't tell it from a real
		// code of 0.
		int value = 0;
		final PackageInfo packageInfo = GetPakageInfo(activity);
		if (packageInfo != null) {
			value = packageInfo.versionCode;
		}

		return value;
	}
}
