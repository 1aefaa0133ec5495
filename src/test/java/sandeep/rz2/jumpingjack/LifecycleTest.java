/*
 * Checks that the intro ends on the main menu in Russian, the default language 2, that destroyApp
 * stops the tick, and that pauseApp turns a stage in play into the paused menu.
 */
package sandeep.rz2.jumpingjack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The intro, and the MIDlet's pauseApp and destroyApp as the emulator calls them. */
public class LifecycleTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void introEndsOnTheMainMenuOfTheDefaultLanguage() {
        phone.start();
        assertEquals(4, phone.canvas.getMode());
        assertEquals(0, phone.canvas.getMenuPage());
        assertArrayEquals(phone.canvas.getRussianItems(), phone.canvas.getMenuItems());
    }

    @Test
    public void destroyAppStopsTheTick() {
        phone.start();
        phone.destroy();
        phone.canvas.setFrame(0);
        // 300 ms spans five of the timer's 60 ms periods, and each tick would raise the frame.
        Phone.sleep(300);
        // A live tick would widen the menu's wipe again.
        assertEquals(0, phone.canvas.getFrame());
    }

    @Test
    public void pauseAppHoldsAStageInPlay() throws Exception {
        phone.start();
        phone.playSelected();
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(4, phone.canvas.getMode());
        // isPaused means mode 4 with sub-state 1, which openMenu(1) sets when the mode is 10.
        assertTrue(phone.canvas.isPaused());
    }
}
