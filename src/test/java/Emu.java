import java.awt.image.BufferedImage;
import java.io.File;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts PlatformMIDlet in MicroEmulator's headless host (one game per test JVM; the
 * pom forks a JVM per test class), sends device keys through the emulator's display, and waits.
 */
public class Emu {
    public interface Cond {
        boolean holds() throws Exception;
    }

    /** A jad file whose attributes (DemoMode, MIDlet-Version, ...) the next start() gives the MIDlet. */
    public static String propertiesJad;

    /** Starts the game and waits until its loading steps are done and a list is shown. */
    public static void start() throws Exception {
        org.microemu.app.Headless.main(propertiesJad == null
                ? new String[] {"--rms", "memory", "--appclassloader", "system", "PlatformMIDlet"}
                : new String[] {"--rms", "memory", "--appclassloader", "system", "PlatformMIDlet", "--propertiesjad", propertiesJad});
        waitFor("the canvas", () -> PlatformMIDlet.screen != null && GameScreen2.instance != null);
        // The test thread reads the MIDlet's record stores as the MIDlet's own threads do.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(PlatformMIDlet.instance));
        waitFor("the sound question", () -> GameScreen2.step > 12 && GameScreen2.instance.current != null);
    }

    /** Starts the game, answers the sound question and waits for the main menu. */
    public static void startToMenu(boolean sound) throws Exception {
        start();
        key(sound ? -6 : -7);
        waitFor("the main menu", () -> GameScreen2.instance.current == GameScreen2.instance.root);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).getDisplayAccess();
    }

    /** Presses and releases a device key, as the emulator's keypad does. */
    public static void key(int deviceKey) throws Exception {
        display().keyPressed(deviceKey);
        Thread.sleep(60);
        display().keyReleased(deviceKey);
        Thread.sleep(140);
    }

    /** The device key the emulator maps to a game action (FIRE, UP, ...). */
    public static int action(int gameAction) {
        return PlatformMIDlet.screen.getKeyCode(gameAction);
    }

    public static void pointer(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        Thread.sleep(140);
    }

    public static void waitFor(String what, Cond c) throws Exception {
        // 40 s: a start in demo mode shows the trial notice for 10 s after the splash.
        long end = System.currentTimeMillis() + 40000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Paints the canvas into a 176x220 PNG, to look at what a test reached, and returns its pixels. */
    public static int[] shot(String file) throws Exception {
        Image img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        java.lang.reflect.Method p = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        p.setAccessible(true);
        synchronized (PlatformMIDlet.screen) {
            p.invoke(PlatformMIDlet.screen, g);
        }
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        BufferedImage b = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 176, 220, px, 0, 176);
        javax.imageio.ImageIO.write(b, "png", new File(file));
        return px;
    }
}
