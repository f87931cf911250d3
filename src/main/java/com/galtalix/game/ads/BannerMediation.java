/*
 * Keeps at most one banner on screen, picked among ads registered by priority, where a lower
 * number is preferred. Ads that become ready go through adReady, which lets a more preferred ad
 * take over the screen. Errors, missing ads and hides go to nextAd, which scans the slots from 0
 * upward for the first ready ad. During gameplay only ads allowed in a game are shown, and hide
 * blocks showing until show is called.
 */
package com.galtalix.game.ads;

public abstract class BannerMediation extends BaseMediation {

    private boolean isHidden;

    public void show() {
        isHidden = false;
        // Nothing is shown directly here; banners appear again once their ads report ready after
        // the refresh.
        refreshBanners();
    }

    @Override
    public void adReady(AdCallback callback) {
        if (currentBanner != null) {
            // A current banner with a larger number gives way: priority 3 on screen when priority
            // 1 becomes ready is hidden. A current banner with a smaller number keeps the screen.
            if (currentBanner.priority > callback.priority) {
                currentBanner.ad.hide();
                currentBanner = null;
            } else if (currentBanner.priority < callback.priority) {
                return;
            }
        }
        showAd(callback);
    }

    private void showAd(AdCallback callback) {
        // While hidden, currentBanner is left unchanged, so the ad that was on screen is still the
        // one tracked.
        if (isHidden) {
            return;
        } else if (isInGamePlay() && !callback.ad.shouldDisplayDuringGame()) {
            nextAd(callback);
        } else {
            currentBanner = callback;
            if (callback != null && callback.ad != null) {
                callback.ad.show();
            }
        }
    }

    @Override
    public void nextAd(AdCallback adCallback) {
        // Events from an ad less preferred than the one on screen are ignored.
        if (currentBanner != null && currentBanner.priority < adCallback.priority) {
            return;
        }
        if (currentBanner == adCallback) {
            if (currentBanner != null) {
                currentBanner.ad.hide();
            }
            currentBanner = null;
        }
        for (int i = 0; i < IAd.MAX_ADS; i++) {
            if (adCallback == null || i != adCallback.priority) {
                AdCallback ad = banners.get(i);
                // During gameplay only ads allowed in game are tried, so showAd never comes back here.
                if (ad != null && ad.ad.isAdReady() && (!isInGamePlay() || ad.ad.shouldDisplayDuringGame())) {
                    showAd(ad);
                    return;
                }
            }
        }
    }

    public void hide() {
        stopRefreshing();
        isHidden = true;
    }

    @Override
    public void setInGamePlay(boolean isInGamePlay) {
        super.setInGamePlay(isInGamePlay);
        if (isInGamePlay() && currentBanner != null && !currentBanner.ad.shouldDisplayDuringGame()) {
            nextAd(currentBanner);
        } else if (currentBanner != null) {
            showAd(currentBanner);
            refreshBanners();
        } else {
            // With no current banner this passes null, so no slot is skipped and every slot is
            // tried.
            nextAd(currentBanner);
        }
    }

    @Override
    protected boolean shouldRefreshThisAd(IAd ad) {
        return true;
    }

    @Override
    abstract protected void performInitializationOfBanners();
}
