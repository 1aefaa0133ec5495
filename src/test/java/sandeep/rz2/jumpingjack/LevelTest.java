/*
 * Clears level 0's three stages with real key presses and checks the dragons, the rise to level 1
 * and the map's new cursor. It also checks that the level is read back after a restart and never
 * passes 5, and clears level 5's four stages by emptying the map around Jack.
 */
package sandeep.rz2.jumpingjack;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

/** Completing a level: the dragons, the next level, and the level kept in the record store. */
public class LevelTest {

    @Rule
    public final Phone phone = new Phone();

    /** Plays the selected stage from the map with the given keys until it is cleared. */
    private void clear(int... keys) {
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 10);
        phone.press(keys);
    }

    @Test
    public void clearingLevelZeroFliesTheDragonsToLevelOne() {
        phone.start();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        // Stage 0 is J## over ..#, so right, right, down walks all four blocks, each collapsing
        // behind Jack.
        clear(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        Phone.waitFor(() -> phone.canvas.getMode() == 2 && phone.canvas.getSelected() == 1);
        // Stage 1: right, then fire jumps two cells the last way, over the gap to column 3, then
        // down twice.
        clear(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        Phone.waitFor(() -> phone.canvas.getMode() == 2 && phone.canvas.getSelected() == 2);
        // Stage 2: up onto the ring round Jack's block, then seven moves walk the ring to its last
        // block.
        clear(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        Phone.waitFor(() -> phone.canvas.getMode() == 1);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        assertEquals(1, phone.canvas.getLevel());
        assertEquals(3, phone.canvas.getSelected());
        // Level 1 offers blocks 3..5.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, phone.canvas.getSelected());
    }

    @Test
    public void theLevelIsKeptAcrossStarts() {
        phone.start();
        // nextLevel saves at once, so the restart reads level 1 back from the record store.
        phone.canvas.nextLevel();
        phone.restart();
        assertEquals(1, phone.canvas.getLevel());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        assertEquals(3, phone.canvas.getSelected());
    }

    @Test
    public void levelFiveNeedsAllFourBlocksAndStopsThere() {
        phone.start();
        for (int i = 0; i < 6; i++) {
            // The sixth call finds level 5, leaves it there and only saves it again.
            phone.canvas.nextLevel();
        }
        assertEquals(5, phone.canvas.getLevel());
        phone.restart();
        assertEquals(15, phone.canvas.getSelected());
        phone.press(Phone.FIRE);
        for (int stage = 15; stage <= 18; stage++) {
            int selected = stage;
            Phone.waitFor(() -> phone.canvas.getMode() == 2 && phone.canvas.getSelected() == selected);
            phone.press(Phone.FIRE);
            Phone.waitFor(() -> phone.canvas.getMode() == 10);
            leaveOnlyJacksBlock();
        }
        // After block 18 the dragons fly and the map comes back on it, still at level 5.
        Phone.waitFor(() -> phone.canvas.getMode() == 1);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        assertEquals(18, phone.canvas.getSelected());
        assertEquals(5, phone.canvas.getLevel());
        phone.press(Phone.LEFT);
        assertEquals(17, phone.canvas.getSelected());
    }

    /** Stands for playing a stage through: every block but Jack's is gone. */
    private void leaveOnlyJacksBlock() {
        // Only the map's cells are emptied, not the tile sprites; jack[0] is compared with the
        // column and jack[1] with the row.
        int[] jack = phone.jack();
        for (int a = 0; a < JumpGameCanvas.getColumnCount(); a++) {
            for (int b = 0; b < JumpGameCanvas.getRowCount(); b++) {
                if (a != jack[0] || b != jack[1]) {
                    phone.canvas.getMap().setCell(a, b, 0);
                }
            }
        }
    }
}
