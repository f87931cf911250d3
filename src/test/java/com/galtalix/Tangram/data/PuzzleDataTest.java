/*
 * Checks every level of every shipped puzzle pack: after building for a 320 by 480 screen its
 * scale must be at least 45 and neither checkIntersectQuery nor isUnderTheSide may hold. Each
 * figure must have the seven tangram pieces by type, and putting every piece at its quest angle
 * and position must make the puzzle complete.
 */
package com.galtalix.Tangram.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleDataTest {

    @Test
    public void everyShippedFigureIsATangramThatCompletesAtItsQuestPoses() {
        PuzzleStore.preloadAll(RuntimeEnvironment.getApplication());
        assertTrue(PuzzleStore.getLevelCount(PuzzleStore.PUZZLE_ANIMALS1) >= 2);
        // Packs are numbered from 1, levels within a pack from 0.
        for (int pack = 1; pack <= PuzzleStore.getPackagesCount(); pack++) {
            assertTrue(PuzzleStore.getLevelCount(pack) >= 1);
            for (int level = 0; level < PuzzleStore.getLevelCount(pack); level++) {
                Puzzle puzzle = PuzzleStore.getPuzzleByNumber(pack, level);
                String name = pack + "/" + level + " " + puzzle.getName();
                puzzle.preBuild(320, 480, true);
                assertTrue(name, puzzle.getScale() >= 45);
                assertFalse(name, puzzle.checkIntersectQuery());
                assertFalse(name, puzzle.isUnderTheSide);
                // Indexed by shape type; types run 1 to 5, so slot 0 stays empty and a type of 6
                // or more would throw.
                int[] types = new int[6];
                for (Shape shape : puzzle.getShapes()) {
                    types[shape.getShapeType()]++;
                }
                // Two of type 4, two of type 2 and one each of types 1, 3 and 5: seven pieces in
                // all.
                assertTrue(name, types[4] == 2 && types[3] == 1 && types[2] == 2 && types[1] == 1 && types[5] == 1);
                for (Shape shape : puzzle.getShapes()) {
                    // Each piece is turned before it is moved onto its quest point.
                    shape.rotateGame(shape.getQuestRadian());
                    shape.setCurrentXY(shape.getQuestX(), shape.getQuestY());
                }
                assertTrue(name, puzzle.checkComplete());
            }
        }
    }
}
