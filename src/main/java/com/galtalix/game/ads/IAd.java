/*
 * Contract that each ad wrapper fulfils so a mediation can load, show, hide and destroy it and
 * track whether it is ready; MAX_ADS is the number of priority slots the mediations scan.
 */
package com.galtalix.game.ads;

import android.view.ViewGroup;

public interface IAd {

    public final static int MAX_ADS = 10;

    void init(ViewGroup viewGroup, int displayedAds);

    void show();

    void hide();

    void refreshAd();

    void destroy();

    void registerCallback(IAdCallback callback);

    boolean shouldDisplayDuringGame();

    boolean isAdReady();

    void setAdReady(boolean isAdReady);
}
