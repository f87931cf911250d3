/*
 * Common base for ad mediations that own several ads ranked by priority and pick which one to
 * show. Subclasses register their ads through addBanner from performInitializationOfBanners, which
 * init calls, and they decide what adReady and nextAd do. Each ad reports its events through an
 * AdCallback, which forwards them to the mediation. A Handler message repeats refreshBanners every
 * refreshInterval from the settings until stopRefreshing or destroy removes it.
 */
package com.galtalix.game.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.GaltaLixSettings;

public abstract class BaseMediation {

    protected final static int CMD_REFRESH = 300;
    /**
     * Ads keyed by priority; the loops over IAd.MAX_ADS look them up slot by slot, so lower
     * numbers are tried first.
     */
    protected SparseArray<AdCallback> banners = new SparseArray<AdCallback>();
    protected AdCallback currentBanner;
    private long lastRefresh;
    private boolean isInGamePlay;

    /**
     * Built with the no-argument constructor, so its messages run on the Looper of the thread that
     * creates the mediation.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_REFRESH:
                    refreshBanners();
                    break;
            }
        }
    };

    public void init(Context context) {
        performInitializationOfBanners();
    }

    abstract protected void performInitializationOfBanners();

    abstract protected boolean shouldRefreshThisAd(IAd ad);

    abstract public void adReady(AdCallback callback);

    abstract public void nextAd(AdCallback adCallback);

    protected long getLastRefresh() {
        return lastRefresh;
    }

    protected void refreshBanners() {
        long now = SystemClock.uptimeMillis();
        // Refreshes at most once per refreshInterval. With an interval of 30000 ms and a last
        // refresh at 10000, a call at 25000 refreshes nothing but still schedules the next
        // attempt.
        if (now - lastRefresh > getSettings().getRhythmAdv().refreshInterval) {
            for (int i = 0; i < IAd.MAX_ADS; i++) {
                AdCallback callback = banners.get(i);
                if (callback != null && shouldRefreshThisAd(callback.ad)) {
                    callback.ad.refreshAd();
                }
            }
            lastRefresh = now;
        }
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        GaltaLixSettings settings = getSettings();
        // Removing the pending message first keeps a single refresh queued, however often this is
        // called.
        refreshHandler.removeMessages(CMD_REFRESH);
        refreshHandler.sendEmptyMessageDelayed(CMD_REFRESH, settings.getRhythmAdv().refreshInterval);
    }

    protected GaltaLixSettings getSettings() {
        GaltaLixApplication app = (GaltaLixApplication) GaltaLixApplication.getBaseCtx()
                .getApplicationContext();
        return app.getSettings();
    }

    protected void addBanner(int priority, IAd ad) {
        // Any number outside 0 to 10 is rejected before the ad gets a callback.
        if (priority < 0 || priority > 10) {
            throw new IllegalArgumentException("priority has to be from 0 to 10");
        }
        AdCallback callback = new AdCallback(priority, ad);
        ad.registerCallback(callback);
        // put replaces any ad already stored at this priority.
        banners.put(priority, callback);
    }

    public void destroy() {
        stopRefreshing();
        for (int i = 0, end = IAd.MAX_ADS; i < end; i++) {
            AdCallback ad = banners.get(i);
            if (ad != null) {
                ad.ad.destroy();
            }
        }
        banners.clear();
    }

    protected void stopRefreshing() {
        refreshHandler.removeMessages(CMD_REFRESH);
    }

    public boolean isInGamePlay() {
        return isInGamePlay;
    }

    public void setInGamePlay(boolean isInGamePlay) {
        this.isInGamePlay = isInGamePlay;
    }

    /**
     * An inner class, so each event reaches the enclosing mediation. Readiness goes to adReady,
     * and an error, a missing ad or a hide goes to nextAd with this callback so that another slot
     * can be tried.
     */
    class AdCallback implements IAdCallback {

        protected int priority;
        protected IAd ad;

        public AdCallback(int priority, IAd ad) {
            this.priority = priority;
            this.ad = ad;
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onAdError() {
            nextAd(this);
        }

        @Override
        public void onAdHidden() {
            nextAd(this);
        }

        @Override
        public void onAdReady() {
            adReady(this);
        }

        @Override
        public void onAdReceived() {
        }

        @Override
        public void onAdRequested() {
        }

        @Override
        public void onNoAd() {
            nextAd(this);
        }
    }

}
