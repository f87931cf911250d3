/*
 * Robolectric tests of the options screen and of the home menu's share, more games and back
 * actions. The toggle rows, the reset button, and the wallpaper and texture pickers are driven
 * through their views. Results are read from SoundEngine's private fields, from stored settings
 * loaded again after the singletons are renewed, from the score database, and from the intents the
 * activity starts.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ListView;

import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.Tangram.engine.Settings;
import com.galtalix.Tangram.views.BoardView;
import com.galtalix.Tangram.views.ShapeView;
import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.engine.SoundEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.grantManifestPermissions();
        // Every media source reports 600000 ms with no preparation delay, so background music can
        // start and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        app.launch();
    }

    /**
     * Clicks a row of the options list and gives its toggle 600 ms to act.
     */
    private void clickRow(int position) {
        ListView rows = app.view(R.id.deviceOptions);
        rows.performItemClick(rows.getChildAt(position), position, position);
        AppDriver.idle(600);
    }

    /**
     * The static music player in SoundEngine, expected to be null while music is off.
     */
    private static MediaPlayer music() throws Exception {
        return (MediaPlayer) AppDriver.field(SoundEngine.class, null, "mMediaPlayer");
    }

    /**
     * The effects' sound pool, expected to be null once sound is off.
     */
    private static Object effects() throws Exception {
        return AppDriver.field(SoundEngine.class, SoundEngine.getInstance(), "soundPool");
    }

    @Test
    public void theToggleRowsSwitchSoundAndMusicAndPersist() throws Exception {
        // Music starts after launch on the app's threads, so the test waits until it plays.
        AppDriver.await(() -> { try { return music() != null && music().isPlaying(); } catch (Exception e) { return false; } });
        app.click(R.id.options);
        AppDriver.idle(1500);
        // Row 2 turns music off, which releases the player, and a second click turns it back on.
        clickRow(2);
        assertNull(music());
        clickRow(2);
        assertTrue(music().isPlaying());
        // Row 0 turns sound off, which releases the effects and takes music down with them.
        clickRow(0);
        AppDriver.await(() -> { try { return effects() == null; } catch (Exception e) { return false; } });
        assertNull(music());
        // Rows 1 and 3 switch off vibration and challenge mode.
        clickRow(1);
        clickRow(3);
        assertFalse(LocalSettings.getInstance().getGameModeChallenge());
        // Settings are saved as the activity goes down, so a fresh Settings is loaded until it
        // reads sound as off.
        app.controller.pause().stop().destroy();
        AppDriver.idle(100);
        GaltaLixSettings saved = new Settings();
        AppDriver.await(() -> {
            saved.loadSettings(app.activity);
            return !saved.isSoundEnabled();
        });
        assertFalse(saved.isVibrationEnabled());
        // Music stays enabled in storage even though turning sound off silenced it.
        assertTrue(saved.isMusicEnabled());
        // Renewing LocalSettings before loading shows that challenge mode came from storage, not
        // from memory.
        AppDriver.resetSingletons();
        LocalSettings.getInstance().loadSettings(app.activity);
        assertFalse(LocalSettings.getInstance().getGameModeChallenge());
    }

    @Test
    public void resetPuzzlesAsksAndOkDeletesEveryScore() {
        ScoreHelper scores = new ScoreHelper(app.activity);
        // Scores in two different packages show that reset clears all of them, not only the
        // current package's.
        scores.insert(1, 1, 0, 1000);
        scores.insert(0, 3, 0, 2000);
        app.click(R.id.options);
        AppDriver.idle(1500);
        app.click(R.id.buttonResetPuzzles);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // The sum is zero only if both packages lost their completed levels.
        assertEquals(0, scores.getCompletedLevel(1, 1) + scores.getCompletedLevel(0, 3));
        scores.close();
    }

    /**
     * Opens options and then a picker, and waits until the gallery has items and child views,
     * since these load on the app's threads.
     */
    private Gallery picker(int buttonId, int pickerId) throws Exception {
        app.click(R.id.options);
        AppDriver.idle(1500);
        app.click(buttonId);
        AppDriver.idle(1000);
        Gallery gallery = app.view(pickerId);
        AppDriver.await(() -> gallery.getAdapter().getCount() > 0 && gallery.getChildCount() > 0);
        return gallery;
    }

    @Test
    public void aWallpaperChoiceChangesTheBackgroundAndIsRemembered() throws Exception {
        Gallery gallery = picker(R.id.buttonBackground, R.id.wallpapers);
        AppDriver.await(() -> gallery.getAdapter().getCount() == Constants.bitmap_wallpapers.length);
        // The click passes the first child view but position 3, so the fourth wallpaper,
        // background4, is chosen and stored as index 3.
        gallery.performItemClick(gallery.getChildAt(0), 3, 3);
        AppDriver.idle(100);
        assertEquals(R.drawable.background4,
                shadowOf(app.view(R.id.main).getBackground()).getCreatedFromResId());
        // back leads to the screen before: the options
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1000);
        assertTrue(app.view(R.id.deviceOptions).isShown());
        // The picker's view is removed, not just hidden.
        assertNull(app.view(R.id.wallpapers));
        app.controller.pause().stop().destroy();
        AppDriver.resetSingletons();
        LocalSettings.getInstance().loadSettings(app.activity);
        assertEquals(3, LocalSettings.getInstance().getSelectedWallpaper());
    }

    @Test
    public void aTextureChoiceChangesHowPiecesAreDrawn() throws Exception {
        Gallery gallery = picker(R.id.buttonPiecesSelector, R.id.slice_selector);
        // Position 2 chooses the third texture, layout 2.
        gallery.performItemClick(gallery.getChildAt(0), 2, 2);
        AppDriver.idle(1500);
        assertEquals(2, LocalSettings.getInstance().getSelectedLayout());
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1500);
        app.click(R.id.startGame);
        AppDriver.idle(3000);
        // When the game starts, the board and the shape view both take the layout that was chosen.
        assertEquals(2, AppDriver.field(BoardView.class, app.view(R.id.game_board), "surfaceNum"));
        assertEquals(2, AppDriver.field(ShapeView.class, app.view(R.id.shape_view), "surface_num"));
    }

    @Test
    public void shareStartsTheChosenAppWithSubjectAndBody() {
        // Two apps answer the send intent. The chooser must list Alpha Chat first, even though it
        // was added second.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(send, app("org.example.mail", "Zeta Mail"));
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(send, app("org.example.chat", "Alpha Chat"));
        app.click(R.id.share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("org.example.chat", ((ResolveInfo) list.getAdapter().getItem(0)).activityInfo.packageName);
        // Position 1 picks Zeta Mail, and the started intent must name its Share activity with the
        // subject and body.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.mail", "org.example.mail.Share"), started.getComponent());
        assertEquals("Tangram, a puzzle of seven pieces", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am solving tangram figures with Tangram for Android.", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Builds a resolvable app with a label, and an activity named after its package plus ".Share".
     */
    private static ResolveInfo app(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    @Test
    public void moreGamesOpensTheMarketSearch() {
        app.click(R.id.more_games);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        // The intent must be a view of the store search address.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://market.android.com/search?q=pub:samplegames"), started.getData());
    }

    @Test
    public void backOnHomeAsksAndExitFinishes() throws Exception {
        // Back on home asks first, and the negative button keeps the app running.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertFalse(app.activity.isFinishing());
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertTrue(app.activity.isFinishing());
        // After destroy, no window update may remain queued on the activity's handler.
        app.controller.pause().stop().destroy();
        Handler handler = (Handler) AppDriver.field(Tangram.class, app.activity, "handler");
        assertFalse(handler.hasMessages(Tangram.MSG_UPDATE_WINDOW));
    }
}
