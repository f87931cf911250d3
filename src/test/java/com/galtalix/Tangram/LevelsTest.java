/*
 * Robolectric tests of the level chooser: a grid of packages, then a grid of one package's levels,
 * reached from home or from a running game. choose() clicks a grid cell as a user would, and the
 * current level is read back from the "levels" preferences. Scores stored through ScoreHelper show
 * up in both grids, as solved counts and as times.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        AppDriver.grantManifestPermissions();
        app.launch();
    }

    private GridView grid() {
        return app.view(R.id.GridView01);
    }

    /**
     * getChildAt counts from the first visible cell, so the position is offset by it. 1.5 s lets
     * the grid switch.
     */
    private void choose(int position) {
        GridView grid = grid();
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
        AppDriver.idle(1500);
    }

    private int currentLevel() {
        return app.activity.getSharedPreferences("levels", Context.MODE_PRIVATE).getInt("currentLevel", -1);
    }

    @Test
    public void aPackageAndLevelChosenFromHomeStartThatLevel() {
        app.click(R.id.levels);
        AppDriver.idle(1500);
        // The packages grid has 11 cells. Cell 4 is Engines, yet its package number is 5, so
        // positions and package numbers differ.
        assertEquals(11, grid().getAdapter().getCount());
        TextView name = grid().getChildAt(4).findViewById(R.id.gridName);
        assertEquals("Engines", name.getText().toString());
        choose(4);
        assertEquals(5, LocalSettings.getInstance().getCurrentPackage());
        assertEquals("Engines", ((TextView) app.view(R.id.level_name)).getText().toString());
        assertEquals(2, grid().getAdapter().getCount());
        choose(1);
        AppDriver.idle(3000);
        assertEquals(1, currentLevel());
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
        // back leaves the game for home, not for the grids passed on the way
        app.activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        AppDriver.idle(1000);
        assertEquals(View.VISIBLE, app.view(R.id.startGame).getVisibility());
    }

    @Test
    public void aLevelChosenFromTheGameReturnsToTheGameAtThatLevel() {
        app.click(R.id.startGame);
        AppDriver.idle(3000);
        app.click(R.id.button_level);
        AppDriver.idle(1000);
        // Opened from a game, the chooser goes straight to the current package's levels.
        assertEquals("Animals 1", ((TextView) app.view(R.id.level_name)).getText().toString());
        choose(1);
        AppDriver.idle(3000);
        assertEquals(1, currentLevel());
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
    }

    @Test
    public void aStoredScoreShowsAsSolvedInBothGrids() {
        ScoreHelper scores = new ScoreHelper(app.activity);
        // A time of 125000 ms on level 1 shows as 02:05, and it makes the first package read
        // "solved 1 of 2".
        scores.insert(1, 1, 1, 125000);
        scores.close();
        app.click(R.id.levels);
        AppDriver.idle(1500);
        TextView solved = grid().getChildAt(0).findViewById(R.id.gridTime);
        assertEquals("solved 1 of 2", solved.getText().toString());
        choose(0);
        View level1 = grid().getChildAt(1);
        assertEquals("02:05", ((TextView) level1.findViewById(R.id.gridTime)).getText().toString());
        ImageView thumb = level1.findViewById(R.id.gridImage);
        // A solved level's thumbnail gets the level_complete_back background.
        assertEquals(R.drawable.level_complete_back, shadowOf(thumb.getBackground()).getCreatedFromResId());
        // Level 0 has no score, so its time text is empty.
        assertEquals("", ((TextView) grid().getChildAt(0).findViewById(R.id.gridTime)).getText().toString());
    }
}
