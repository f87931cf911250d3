package com.rhythmnewmedia.android.ad;

/**
 * Stand-in for the Rhythm ad SDK's AdManager (the ad service can't be had here): holds the app
 * id that AdView requests carry, and the listener interface the ads implement.
 */
public class AdManager {

    private static String appId;

    public interface AdStatusListener {

        void onAdClick(AdView adView);

        void onAdReady(AdView adView);

        void onAdReceived(AdView adView);

        void onLoadError(AdView adView, int resultCode);

        void onNoAdAvailable(AdView adView);
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }
}
