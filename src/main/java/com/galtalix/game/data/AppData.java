/*
 * Plain holder for one listed app. The constants name its fields, and the hash of bannerUrl names
 * its cached banner file in BannerImagesStore.
 */
package com.galtalix.game.data;

public class AppData {
	public static final String APP_NAME="appName";
	public static final String APP_GUID="appGuid";
	public static final String APP_PACKAGE="appPackage";
	public static final String BANNER_URL="bannerUrl";	
	public String appName;
	public String appGuid;
	public String appPackage;
	public String bannerUrl;

}
