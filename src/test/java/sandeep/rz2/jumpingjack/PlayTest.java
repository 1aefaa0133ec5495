/*
 * Drives the game through Phone: each test starts a fresh emulator, reaches the stage map (mode 2)
 * and play (mode 10) with FIRE, then sends arrow and soft keys and checks the canvas's mode,
 * selection, Jack's cell and the count of standing blocks. The last test skips the keys, loading
 * each stage straight onto the canvas and checking it with a depth-first search that empties map
 * cells as it goes and sets each one back to 1 before returning.
 */
package sandeep.rz2.jumpingjack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The stage map, starting a stage, play, pause and resume. Stage 0 is "J##" over "..#". */
public class PlayTest {

    /**
     * The rule's after() destroys a MIDlet a test left running, so the next test's start() begins
     * clean.
     */
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void mapCursorMovesWithinTheLevel() {
        phone.start();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        // Three presses to the right end with the selection on 2, and DOWN then leaves it there.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.canvas.getSelected());
        phone.press(Phone.DOWN);
        assertEquals(2, phone.canvas.getSelected());
        phone.press(Phone.LEFT);
        assertEquals(1, phone.canvas.getSelected());
        phone.press(Phone.UP);
        assertEquals(0, phone.canvas.getSelected());
        // The jumper eases onto block 0 of the map.
        Phone.waitFor(() -> phone.canvas.getJumper().getX() == 50 - 7 && phone.canvas.getJumper().getY() == 32 - 30);
    }

    @Test
    public void startingStageZeroPutsJackOnItsStartCell() {
        phone.start();
        phone.playSelected();
        assertArrayEquals(new int[]{0, 0}, phone.jack());
        // Stage 0 has four blocks: three on the top row and one below its right end.
        assertEquals(4, phone.standing());
    }

    @Test
    public void winningSequenceClearsStageZeroAndMarksItsBlock() {
        phone.start();
        phone.playSelected();
        // Right, right, down visits (1,0), (2,0) and (2,1), leaving one block, so the stage ends
        // on the map with stage 1 selected.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        assertEquals(1, phone.canvas.getSelected());
        // Block 0 at (50, 32) is the only one marked.
        Phone.waitFor(() -> phone.canvas.getDoneMarker().getX() == 50 - 8 && phone.canvas.getDoneMarker().getY() == 32 - 16);
    }

    @Test
    public void jumpingIntoAHoleStartsTheStageOver() {
        phone.start();
        phone.playSelected();
        phone.press(Phone.DOWN);
        // DOWN aims at the empty cell (0,1); mode 8 comes with no jump pending, then play returns
        // with the board as loaded.
        Phone.waitFor(() -> phone.canvas.getMode() == 8);
        assertTrue(phone.canvas.getPending() == 0);
        Phone.waitFor(() -> phone.canvas.getMode() == 10);
        assertArrayEquals(new int[]{0, 0}, phone.jack());
        assertEquals(4, phone.standing());
    }

    @Test
    public void jumpingOffTheBoardIsAFall() {
        phone.start();
        phone.playSelected();
        // UP aims at row -1, above the board, and gives the same mode 8 as a hole.
        phone.press(Phone.UP);
        Phone.waitFor(() -> phone.canvas.getMode() == 8);
    }

    @Test
    public void pauseAndResumeKeepTheBoard() {
        phone.start();
        phone.playSelected();
        phone.press(Phone.RIGHT);
        phone.settle();
        // The right soft key opens the menu paused; FIRE there resumes with Jack on (1,0) and the
        // block he left still gone.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu();
        assertTrue(phone.canvas.isPaused());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 10);
        assertArrayEquals(new int[]{1, 0}, phone.jack());
        assertEquals(0, phone.canvas.getMap().getCell(0, 0));
        assertEquals(3, phone.standing());
    }

    @Test
    public void leftSoftLeavesTheStageForTheMenu() {
        phone.start();
        phone.playSelected();
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu();
        // Unlike the right soft key this leaves nothing paused, so FIRE on the menu opens the map
        // instead.
        assertFalse(phone.canvas.isPaused());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
    }

    @Test
    public void theBlockLeftCollapsesAndFallsAway() {
        phone.start();
        phone.playSelected();
        phone.press(Phone.RIGHT);
        // The cell left behind reads 0 at once, while its tile animates (frame above 0) and only
        // later hides; the landing tile stays shown.
        assertEquals(0, phone.canvas.getMap().getCell(0, 0));
        assertTrue(phone.canvas.getTiles()[0][0].getFrame() > 0);
        Phone.waitFor(() -> !phone.canvas.getTiles()[0][0].isVisible());
        assertTrue(phone.canvas.getTiles()[1][0].isVisible());
    }

    @Test
    public void bigJumpGoesTwoCellsTheLastWay() {
        phone.start();
        // Stage 1 is "J#.#" over "...#" and "...#".
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 10);
        phone.press(Phone.FIRE);
        // No way gone yet: the big jump waits for a move.
        assertArrayEquals(new int[]{0, 0}, phone.jack());
        // RIGHT onto (1,0) sets the way, then FIRE jumps two cells on, over the empty (2,0), to
        // (3,0); of five blocks three stand.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.settle();
        assertArrayEquals(new int[]{3, 0}, phone.jack());
        assertEquals(3, phone.standing());
        assertEquals(10, phone.canvas.getMode());
    }

    @Test
    public void everyStageCanBeCleared() {
        phone.start();
        for (int stage = 0; stage < 19; stage++) {
            // These calls run on the test thread, putting each of stages 0 to 18 in play without
            // keys.
            phone.canvas.setSelected(stage);
            phone.canvas.loadStage();
            phone.canvas.startPlay();
            int[] jack = phone.jack();
            assertTrue("stage " + stage, solvable(phone.canvas, jack[0], jack[1], 0, 0, phone.standing()));
        }
    }

    /** Whether the blocks can all be jumped on once, leaving one, from Jack's cell. */
    private static boolean solvable(JumpGameCanvas canvas, int a, int b, int lastA, int lastB, int left) {
        // One block left is the win, as on stage 0 after its three jumps.
        if (left == 1) {
            return true;
        }
        // The fifth move is the big jump, twice the last direction; from the start that direction
        // is (0,0), so the check below skips it.
        int[][] moves = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {2 * lastA, 2 * lastB}};
        // Emptying the current cell keeps any path from landing on it twice.
        canvas.getMap().setCell(a, b, 0);
        for (int[] m : moves) {
            int ta = a + m[0], tb = b + m[1];
            // A target must lie on the board and still stand; left drops by one per jump, since
            // each jump empties the cell behind.
            if ((m[0] != 0 || m[1] != 0) && ta >= 0 && tb >= 0 && ta < JumpGameCanvas.getColumnCount() && tb < JumpGameCanvas.getRowCount()
                    && canvas.getMap().getCell(ta, tb) != 0
                    && solvable(canvas, ta, tb, Integer.signum(m[0]), Integer.signum(m[1]), left - 1)) {
                canvas.getMap().setCell(a, b, 1);
                return true;
            }
        }
        canvas.getMap().setCell(a, b, 1);
        return false;
    }
}
