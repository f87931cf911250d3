/*
 * Tests what the app's startup sync with the local ad backend leaves behind: the ad settings, the
 * banners and their images in the settings, and what survives a restart. They also check that a
 * sync on the same day fetches only the app list and drops installed apps, and that the house ad
 * shows a synced banner whose click opens the market. The request log of the backend lives for the
 * whole class, so tests compare request counts against a snapshot rather than absolute numbers.
 * Each test first waits for three banners, so it runs after the sync has finished.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.galtalix.game.data.AppData;
import com.galtalix.game.data.BannerImagesStore;
import com.galtalix.game.engine.GaltaLixSettings;
import com.rhythmnewmedia.android.ad.AdManager;

import adbackend.AdBackend;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TangramApp syncs at its creation, so the stand-in of the ad backend runs before it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startBackend() throws Exception {
        // start() returns at once if the server already runs or the port is taken, so other test
        // classes may start it too.
        AdBackend.start();
    }

    /** The synced settings would change the other tests' ads. */
    @AfterClass
    public static void stopBackend() {
        AdBackend.stop();
    }

    @Before
    public void setUp() {
        // Runs before every test, after Robolectric has created the application for it.
        AppDriver.grantManifestPermissions();
    }

    private static TangramApp tangram() {
        // The cast holds only while the manifest names TangramApp as the application.
        return (TangramApp) RuntimeEnvironment.getApplication();
    }

    private static GaltaLixSettings settings() {
        // Read afresh on each call, so every assertion sees the settings object the app holds at
        // that moment.
        return tangram().getSettings();
    }

    private static int count(String path) {
        // Matches by prefix because logged URIs keep their query: "/get_adv_settings?appGuid=G"
        // counts as one "/get_adv_settings" request.
        int n = 0;
        for (String request : AdBackend.requests()) {
            if (request.startsWith(path)) {
                n++;
            }
        }
        return n;
    }

    private static boolean hasPackage(List<AppData> apps, String pkg) {
        for (AppData data : apps) {
            // pkg is called, not appPackage, so a banner without a package simply does not match.
            if (pkg.equals(data.appPackage)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bothAdSettingsAndTheBannersReachTheSettings() throws Exception {
        AppDriver.await(() -> settings().getBanners().size() == 3);
        // These values are the ones the backend serves for the two ad types.
        assertEquals("rhythm", settings().getRhythmAdv().adtype);
        assertEquals(4000, settings().getRhythmAdv().displayTime);
        assertEquals(2, settings().getRhythmAdv().adspacing);
        assertEquals(90000, settings().getRhythmAdv().timeBetweenAd);
        assertEquals("house", settings().getMyAdv().adtype);
        assertEquals(4, settings().getMyAdv().adspacing);
        assertEquals(180000, settings().getMyAdv().timeBetweenAd);
        // Every synced banner must also have its image fetched from /banners/ and kept in the
        // store.
        for (AppData data : settings().getBanners()) {
            assertTrue(BannerImagesStore.getInstance().contains(data));
            assertNotNull(BannerImagesStore.getInstance().getImage(data));
        }
    }

    @Test
    public void settingsChangedInTheAppAndBroughtBySyncAreBackAfterARestart() throws Exception {
        AppDriver.await(() -> settings().getBanners().size() == 3);
        app.launch();
        settings().setSoundEnabled(false);
        settings().setVibrationEnabled(false);
        settings().setMusicEnabled(false);
        app.controller.pause();
        // The default true makes the wait last until the pause has actually written false to the
        // "settings" preferences.
        AppDriver.await(() -> !tangram().getSharedPreferences("settings", 0)
                .getBoolean(GaltaLixSettings.SOUND, true));
        // A fresh settings object loaded from storage plays the part of a restarted app.
        GaltaLixSettings restarted = tangram().createSettings();
        restarted.loadSettings(tangram());
        assertFalse(restarted.isSoundEnabled() || restarted.isVibrationEnabled() || restarted.isMusicEnabled());
        // The app was launched once in this test, so the stored start count is one.
        assertEquals(1, restarted.getStartCount());
        assertEquals("rhythm", restarted.getRhythmAdv().adtype);
        assertEquals(2, restarted.getRhythmAdv().adspacing);
        assertEquals(90000, restarted.getRhythmAdv().timeBetweenAd);
        assertEquals(4000, restarted.getRhythmAdv().displayTime);
        assertEquals("house", restarted.getMyAdv().adtype);
        assertEquals(4, restarted.getMyAdv().adspacing);
        assertEquals(180000, restarted.getMyAdv().timeBetweenAd);
        assertEquals(3000, restarted.getMyAdv().displayTime);
    }

    @Test
    public void aSyncWithinTheDayFetchesOnlyTheAppsAndLeavesOutInstalledOnes() throws Exception {
        AppDriver.await(() -> settings().getBanners().size() == 3);
        // Snapshot before the second sync, since earlier tests have already added requests to the
        // shared log.
        int settingsRequests = count("/get_adv_settings");
        int appsRequests = count("/get_apps");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.memorycards";
        // Registers the package with the shadow package manager so the sync sees it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The banner at index 1 is expected to be the one for that package; it is kept to check
        // its image goes too.
        AppData memory = settings().getBanners().get(1);
        tangram().checkForNewsFromServer();
        AppDriver.await(() -> settings().getBanners().size() == 2);
        assertFalse(hasPackage(settings().getBanners(), "com.example.memorycards"));
        assertFalse(BannerImagesStore.getInstance().contains(memory));
        // A sync within the day asks for no settings and for the app list exactly once.
        assertEquals(settingsRequests, count("/get_adv_settings"));
        assertEquals(appsRequests + 1, count("/get_apps"));
    }

    @Test
    public void theHouseAdShowsTheSyncedBannersAndAClickOpensTheMarket() throws Exception {
        AppDriver.await(() -> settings().getBanners().size() == 3);
        app.launch();
        // An empty app id makes the other ad view report that no ad is available.
        AdManager.setAppId("");
        AppDriver.idle(16000);
        app.click(R.id.startGame);
        AppDriver.idle(3000);
        app.click(R.id.button_time);
        assertEquals(View.VISIBLE, app.view(R.id.afBannerAd).getVisibility());
        app.click(R.id.afBannerAd);
        // The banner click must have started an activity whose data is a market search for the
        // first banner's package.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://search?q=pname:" + settings().getBanners().get(0).appPackage),
                market.getData());
    }
}
