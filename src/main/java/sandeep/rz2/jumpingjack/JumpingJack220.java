package sandeep.rz2.jumpingjack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet class.
 */

public class JumpingJack220 extends MIDlet {
    private JumpGameCanvas canvas;
    
    private Display display;
	
	/**
	 * Called by system to start midlet application. It is called only once
	 * just after instantiating this midlet's object. It is also called only
	 * once just after pauseApp()
	 */
	
	public void startApp() {
		// startApp runs again after pauseApp, so the canvas is built once and reused.
		if(canvas==null){
			canvas=new JumpGameCanvas(this);
		}
		display=Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void pauseApp() {
                if(canvas!=null){
                    canvas.hideNotify();
                }
	}
	
	/**
	 * Called by system to completely finish usage of this midlet.
	 */
	public void destroyApp(boolean unconditional) {
                // destroyApp can come before startApp, leaving canvas null.
                if(canvas!=null){
                    canvas.hideNotify();
                    canvas.release();
                }
	}
        
        public void vibra(int duration) {
                // Works only after startApp has set display. duration is in milliseconds, and 0
                // stops vibration.
                display.vibrate(duration);
        }


}
