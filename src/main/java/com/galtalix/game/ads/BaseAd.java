/*
 * Default behaviour for concrete ads: init keeps the container, registerCallback keeps the
 * mediation's callback, and a ready flag is read and written through isAdReady and setAdReady. An
 * ad stays off screen during gameplay unless a subclass overrides shouldDisplayDuringGame, and
 * destroy drops both references.
 */
package com.galtalix.game.ads;

import android.view.ViewGroup;

public abstract class BaseAd implements IAd {

    protected ViewGroup adContainer;
    protected IAdCallback callback;
    private boolean isAdReady = false;

    @Override
    public void destroy() {
        adContainer = null;
        callback = null;
    }

    @Override
    public void init(ViewGroup viewGroup, int displayedAds) {
        adContainer = viewGroup;
    }

    @Override
    public final void registerCallback(IAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean shouldDisplayDuringGame() {
        return false;
    }

    @Override
    public boolean isAdReady() {
        return isAdReady;
    }

    @Override
    public void setAdReady(boolean isAdReady) {
        this.isAdReady = isAdReady;
    }
}
