import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PlatformMIDlet extends MIDlet
{
    public void startApp() {
        PlatformMIDlet.instance = this;
        // startApp runs again after a pause. The display check makes the canvas setup happen only
        // once; a later start reports the canvas shown again, as pauseApp reported it hidden.
        if (PlatformMIDlet.display == null) {
            PlatformMIDlet.screen = new GameCanvas();
            PlatformMIDlet.display = Display.getDisplay(this);
            PlatformMIDlet.display.setCurrent(PlatformMIDlet.screen);
            PlatformMIDlet.screen.start();
        }
        else {
            PlatformMIDlet.screen.showNotify();
        }
    }
    
    public void pauseApp() {
        if (PlatformMIDlet.screen != null) {
            // Pausing is reported to the canvas as a hide.
            PlatformMIDlet.screen.hideNotify();
        }
    }
    
    public void destroyApp(final boolean unconditional) {
        BaseScreen.shutdown();
    }
    
    public static PlatformMIDlet instance;
    public static Display display;
    public static GameCanvas screen;
}
