package com.galtalix.game.engine;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.galtalix.Tangram.AppDriver;
import com.galtalix.Tangram.Player;
import com.galtalix.Tangram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        player.touch(R.id.board_opened, MotionEvent.ACTION_DOWN, 255, 40);
        SoundEngine engine = SoundEngine.getInstance();
        // effects play on the engine's own threads
        AppDriver.await(() -> {
            try {
                return engine.soundPool != null && shadowOf(engine.soundPool).wasResourcePlayed(R.raw.touch);
            } catch (java.util.ConcurrentModificationException e) {
                return false;
            }
        });
    }
}
