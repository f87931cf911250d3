/*
 * Robolectric tests that drive Tangram's banner mediation, full-page ad, launch ad and analytics
 * hits through the app's own views and the main looper's clock. Each test launches through
 * AppDriver, which renews the singletons, then moves time forward with AppDriver.idle and reads
 * view visibilities. AdManager.setAppId switches the banner in rhythmBannerWrapper: with an empty
 * id the tests expect the AdSense wrapper to show in its place, and with the activity's own id
 * they expect the rhythm banner back.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.rhythmnewmedia.android.ad.AdManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final AppDriver app = new AppDriver();

    /**
     * Permissions are granted before each launch, and the log is cleared so that logged() sees
     * only this test's analytics lines.
     */
    @Before
    public void setUp() {
        AppDriver.grantManifestPermissions();
        ShadowLog.clear();
    }

    private int visibility(int id) {
        return app.view(id).getVisibility();
    }

    @Test
    public void theRhythmBannerIsPreferredAndAdSenseFillsInWhenItHasNoAd() throws Exception {
        app.launch();
        AdManager.setAppId("");
        // By 15 seconds with an empty id, the test expects the AdSense wrapper to have taken the
        // slot.
        AppDriver.idle(15000);
        assertEquals(View.INVISIBLE, visibility(R.id.rhythmBannerWrapper));
        assertEquals(View.VISIBLE, visibility(R.id.adSenseBannerWrapper));
        AdManager.setAppId(app.activity.getRhythmAppId());
        // the refresh queued a refreshInterval after the last one finds the interval not yet
        // exceeded under the test's exact clock, so the next request goes out one later
        AppDriver.idle(30000);
        assertEquals(View.VISIBLE, visibility(R.id.rhythmBannerWrapper));
        assertEquals(View.INVISIBLE, visibility(R.id.adSenseBannerWrapper));
        // paused, the mediation requests nothing, so the banner on screen stays
        app.controller.pause();
        AdManager.setAppId("");
        AppDriver.idle(60000);
        assertEquals(View.VISIBLE, visibility(R.id.rhythmBannerWrapper));
        // One second after resume is enough for a new request which, with the id empty again,
        // hands the slot back to AdSense.
        app.controller.resume();
        AppDriver.idle(1000);
        assertEquals(View.INVISIBLE, visibility(R.id.rhythmBannerWrapper));
        assertEquals(View.VISIBLE, visibility(R.id.adSenseBannerWrapper));
    }

    /**
     * Starts a game, lets its 3-second start run through, then leaves with back; each call counts
     * as one started game.
     */
    private void startAndLeaveGame() {
        app.click(R.id.startGame);
        AppDriver.idle(3000);
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1000);
    }

    @Test
    public void theFullPageAdSkipsByAdSpacingThenShowsForItsDisplayTime() throws Exception {
        app.launch();
        AppDriver.idle(10000);
        // The first three games show no full-page ad: at 1.3 s the wrapper is still gone, and by 3
        // s the board is visible.
        for (int game = 0; game < 3; game++) {
            app.click(R.id.startGame);
            AppDriver.idle(1300);
            assertEquals(View.GONE, visibility(R.id.fullPageAdWrapper));
            AppDriver.idle(1700);
            assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
            app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            AppDriver.idle(1000);
        }
        // On the fourth start the ad shows at 3.3 s, covers the board, and its title counts down
        // from 3s.
        app.click(R.id.startGame);
        AppDriver.idle(3300);
        assertEquals(View.VISIBLE, visibility(R.id.fullPageAdWrapper));
        assertEquals(View.VISIBLE, visibility(R.id.rhythmFullPage));
        assertEquals("Game will start in 3s", ((TextView) app.view(R.id.adTitle)).getText().toString());
        assertEquals(View.GONE, app.view(R.id.game_board).getVisibility());
        // Five more seconds end the ad's display time, and the board takes its place.
        AppDriver.idle(5000);
        assertEquals(View.GONE, visibility(R.id.fullPageAdWrapper));
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
        // leaving the game while the next ad shows ends its countdown
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1000);
        for (int game = 0; game < 3; game++) {
            startAndLeaveGame();
        }
        // After three more games and 16 idle seconds, the next start shows an ad again.
        AppDriver.idle(16000);
        app.click(R.id.startGame);
        AppDriver.idle(3300);
        assertEquals(View.VISIBLE, visibility(R.id.fullPageAdWrapper));
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1000);
        // The title is read after back and compared five seconds later, which shows that the
        // countdown no longer changes it.
        String title = ((TextView) app.view(R.id.adTitle)).getText().toString();
        AppDriver.idle(5000);
        assertEquals(title, ((TextView) app.view(R.id.adTitle)).getText().toString());
    }

    @Test
    public void theLaunchAdIsRequestedOnlyAfterTheThirdStart() throws Exception {
        // Each pass is one app start with renewed singletons and a new activity. Only on the
        // fourth pass does the launch ad container show after one second.
        for (int start = 1; start <= 4; start++) {
            AppDriver.resetSingletons();
            app.controller = Robolectric.buildActivity(Tangram.class).setup();
            app.activity = app.controller.get();
            AppDriver.idle(1000);
            assertEquals(start == 4 ? View.VISIBLE : View.GONE, visibility(R.id.applaunch_ad_container));
            assertEquals(View.VISIBLE, visibility(R.id.loadingSplash));
            // By 5.5 s, both the ad container and the loading splash are gone, whichever start it
            // is.
            AppDriver.idle(4500);
            assertEquals(View.GONE, visibility(R.id.applaunch_ad_container));
            assertEquals(View.GONE, visibility(R.id.loadingSplash));
            app.controller.pause().stop().destroy();
        }
    }

    /**
     * True when any analytics log line ends with the hit text, such as a page name, or an event's
     * category, action, label and value.
     */
    private boolean logged(String hit) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(GoogleAnalyticsTracker.TAG);
        for (ShadowLog.LogItem item : items) {
            if (item.msg.endsWith(hit)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pageViewsAndCountedEventsReachTheTrackerAndAreDispatched() throws Exception {
        app.launch();
        startAndLeaveGame();
        startAndLeaveGame();
        // No hit is logged while the app runs.
        assertTrue(!logged("pageview /appLaunch"));
        app.controller.pause();
        // Pausing logs its own page view on the tracker's thread, so the test waits for it. The
        // earlier hits must then be there too, and value=2 counts the two games started at level
        // 0.
        AppDriver.await(() -> logged("pageview /onPause"));
        assertTrue(logged("pageview /appLaunch"));
        assertTrue(logged("pageview /newGameStarted"));
        assertTrue(logged("event game/startLevel-0 label= value=2"));
    }
}
