import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** destroyApp, as the emulator calls it to close the MIDlet, ends the run loop (own JVM: it ends the game). */
public class StartDestroyTest {
    @Test
    public void destroyAppEndsTheLoop() throws Exception {
        Emu.startToMenu(false);
        assertTrue(StartTest.loopRunning());
        MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).destroyApp(true);
        Emu.waitFor("the loop to end", () -> !StartTest.loopRunning());
        assertFalse(BaseScreen.running);
        assertNull(MIDletBridge.getMIDletContext(PlatformMIDlet.instance));
    }
}
