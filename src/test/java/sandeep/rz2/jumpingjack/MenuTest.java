/*
 * Drives the menu by key presses and checks where each page leads: help turns its pages, credits
 * wipe in, and left soft backs out. The option tests check the volume against the map's music, the
 * language across a restart and vibration against a jump, and quit ends the tick.
 */
package sandeep.rz2.jumpingjack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;

/** The menu pages: help, credits, options and quit. Main items: play, options, help, credits, quit. */
public class MenuTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void helpPagesTurnAndLeftSoftReturns() {
        phone.start();
        // Down twice highlights item 2, help, and fire opens mode 3.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 3);
        phone.press(Phone.RIGHT);
        // The page turn scrolls page 1 to the middle of the screen.
        Phone.waitFor(() -> phone.canvas.getJack().getX() == JumpGameCanvas.width / 2 - JumpGameCanvas.width);
        phone.press(Phone.LEFT);
        Phone.waitFor(() -> phone.canvas.getJack().getX() == JumpGameCanvas.width / 2);
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> phone.canvas.getMode() == 4);
    }

    @Test
    public void creditsWipeInAndLeftSoftReturns() {
        phone.start();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 5);
        // Item 3 resets the frame to 0, so a frame under the width shows the wipe still under way.
        assertTrue(phone.canvas.getFrame() < JumpGameCanvas.width);
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> phone.canvas.getMode() == 4);
    }

    @Test
    public void volumeDecidesWhetherTheMapPlaysMusic() {
        phone.start();
        // Options, volume, off.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Volume 0 makes applyVolume stop the map's music, and saving returns to the main page,
        // where fire on item 0 opens the map.
        assertEquals(0, phone.canvas.getVolume());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 2);
        Phone.sleep(300);
        assertNotEquals(Player.STARTED, JumpGameCanvas.sounds[0].getState());
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu();
        // Options, volume, 25%.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(25, phone.canvas.getVolume());
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> JumpGameCanvas.sounds[0].getState() == Player.STARTED);
    }

    @Test
    public void languageChangesTheMenuAndIsKeptAcrossStarts() {
        phone.start();
        // Options, language, the first one.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // Choosing a language saves it and reopens the main page with that language's items; the
        // restart loads it from the store.
        assertEquals(0, JumpGameCanvas.language);
        assertArrayEquals(phone.canvas.getJapaneseItems(), phone.canvas.getMenuItems());
        phone.restart();
        assertEquals(0, JumpGameCanvas.language);
        assertArrayEquals(phone.canvas.getJapaneseItems(), phone.canvas.getMenuItems());
    }

    @Test
    public void leftSoftGoesBackOnePage() {
        phone.start();
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(4, phone.canvas.getMenuPage());
        phone.press(Phone.LEFT_SOFT);
        // Left soft from the volume, vibration or language page goes to options, and from options
        // to the main page.
        assertEquals(3, phone.canvas.getMenuPage());
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        // On the main page left soft does nothing, so the second press leaves page 0 and mode 4.
        assertEquals(0, phone.canvas.getMenuPage());
        assertEquals(4, phone.canvas.getMode());
    }

    @Test
    public void quitAsksThenEndsTheMidlet() {
        phone.start();
        // Up wraps to the last item, quit; "no" returns to the main page.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(7, phone.canvas.getMenuPage());
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.canvas.getMenuPage());
        // Yes calls destroyApp and notifyDestroyed; the frame staying 0 after it was reset shows
        // no tick runs.
        phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        Phone.sleep(100);
        phone.canvas.setFrame(0);
        Phone.sleep(300);
        assertEquals(0, phone.canvas.getFrame());
    }

    @Test
    public void vibrationSettingDecidesWhetherACollapseVibrates() {
        phone.start(VibraMidlet.class.getName());
        VibraMidlet.calls = 0;
        // Options, vibration, off; then play stage 0 and jump.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.playSelected();
        phone.press(Phone.RIGHT);
        phone.settle();
        // Item 1 of the vibration page turns it off, so the collapse under the jump makes no call.
        assertEquals(0, VibraMidlet.calls);
        // Pause, options, vibration, on; resume and jump.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu();
        // Right soft pauses with sub-state 1; saving a setting reopens the main page but keeps
        // that sub-state, so the later fire on item 0 resumes play.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.waitForMenu();
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.canvas.getMode() == 10);
        phone.press(Phone.RIGHT);
        phone.settle();
        assertEquals(1, VibraMidlet.calls);
    }
}
