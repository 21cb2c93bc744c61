import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The start: splash, loading steps, sound question, main menu and its keys. */
public class StartTest {
    @Test
    public void startsToMainMenuAndMovesThroughItByKeys() throws Exception {
        Emu.start();
        GameScreen2 app = GameScreen2.instance;
        // The loading steps ran: languages, fonts, images, sprites, strings, records.
        assertEquals(1, GameScreen2.langCount);
        assertNotNull(GameScreen2.strings);
        assertNotNull(GameCanvas.texts);
        assertNotNull(PlatformUtil.readRecord(0));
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
}
