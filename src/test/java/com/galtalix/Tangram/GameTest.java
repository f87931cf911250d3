/*
 * Robolectric tests of playing Tangram: solving levels, stored best times, the hint penalty,
 * pausing, drawing pieces, moving them, and shaking the device. Each test launches the app in
 * setUp and starts a game from the home menu. Player then moves the current puzzle's pieces
 * through touch events. The current level is read from the "levels" shared preferences, the puzzle
 * comes from PuzzleStore for the current package, and times come from ScoreHelper.
 */
package com.galtalix.Tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.PuzzleStore;
import com.galtalix.Tangram.data.Shape;
import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private final AppDriver app = new AppDriver();
    private final Player player = new Player(app);

    /**
     * A fresh launch for each test renews the singletons, so each test starts from what the app
     * has stored.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.grantManifestPermissions();
        app.launch();
    }

    /**
     * Three seconds let the start run through before the board is used.
     */
    private void startGame() {
        app.click(R.id.startGame);
        AppDriver.idle(3000);
    }

    /**
     * -1 means that no current level is stored.
     */
    private int currentLevel() {
        return app.activity.getSharedPreferences("levels", Context.MODE_PRIVATE).getInt("currentLevel", -1);
    }

    private Puzzle currentPuzzle() {
        return PuzzleStore.getPuzzleByNumber(LocalSettings.getInstance().getCurrentPackage(), currentLevel());
    }

    /**
     * Looks up the stored time of a level, with the first two arguments fixed at 1. The tests
     * expect -1 when no time is stored, and the helper is closed either way.
     */
    private long storedTime(int level) {
        ScoreHelper scores = new ScoreHelper(app.activity);
        try {
            return scores.selectByLevel(1, 1, level);
        } finally {
            scores.close();
        }
    }

    private String clock() {
        return ((TextView) app.view(R.id.text_time)).getText().toString();
    }

    @Test
    public void solvingALevelStoresItsTimeAndStartsTheNext() {
        startGame();
        assertEquals(0, currentLevel());
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
        // Four idle seconds make the clock read at least 4000 ms at the solve, which bounds the
        // stored time from below.
        AppDriver.idle(4000);
        player.solve(currentPuzzle());
        long time = storedTime(0);
        assertTrue("time stored: " + time, time >= 4000 && time < 60000);
        // After the solve, the next level starts within four seconds.
        AppDriver.idle(4000);
        assertEquals(1, currentLevel());
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
        assertEquals(-1, storedTime(1));
    }

    @Test
    public void onlyALowerTimeReplacesTheStoredOneAndPlayWrapsPastTheLastLevel() {
        // Seeds level 0 with a 1 ms best and level 1 with 3,000,000 ms. The solves must then keep
        // the 1 on level 0 and replace the 3,000,000 on level 1.
        ScoreHelper scores = new ScoreHelper(app.activity);
        scores.insert(1, 1, 0, 1);
        scores.insert(1, 1, 1, 3000000);
        scores.close();
        startGame();
        player.solve(currentPuzzle());
        AppDriver.idle(4000);
        assertEquals(1, storedTime(0));
        assertEquals(1, currentLevel());
        player.solve(currentPuzzle());
        assertTrue(storedTime(1) < 60000);
        AppDriver.idle(4000);
        // Solving level 1, the last level here, wraps play back to level 0 and sets
        // doneFinishLevel.
        assertEquals(0, currentLevel());
        assertTrue(app.activity.getSharedPreferences("levels", 0).getBoolean("doneFinishLevel", false));
    }

    @Test
    public void hintShowsTheFigureForFiveSecondsAndAddsTwoMinutes() {
        startGame();
        // The hint is taken two seconds in, while the clock reads 00:02.
        AppDriver.idle(2000);
        app.click(R.id.button_hint);
        assertTrue(currentPuzzle().hintEnabled);
        // a pause before the clock's next tick keeps the penalty
        app.click(R.id.button_time);
        app.click(R.id.button_time);
        AppDriver.idle(1000);
        // Two minutes of penalty plus the seconds already played make the clock read 02:0x.
        assertTrue(clock().startsWith("02:0"));
        // After 5.1 s the hint figure is hidden again, and the penalty stays.
        AppDriver.idle(5100);
        assertFalse(currentPuzzle().hintEnabled);
        assertTrue(clock().startsWith("02:0"));
    }

    @Test
    public void pauseStopsTheClockAndHidesTheBoardUntilResume() {
        startGame();
        // 16 seconds are played before the player pauses.
        AppDriver.idle(16000);
        app.click(R.id.button_time);
        assertEquals("PAUSE", clock());
        assertEquals(View.GONE, app.view(R.id.game_board).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.game_paused_label).getVisibility());
        // The player's pause shows the full-page ad wrapper in place of the hidden board.
        assertEquals(View.VISIBLE, app.view(R.id.fullPageAdWrapper).getVisibility());
        // the app in the background and back leaves the player's pause as it was
        app.controller.pause();
        AppDriver.idle(30000);
        app.controller.resume();
        assertEquals("PAUSE", clock());
        assertEquals(View.GONE, app.view(R.id.game_board).getVisibility());
        // tap goes through the window's touch dispatch rather than performClick, as a finger
        // would.
        app.tap(R.id.button_time);
        assertEquals(View.VISIBLE, app.view(R.id.game_board).getVisibility());
        assertEquals(View.GONE, app.view(R.id.fullPageAdWrapper).getVisibility());
        // 16 played seconds plus three after resume give 00:19, so the 30 s spent in the
        // background did not count.
        AppDriver.idle(3000);
        assertEquals("00:19", clock());
        // a running game stops in the background and goes on when the app is back
        app.controller.pause();
        assertEquals("PAUSE", clock());
        AppDriver.idle(30000);
        app.controller.resume();
        AppDriver.idle(2000);
        // Two seconds after the app returns give 00:21, so the 30 s away did not count.
        assertEquals("00:21", clock());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void piecesOnTheBoardAreOutlinedInBlack() {
        startGame();
        player.openShelf();
        // the piece dropped first is left on the board when the next is taken
        player.dragFromShelf(currentPuzzle().getShapes()[0], 160, 200);
        player.dragFromShelf(currentPuzzle().getShapes()[2], 100, 320);
        View board = app.view(R.id.game_board);
        // Under native graphics the board draws into a real bitmap, whose pixels can then be
        // counted.
        Bitmap drawn = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(drawn));
        int black = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == Color.BLACK) {
                    black++;
                }
            }
        }
        // More than 50 pure black pixels are taken as the pieces' outline.
        assertTrue("black outline pixels: " + black, black > 50);
    }

    @Test
    public void piecesGoBackToTheShelfAndOverlapsAreMarked() {
        startGame();
        Puzzle puzzle = currentPuzzle();
        Shape[] shapes = puzzle.getShapes();
        player.openShelf();
        player.dragFromShelf(shapes[0], 160, 200);
        // The second piece, dropped 10 and 15 pixels from the first, overlaps it, so both must be
        // marked.
        player.dragFromShelf(shapes[2], 170, 215);
        assertTrue(shapes[0].isIntersect && shapes[2].isIntersect);
        // dropped on the opened shelf, a piece goes back to it
        player.dragOnBoard(shapes[2], 0, 250);
        assertEquals(Shape.STATE_IN_TOOLS, shapes[2].getState());
        // With the second piece back on the shelf, the first no longer overlaps anything.
        assertFalse(shapes[0].isIntersect);
        // a long press on the empty shelf returns the loose pieces
        player.touch(R.id.board_opened, MotionEvent.ACTION_DOWN, 5, 5);
        // 600 ms between down and up make the touch a long press.
        AppDriver.idle(600);
        player.touch(R.id.board_opened, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(Shape.STATE_IN_TOOLS, shapes[0].getState());
    }

    @Test
    public void shakeScattersTheShelfPiecesOverTheBoard() {
        SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startGame();
        // A single accelerometer reading of 9 on the x axis must count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9f, 0f, 0f}).build());
        for (Shape shape : currentPuzzle().getShapes()) {
            assertEquals(Shape.STATE_IN_GAME, shape.getState());
            // Each piece must be in the game with its y from 50 up to, but not including, 330.
            assertTrue(shape.getCurrentY() >= 50 && shape.getCurrentY() < 330);
        }
    }
}
