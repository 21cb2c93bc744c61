import static org.junit.Assert.*;

import java.io.FileOutputStream;
import org.junit.Test;

/** Demo mode, switched on by the DemoMode attribute of a test-only jad (the shipped data leaves it off). */
public class MenuDemoTest {
    @Test
    public void demoModeMessagesAndTheirTimedQuit() throws Exception {
        FileOutputStream f = new FileOutputStream("target/demo.jad");
        f.write("MIDlet-Version: 1.2.3\nDemoMode: ON\n".getBytes());
        f.close();
        Emu.propertiesJad = "target/demo.jad";
        Emu.startToMenu(true);
        GameScreen2 app = MenuTest.app = GameScreen2.instance;
        assertTrue(GameScreen2.demoOn);
        assertEquals(6, app.root.entries.size()); // no sponsor entry: sponsorName is unset
        Emu.shot("target/demo-menu.png");
        java.awt.image.BufferedImage shot = javax.imageio.ImageIO.read(new java.io.File("target/demo-menu.png"));
        int lit = 0; // the DEMO badge's text, top left over the black panel
        for (int i = 0; i < 24 * 10; i++) {
            lit += (shot.getRGB(i % 24, i / 24) & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 10);
        MenuTest.pick(2);
        assertEquals(3, app.current.entries.size()); // settings without "reset scores"
        MenuTest.back(app.root);
        // The information panel says DEMO and gives the version from MIDlet-Version.
        MenuTest.pick(4);
        assertTrue(MenuTest.text().startsWith("DEMO|"));
        assertTrue(MenuTest.text().endsWith(GameScreen2.strings[14] + ": 1.2.3|"));
        MenuTest.back(app.root);

        // After a demo round ended (flag 6, as returnToMenu sets it), Start only shows the timed
        // message, whose select does nothing while its timer runs.
        GameScreen2.setFlag(6, 1);
        MenuTest.pick(0);
        Graphics2 timed = app.current;
        assertEquals("DEMO|", MenuTest.text());
        Emu.key(-7);
        Thread.sleep(300);
        assertTrue(BaseScreen.running);
        assertSame(timed, app.current);
        assertNull(GameScreen2.gameState);
        // The message has no other way out; the test puts the main menu back to try Exit.
        app.setCurrent(app.root);

        // Exit shows the demo message. demoNames (the buy URL) is filled by nothing, so it has no
        // buy command; its select quits once the timer has run out.
        MenuTest.pick(5);
        Emu.key(-6);
        Emu.waitFor("the demo message", () -> MenuTest.text().equals(GameScreen2.strings[46] + "|"));
        assertNull(app.current.headItem);
        Emu.shot("target/demo-quit.png");
        Thread.sleep(3500); // 42 ticks of 71 ms
        Emu.display().keyPressed(-7);
        Emu.waitFor("the MIDlet to end", () -> !BaseScreen.running);
    }
}
