/*
 * Tests the sound engine through the running app: touching a piece on the opened shelf must play
 * the touch effect. A pause with a quick resume must leave sounds loaded and music playing, and a
 * release queued after a load must leave no sound pool and no music player. The second test blocks
 * the engine's worker pool with a latch so that the app's calls queue up, then lets them run in
 * order.
 */
package com.galtalix.game.engine;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.galtalix.Tangram.AppDriver;
import com.galtalix.Tangram.Player;
import com.galtalix.Tangram.R;
import com.galtalix.game.GaltaLixApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {

    @Test
    public void touchingAPiecePlaysItsEffectWhileSoundIsOn() throws Exception {
        AppDriver.grantManifestPermissions();
        AppDriver app = new AppDriver();
        app.launch();
        app.click(R.id.startGame);
        AppDriver.idle(3000);
        Player player = new Player(app);
        player.openShelf();
        // Touches down on the opened shelf, which starts the effect on the engine's threads.
        player.touch(R.id.board_opened, MotionEvent.ACTION_DOWN, 255, 40);
        SoundEngine engine = SoundEngine.getInstance();
        // effects play on the engine's own threads
        AppDriver.await(() -> {
            try {
                // The shadow's record can change while the engine threads play; a
                // ConcurrentModificationException just means try again.
                return engine.soundPool != null && shadowOf(engine.soundPool).wasResourcePlayed(R.raw.touch);
            } catch (java.util.ConcurrentModificationException e) {
                return false;
            }
        });
    }

    /** Holds both threads of the engine's pool, so what the app queues waits behind them. */
    private static ExecutorService hold(SoundEngine engine, CountDownLatch latch) throws Exception {
        // Read by reflection because the pool is a private field of the engine.
        ExecutorService pool = (ExecutorService) AppDriver.field(SoundEngine.class, engine, "threadPool");
        for (int i = 0; i < 2; i++) {
            // Each task blocks until the latch opens; with two threads busy, later tasks wait in
            // the queue.
            pool.submit(() -> { latch.await(); return null; });
        }
        return pool;
    }

    @Test
    public void aQuickPauseAndResumeKeepTheSoundsAndAReleaseAfterALoadLeavesNoMusic() throws Exception {
        AppDriver.grantManifestPermissions();
        // Every source the engine loads gets a duration of 600000 ms and no preparation delay, so
        // it is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        AppDriver app = new AppDriver();
        app.launch();
        SoundEngine engine = SoundEngine.getInstance();
        AppDriver.await(() -> engine.soundPool != null && SoundEngine.mMediaPlayer != null);
        CountDownLatch latch = new CountDownLatch(1);
        ExecutorService held = hold(engine, latch);
        // Pause and resume both queue behind the held threads and run back to back once they are
        // freed.
        app.controller.pause().resume();
        latch.countDown();
        // Waits until that pool has terminated, so nothing queued on it is still pending.
        AppDriver.await(held::isTerminated);
        AppDriver.await(() -> engine.soundPool != null && SoundEngine.mMediaPlayer != null
                && SoundEngine.mMediaPlayer.isPlaying());

        // A latch cannot be reset, and the field is read again because a terminated pool rejects
        // new tasks.
        latch = new CountDownLatch(1);
        held = hold(engine, latch);
        // Load and release queue in this order, so the release runs last and must undo what the
        // load built.
        engine.loadUp((GaltaLixApplication) app.activity.getApplication());
        engine.release();
        latch.countDown();
        AppDriver.await(held::isTerminated);
        assertNull(engine.soundPool);
        assertNull(SoundEngine.mMediaPlayer);
    }
}
