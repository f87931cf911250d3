package com.galtalix.game.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the packages installed on the device.
 */
public class PackageExtractor {

	/**
	 * Returns the installed packages' names. Unless withSystemApps is true, packages of the
	 * system image are left out.
	 */
	public static ArrayList<String> getInstalledApps(Context context, boolean withSystemApps) {
		ArrayList<String> names = new ArrayList<String>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			boolean system = info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (withSystemApps || !system) {
				names.add(info.packageName);
			}
		}
		return names;
	}
}
