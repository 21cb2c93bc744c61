import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Closes an alert by making the game canvas current again, which ends PlatformUtil.showAlert's
 * wait.
 */
public class AlertListener implements CommandListener
{
    public void commandAction(final Command c, final Displayable d) {
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.screen);
    }
}
