package sandeep.rz2.jumpingjack;

/** Test helper: the MIDlet, counting the canvas's calls to vibra. */
public class VibraMidlet extends JumpingJack220 {

    static int calls;

    public void vibra(int duration) {
        calls++;
        super.vibra(duration);
    }
}
