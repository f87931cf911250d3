/*
 * Events an ad reports to its mediation about loading, display and clicks.
 */
package com.galtalix.game.ads;

public interface IAdCallback {

    void onAdReady();

    void onNoAd();

    void onAdError();

    void onAdRequested();

    void onAdReceived();

    void onAdClick();

    void onAdHidden();
}
