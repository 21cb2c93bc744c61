import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The start: splash, loading steps, sound question, main menu and its keys; pause and resume; the
 * quit question. One game runs for the whole class, so the methods run in name order and quitting
 * comes last (StartDestroyTest ends a game through destroyApp).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static GameScreen2 app;

    static int splashState() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("splashState");
        f.setAccessible(true);
        return f.getInt(PlatformMIDlet.screen);
    }

    /** Whether a thread runs BaseScreen's loop. */
    static boolean loopRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(st -> Arrays.stream(st)
                .anyMatch(e -> e.getClassName().equals("BaseScreen") && e.getMethodName().equals("run")));
    }

    @Test
    public void a_startsThroughSplashToMainMenuAndMovesThroughItByKeys() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PlatformMIDlet"});
        Emu.waitFor("the canvas", () -> PlatformMIDlet.screen != null && GameScreen2.instance != null);
        app = GameScreen2.instance;
        // The splash: /br0, then /br1 (step 3 waits for it), then the title with the logo /st.
        Emu.waitFor("brand screen A", () -> splashState() == 1);
        assertEquals(3, GameScreen2.step);
        Emu.shot("target/start-br0.png");
        Emu.waitFor("brand screen B", () -> splashState() == 2);
        Emu.shot("target/start-br1.png");
        Emu.waitFor("the title", () -> splashState() == 3);
        assertNotNull(GameScreen2.images[2]);
        Emu.shot("target/start-title.png");
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(PlatformMIDlet.instance));
        Emu.waitFor("the sound question", () -> GameScreen2.step > 12 && app.current != null);
        // Language list: the one shipped code has its /l18n__ file, so it is kept and chosen.
        assertEquals(1, GameScreen2.langCount);
        assertEquals("en", GameScreen2.langCodes[0]);
        assertEquals(0, GameScreen2.langIndex);
        assertNotNull(GameScreen2.strings);
        assertNotNull(GameCanvas.texts);
        // No record 0 on a fresh store: step 10 created it from the settings and the language.
        assertTrue(GameScreen2.settingsMissing);
        byte[] rec = PlatformUtil.readRecord(0);
        assertEquals(GameScreen2.flags.length + 1, rec.length);
        assertEquals(0, rec[GameScreen2.flags.length]);
        Emu.shot("target/start-sound-question.png");
        Emu.key(-6); // left soft key: yes, sound on
        Emu.waitFor("the main menu", () -> app.current == app.root);
        assertEquals(1, GameScreen2.getFlag(2));
        Graphics2 first = app.root.current;
        Emu.key(Emu.action(Canvas.DOWN));
        Emu.waitFor("the focus to move down", () -> app.root.current != first);
        Emu.key(Emu.action(Canvas.UP));
        Emu.waitFor("the focus to move back", () -> app.root.current == first);
        Emu.shot("target/start-main-menu.png");
    }

    @Test
    public void b_record0IsReadWhenPresent() throws Exception {
        byte[] saved = PlatformUtil.readRecord(0);
        byte[] flags = GameScreen2.flags.clone();
        byte[] rec = saved.clone();
        rec[4] = (byte)(1 - rec[4]);
        PlatformUtil.writeRecord(0, rec, rec.length);
        app.restoreRecord(0);
        assertEquals(rec[4], GameScreen2.flags[4]);
        assertEquals(0, GameScreen2.langIndex);
        System.arraycopy(flags, 0, GameScreen2.flags, 0, flags.length);
        PlatformUtil.writeRecord(0, saved, saved.length);
    }

    /**
     * Paused as the emulator's window does (pauseApp), the loop runs no menu tick, so the last
     * translated key stays queued; startApp resumes, drops it and restarts the menu music.
     */
    @Test
    public void c_pausedKeysAreTranslatedAndDroppedOnResume() throws Exception {
        Emu.waitFor("the main menu", () -> app.current == app.root && SoundPlayer.player.playing);
        Graphics2 focus = app.root.current;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(PlatformMIDlet.instance);
        midlet.pauseApp();
        assertTrue(app.hidden);
        assertFalse(SoundPlayer.player.playing);
        int[][] keys = {{Canvas.KEY_NUM0, 1}, {Canvas.KEY_NUM1, 2}, {Canvas.KEY_NUM5, 6}, {Canvas.KEY_NUM9, 10},
                {Canvas.KEY_STAR, 11}, {Canvas.KEY_POUND, 12}, {-6, 14}, {-7, 15}, {Emu.action(Canvas.FIRE), 16},
                {Emu.action(Canvas.UP), 17}, {Emu.action(Canvas.LEFT), 19}, {Emu.action(Canvas.RIGHT), 20},
                {Emu.action(Canvas.DOWN), 18}, {'x', 18}};
        for (int[] k : keys) {
            Emu.key(k[0]);
            assertEquals("device key " + k[0], k[1], GameScreen2.pendingKey);
        }
        midlet.startApp();
        Emu.waitFor("the resume", () -> !app.hidden && SoundPlayer.player.playing);
        assertEquals(0, GameScreen2.pendingKey);
        assertSame(focus, app.root.current);
    }

    /** Another Displayable made current hides the canvas (hideNotify); made current again, it resumes. */
    @Test
    public void d_hiddenByAnotherDisplayableAndShownAgain() throws Exception {
        PlatformMIDlet.display.setCurrent(new Form("other"));
        Emu.waitFor("the hide", () -> app.hidden && !SoundPlayer.player.playing);
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.screen);
        Emu.waitFor("the resume", () -> !app.hidden && SoundPlayer.player.playing);
        Graphics2 first = app.root.current;
        Emu.key(Emu.action(Canvas.DOWN));
        Emu.waitFor("the focus to move", () -> app.root.current != first);
    }

    @Test
    public void y_backKeyOnMainMenuAsksToQuitAndYesEndsTheMidlet() throws Exception {
        Emu.key(-8);
        Emu.waitFor("the quit question", () -> app.current != app.root && app.current.headItem == GameCanvas.quitYesCommand);
        Emu.shot("target/start-quit-question.png");
        Emu.key(-7); // no
        Emu.waitFor("the main menu", () -> app.current == app.root);
        Emu.key(-8);
        Emu.waitFor("the quit question", () -> app.current != app.root);
        Emu.display().keyPressed(-6); // yes; the MIDlet is gone before a release could reach it
        Emu.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(PlatformMIDlet.instance) == null);
        Emu.waitFor("the loop to end", () -> !loopRunning());
        assertFalse(BaseScreen.running);
    }
}
