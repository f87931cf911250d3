package com.google.ads;

/**
 * Stand-in for the AdSense SDK's listener (the ad service can't be had here).
 */
public interface AdViewListener {

    void onStartFetchAd();

    void onFinishFetchAd();

    void onClickAd();
}
