/*
 * Shows a full-page ad before a new game and while the game is paused, and keeps the next ad
 * loaded in between. startingNewGame skips the ad until enough games have started or enough time
 * has passed, as set by the settings. When it does show one, a Handler hides it after displayTime,
 * ticks a countdown title and then calls the caller's callback. currentBanner always holds the ad
 * to show next, while isShown decides whether showAd puts it on screen. Hiding marks the used ad
 * not ready so that the refresh, which only reloads ads that are not ready, fetches it again.
 */
package com.galtalix.game.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

public abstract class FullPageMediation extends BaseMediation {

    private static final int CMD_HIDE = 10;
    private static final int CMD_RELOAD = 11;
    private static final int CMD_TICK_TITLE = 12;
    private TextView titleTxt;
    private boolean isShown;
    private int requestBeforeShow;
    private int minTimeBetweenAd;
    private long lastAdTime;
    /**
     * Uptime at which the timed ad hides; the countdown title reads it.
     */
    private long timeToHide = -1;

    private Handler controllingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_HIDE:
                    removeMessages(CMD_TICK_TITLE);
                    isShown = false;
                    hideAd();
                    IFullPageAdHiddenCallback adHiddenCallback = (IFullPageAdHiddenCallback) msg.obj;
                    if (adHiddenCallback != null) {
                        adHiddenCallback.onFullPageAutomaticallyHidden();
                    }
                    break;
                case CMD_RELOAD:
                    refreshBanners();
                    break;
                case CMD_TICK_TITLE:
                    // Integer division floors the value, e.g. 2700 ms left shows "2s". The tick
                    // repeats every 500 ms until the ad is hidden.
                    long timeLeft = (timeToHide - SystemClock.uptimeMillis()) / 1000;
                    titleTxt.setText("Game will start in " + timeLeft + "s");
                    sendEmptyMessageDelayed(CMD_TICK_TITLE, 500);
                    break;
            }
        }
    };

    abstract protected TextView findTitle();

    private void hideAd() {
        controllingHandler.removeMessages(CMD_RELOAD);
        controllingHandler.removeMessages(CMD_HIDE);
        controllingHandler.removeMessages(CMD_TICK_TITLE);
        nextAd(currentBanner);
        refreshBanners();
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // Games to skip before an ad is due; showAd resets it to adspacing each time an ad is
        // shown.
        requestBeforeShow = getSettings().getRhythmAdv().adspacing;
        minTimeBetweenAd = getSettings().getRhythmAdv().timeBetweenAd;
        // Starting the clock here means that a game started within timeBetweenAd of init counts as
        // too soon.
        lastAdTime = System.currentTimeMillis();
        refreshBanners();

        titleTxt = findTitle();
    }

    public boolean startingNewGame(IFullPageAdHiddenCallback hiddenCallback) {
        boolean started = false;
        // Skips when games are still owed and too little time has passed. With adspacing 2 and
        // timeBetweenAd 60000, two quick starts take the counter 2 to 1 to 0 and the third shows
        // an ad. Once 60000 ms have passed, an ad shows whatever the counter is.
        if (requestBeforeShow != 0 && (System.currentTimeMillis() - lastAdTime < minTimeBetweenAd)) {
            // A negative counter is never decremented, so skipping then depends only on time.
            if (requestBeforeShow > 0) {
                requestBeforeShow--;
            }
            // The callback is called at once when no ad shows, so hiddenCallback must be non-null
            // here, while CMD_HIDE accepts null.
            hiddenCallback.onFullPageAutomaticallyHidden();
        } else if (currentBanner != null) {
            // isShown must be set before showAd, otherwise showAd only records the ad and does not
            // display it.
            isShown = true;
            // The callback rides in msg.obj, and the CMD_HIDE handler calls it after displayTime.
            Message message = controllingHandler.obtainMessage(CMD_HIDE, hiddenCallback);
            timeToHide = SystemClock.uptimeMillis() + getSettings().getRhythmAdv().displayTime;
            controllingHandler.sendEmptyMessageDelayed(CMD_TICK_TITLE, 500);
            controllingHandler.sendMessageDelayed(message, getSettings().getRhythmAdv().displayTime);
            showAd(currentBanner);
            started = true;
        } else {
            hiddenCallback.onFullPageAutomaticallyHidden();
        }
        return started;
    }

    public boolean pausingGame() {
        isShown = true;
        // titleTxt is set in init, so this needs init to have run; no hide timer is set, and the
        // ad stays until gameResumed.
        titleTxt.setText("Advertisement");
        if (currentBanner != null) {
            showAd(currentBanner);
        }
        return currentBanner != null;
    }

    public void gameResumed() {
        isShown = false;
        hideAd();
    }

    @Override
    public void adReady(AdCallback callback) {
        if (currentBanner != null) {
            if (currentBanner.priority > callback.priority) {
                currentBanner.ad.hide();
                currentBanner = null;
            } else if (currentBanner.priority < callback.priority) {
                return;
            }
        }
        showAd(callback);
    }

    private void showAd(AdCallback adCallback) {
        // currentBanner is updated even when nothing is shown, so an ad that becomes ready off
        // screen becomes the next one displayed.
        currentBanner = adCallback;
        if (isShown) {
            currentBanner.ad.show();
            requestBeforeShow = getSettings().getRhythmAdv().adspacing;
            lastAdTime = System.currentTimeMillis();
        }
    }

    @Override
    public void nextAd(AdCallback adCallback) {
        if (currentBanner != null && currentBanner.priority < adCallback.priority) {
            return;
        }
        if (currentBanner == adCallback) {
            if (currentBanner != null) {
                IAd prevAd = currentBanner.ad;
                if (prevAd != null) {
                    prevAd.hide();
                    // Marking it not ready lets shouldRefreshThisAd pick it up for reloading.
                    prevAd.setAdReady(false);
                }
            }
            currentBanner = null;
        }
        // A null callback only clears state, so hideAd with no current ad scans nothing.
        if (adCallback != null) {
            for (int i = 0; i < IAd.MAX_ADS; i++) {
                if (i != adCallback.priority) {
                    if (banners.size() > 0) {
                        AdCallback ad = banners.get(i);
                        if (ad != null && ad.ad.isAdReady()) {
                            showAd(ad);
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected boolean shouldRefreshThisAd(IAd ad) {
        return !ad.isAdReady();
    }

    @Override
    public void setInGamePlay(boolean isInGamePlay) {
        boolean previousVal = isInGamePlay();
        super.setInGamePlay(isInGamePlay);
        // Leaving gameplay only cycles ads when the previous state was in game, so repeated false
        // calls do not hide twice.
        if (!isInGamePlay) {
            isShown = false;
            if (previousVal) {
                hideAd();
            }
        }
    }

    public void hide() {
        // This only stops the refresh timer; an ad on screen stays until hideAd runs.
        stopRefreshing();
    }

    @Override
    public void destroy() {
        // A pending hide or title tick would otherwise still run on the destroyed ads.
        controllingHandler.removeCallbacksAndMessages(null);
        super.destroy();
    }
}
