/*
 * A Robolectric test that launches Tangram through AppDriver, then checks that the loading splash
 * is gone and that the home menu shows its five buttons, each visible and labelled in order.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.grantManifestPermissions();
    }

    @Test
    public void launchReachesHomeMenu() throws Exception {
        app.launch();
        assertEquals(View.GONE, app.view(R.id.loadingSplash).getVisibility());
        // The buttons and their expected labels pair up by index, so both arrays must keep the
        // same order.
        int[] buttons = {R.id.startGame, R.id.levels, R.id.options, R.id.share, R.id.more_games};
        String[] words = {"Start", "Levels", "Options", "Share", "More games"};
        for (int i = 0; i < buttons.length; i++) {
            Button b = app.view(buttons[i]);
            assertNotNull(b);
            assertEquals(words[i], b.getText().toString());
            assertEquals(View.VISIBLE, b.getVisibility());
        }
    }
}
