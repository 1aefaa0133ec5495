package sandeep.rz2.jumpingjack;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless mode as the emulator starts it, with
 * a record store in memory, and presses its keys on the canvas as the emulator's event thread does.
 * As a JUnit rule it destroys a MIDlet still running after each test.
 */
final class Phone extends ExternalResource {

    /** Key codes as the emulator sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    JumpingJack220 midlet;
    JumpGameCanvas canvas;

    /** A new emulator with an empty record store, waiting on the main menu. */
    void start(String midletClass) {
        // A new VM: the static language starts at its default.
        JumpGameCanvas.language = 2;
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", midletClass});
        attach();
    }

    void start() {
        start(JumpingJack220.class.getName());
    }

    protected void after() {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            destroy();
        }
    }

    private void attach() {
        midlet = (JumpingJack220) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof JumpGameCanvas);
        canvas = (JumpGameCanvas) Display.getDisplay(midlet).getCurrent();
        waitForMenu();
    }

    /** Destroys the MIDlet and starts it again in the same emulator, on the same record store. */
    void restart() {
        destroy();
        JumpGameCanvas.language = 2;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    void destroy() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses each key once its tick has taken the one before. */
    void press(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            waitFor(() -> canvas.getKeyState() == 0);
        }
    }

    /** Waits until the menu shows its items. */
    void waitForMenu() {
        waitFor(() -> canvas.getMode() == 4 && canvas.getFrame() >= JumpGameCanvas.width);
    }

    /** From the main menu: the map, then the selected stage until play begins. */
    void playSelected() {
        press(FIRE);
        waitFor(() -> canvas.getMode() == 2);
        press(FIRE);
        waitFor(() -> canvas.getMode() == 10);
    }

    /** Waits until the last jump has landed. */
    void settle() {
        sleep(150);
        waitFor(() -> canvas.getPending() == 0);
    }

    /** Jack's cell on the board, read from his sprite. */
    int[] jack() {
        int cell = JumpGameCanvas.getCellSize();
        return new int[]{(canvas.getJack().getX() - canvas.getGridX()) / cell, (canvas.getJack().getY() - canvas.getGridY()) / cell};
    }

    int standing() {
        int n = 0;
        for (int a = 0; a < JumpGameCanvas.getColumnCount(); a++) {
            for (int b = 0; b < JumpGameCanvas.getRowCount(); b++) {
                n += canvas.getMap().getCell(a, b) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
