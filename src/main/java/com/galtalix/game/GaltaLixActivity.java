package com.galtalix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import com.galtalix.game.ads.BannerMediation;
import com.galtalix.game.ads.FullPageMediation;
import com.galtalix.game.ads.IAdCallback;
import com.galtalix.game.ads.IFullPageAdHiddenCallback;
import com.galtalix.game.ads.impl.RhythmAppLaunchAd;
import com.galtalix.game.engine.GaltaLixSettings;
import com.rhythmnewmedia.android.ad.AdManager;

/**
 * Base activity for the game: wires the banner, full-page and app-launch ads into the lifecycle.
 * Subclasses supply content through the abstract hooks, because onCreate and onNewIntent are
 * final.
 */
public abstract class GaltaLixActivity extends Activity {

    private BannerMediation bannerMediation;
    private FullPageMediation fullPageMediation;
    private RhythmAppLaunchAd appLaunchAd;

    /**
     * Requires the application class to be an GaltaLixApplication subclass, otherwise the cast
     * throws.
     */
    public GaltaLixSettings getSettings() {
        return ((GaltaLixApplication) getApplication()).getSettings();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        long startTime = SystemClock.uptimeMillis();
        // We need to call the superclass' onCreate() method here
        super.onCreate(savedInstanceState);
        // Set the application ID for the ad manager.
        AdManager.setAppId(getRhythmAppId());
        // The ad app id is set before the subclass init and the mediations, so anything they
        // request already carries it.
        performInit();
        bannerMediation = createBannerMediation();
        bannerMediation.init(this);
        fullPageMediation = createFullPageMediation();
        fullPageMediation.init(this);
        // appLaunchAd must exist before onNewIntent below, because that calls showAppLaunch, which
        // dereferences it.
        appLaunchAd = new RhythmAppLaunchAd();
        appLaunchAd.init(getAppLaunchContainer(), getAppLaunchAdId());
        appLaunchAd.registerCallback(new IAdCallback() {

            @Override
            public void onNoAd() {
            }

            @Override
            public void onAdRequested() {
            }

            @Override
            public void onAdReceived() {
            }

            @Override
            public void onAdReady() {
            }

            // The banner and main screen appear only once the launch ad is dismissed. The other
            // callbacks do nothing, so no other path here shows the main screen.
            @Override
            public void onAdHidden() {

                bannerMediation.show();
                showMainScreen();
            }

            @Override
            public void onAdError() {
            }

            @Override
            public void onAdClick() {
            }
        });

        // The launch intent is routed through onNewIntent, so a cold start and a re-delivered
        // intent both bump the start count and log "/appLaunch".
        onNewIntent(getIntent());
        if (GaltaLixApplication.isDBG()) {
            Log.v(GaltaLixActivity.class.getSimpleName(), "onCreate time: " + (SystemClock.uptimeMillis() - startTime));
        }
    }

    @Override
    protected void onDestroy() {
        GaltaLixApplication.trackPage("/gameFinished");
        super.onDestroy();
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The start count is incremented before performOnNewIntent, so the subclass sees the count
        // that includes this launch.
        getSettings().incrementStartCount();
        GaltaLixApplication.trackPage("/appLaunch");
        performOnNewIntent(intent);
        // now show the app launch screen if available.
        showAppLaunch();
    }

    @Override
    protected void onPause() {
        GaltaLixApplication.trackPage("/onPause");
        // Settings are saved first so they persist even if a later step throws.
        getSettings().saveSettings();
        // hide paused full page
        fullPageMediation.hide();
        // hides the top banner.
        bannerMediation.hide();
        // now call the normal call back
        super.onPause();
        
        //now make last situation-wide forced flush of all tracking events & pageviews
        GaltaLixApplication.flushEvents();
    }

    @Override
    protected void onResume() {
        GaltaLixApplication.trackPage("/onResume");
        super.onResume();
        // The banner is hidden in onPause, so it must be shown again on every resume.
        bannerMediation.show();
    }

    public void showAppLaunch() {
        appLaunchAd.refreshAd();
    }

    public abstract BannerMediation createBannerMediation();

    protected abstract FullPageMediation createFullPageMediation();

    protected abstract void performInit();

    /**
     * Called from the real onNewIntent(), but called after the settings have
     * been initialized and such.
     */
    protected abstract void performOnNewIntent(Intent intent);

    public boolean startingNewGame(IFullPageAdHiddenCallback adHidden) {
        return fullPageMediation.startingNewGame(adHidden);
    }

    public boolean pausingGame() {
        return fullPageMediation.pausingGame();
    }

    public void gameResumed() {
        fullPageMediation.gameResumed();
        // The banner is shown again after the full-page ad for the paused game.
        bannerMediation.show();
    }

    /**
     * This method should be called from within the GamePlay initialization. It
     * tells the banner and full page ads that game play is running.
     */
    public void gameplayStarted() {
        bannerMediation.setInGamePlay(true);
        fullPageMediation.setInGamePlay(true);
    }

    /**
     * This method should be called when the game play is finished, but before
     * the launching of the next activity(ies). It tells the banner and full
     * page ads that game play is over.
     */
    public void gameplayFinished() {
        bannerMediation.setInGamePlay(false);
        fullPageMediation.setInGamePlay(false);
    }

    protected abstract void showMainScreen();

    /**
     * Returns the Rhythm New Media App id.
     */
    public abstract String getRhythmAppId();

    protected abstract int getAppLaunchAdId();

    public abstract String getAdSenseChannelId();

    protected abstract ViewGroup getAppLaunchContainer();
    
    @Override
    public void startActivity(Intent intent) {
        // The exception is created only so its stack trace records who started the activity; it is
        // caught at once and never propagates.
        super.startActivity(intent);
        try {
            throw new RuntimeException();
        } catch (RuntimeException e) {
            Log.v(GaltaLixActivity.class.getSimpleName(), "GaltaLixActivity.startActivity()", e);
        }
    }
}
