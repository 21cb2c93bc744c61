import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's commands, the settings, the help pages and the quit question (one game; z_ ends it). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen2 app;

    @BeforeClass
    public static void start() throws Exception {
        Emu.startToMenu(true);
        app = GameScreen2.instance;
    }

    /** Moves the focus of the shown list to entry i by keys and selects it. */
    static void pick(int i) throws Exception {
        Graphics2 list = app.current;
        Graphics2 item = (Graphics2) list.entries.elementAt(i);
        for (int n = 0; list.current != item && n < 30; n++) {
            Emu.key(Emu.action(list.entries.indexOf(list.current) < i ? Canvas.DOWN : Canvas.UP));
        }
        assertSame(item, list.current);
        int option = item.frame;
        Emu.key(Emu.action(Canvas.FIRE));
        Emu.waitFor("the command to act", () -> app.current != list || item.frame != option);
    }

    /** The text lines of the shown page, joined by '|'. */
    static String text() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < app.current.entries.size(); i++) {
            Graphics2 e = (Graphics2) app.current.entries.elementAt(i);
            if (e.type == 1) {
                b.append(e.payload).append('|');
            }
        }
        return b.toString();
    }

    static void back(Graphics2 to) throws Exception {
        Emu.key(-7);
        Emu.waitFor("the way back", () -> app.current == to);
    }

    @Test
    public void a_infoShowsTheBestScoreAndGoesBack() throws Exception {
        // Six entries: no licence or sponsor entry while licenseLink / sponsorName are unset.
        assertEquals(6, app.root.entries.size());
        GameScreen.bestScores[4] = 4321; // as a finished round leaves it
        // A heading with a blank line in it (two newlines) keeps all that follows.
        String heading = GameScreen2.strings[32];
        GameScreen2.strings[32] = heading + "\n\n" + heading;
        pick(1);
        GameScreen2.strings[32] = heading;
        assertTrue(text(), text().startsWith(heading + "||" + heading + "|") && text().contains(GameCanvas.texts[0] + ": 4321"));
        Emu.shot("target/menu-info.png");
        back(app.root);
    }

    @Test
    public void b_settingsToggleAndAreSavedInRecord0() throws Exception {
        pick(2);
        Graphics2 settings = app.current;
        assertEquals(4, settings.entries.size()); // sound, controls, grid, reset scores
        int played = Sound.playCount;
        pick(0); // sound on -> off
        assertEquals(0, GameScreen2.getFlag(2));
        pick(0); // off -> on again (two options wrap around), with the preview sound
        assertEquals(1, GameScreen2.getFlag(2));
        assertEquals(Graphics2.soundSlots[8], Graphics2.playingSound);
        assertTrue(Sound.playCount > played);
        pick(1); // keypad -> cursor
        pick(2); // grid on -> off
        assertEquals(1, GameScreen2.getFlag(3));
        assertEquals(1, GameScreen2.getFlag(4));
        Emu.shot("target/menu-settings.png");
        back(app.root);
        byte[] r0 = PlatformUtil.readRecord(0);
        assertEquals(8, r0.length); // flags 0-6 and the language
        assertArrayEquals(new byte[] {1, 1, 1}, new byte[] {r0[2], r0[3], r0[4]});
        // Back without a change does not write record 0.
        GameScreen2.flags[5] = 9;
        pick(2);
        back(app.root);
        assertEquals(1, PlatformUtil.readRecord(0)[5]);
        // A new start reads record 0 back (step 0) and the settings show the saved values.
        GameScreen2.flags[3] = 0;
        GameScreen2.flags[4] = 0;
        app.restoreRecord(0);
        assertEquals(1, GameScreen2.getFlag(3));
        pick(2);
        assertEquals(1, ((Graphics2) app.current.entries.elementAt(1)).frame);
        assertEquals(1, ((Graphics2) app.current.entries.elementAt(2)).frame);
        back(app.root);
    }

    @Test
    public void c_resetScoresAsksAndSavesRecord2() throws Exception {
        GameCanvas.unlockedLevel = 2;
        GameCanvas.lives = 2;
        GameScreen.bestScores[4] = 777;
        // Record 2 round trip: what is saved is read back.
        app.storeRecord(2);
        GameCanvas.unlockedLevel = 0;
        GameCanvas.lives = 0;
        GameScreen.bestScores[4] = 0;
        app.restoreRecord(2);
        assertEquals(2, GameCanvas.unlockedLevel);
        assertEquals(2, GameCanvas.lives);
        assertEquals(777, GameScreen.bestScores[4]);

        pick(2);
        Graphics2 settings = app.current;
        pick(3);
        assertEquals(GameScreen2.strings[36] + "|", text());
        back(settings); // no
        assertEquals(777, GameScreen.bestScores[4]);
        pick(3);
        Emu.key(-6); // yes
        Emu.waitFor("the main menu", () -> app.current == app.root);
        assertEquals(0, GameScreen.bestScores[4]);
        byte[] r2 = PlatformUtil.readRecord(2);
        assertEquals(82, r2.length);
        assertEquals(-1, r2[0]); // no level unlocked
        for (int i = 2; i < 82; i++) {
            assertEquals(0, r2[i]);
        }
    }

    @Test
    public void d_helpSubMenuPagesAndRuleIcons() throws Exception {
        pick(3);
        Graphics2 help = app.current;
        assertEquals(3, help.entries.size()); // about, help, rules
        pick(0);
        assertTrue(text().startsWith(GameCanvas.texts[7] + ":|"));
        assertTrue(text().contains(GameCanvas.texts[128] + ": " + GameCanvas.texts[115]));
        back(help);
        pick(1);
        assertTrue(text().startsWith(GameCanvas.texts[49].substring(0, 20)));
        back(help);
        pick(2);
        Graphics2 rules = app.current;
        int[] slots = {19, 20, 21, 22, 24};
        int icons = 0;
        for (int i = 0; i < rules.entries.size(); i++) {
            Graphics2 e = (Graphics2) rules.entries.elementAt(i);
            if (e.type == 4) {
                assertSame(GameScreen2.images[slots[icons++]], e.payload);
                assertNotNull(e.payload);
            }
        }
        assertEquals(5, icons);
        Emu.shot("target/menu-rules.png");
        // The long page scrolls by keys to its end and back to its top.
        for (int n = 0; n < 30 && rules.firstIndex + rules.visibleCount < rules.entries.size(); n++) {
            Emu.key(Emu.action(Canvas.DOWN));
        }
        assertEquals(rules.entries.size(), rules.firstIndex + rules.visibleCount);
        Emu.shot("target/menu-rules-end.png");
        for (int n = 0; n < 30 && rules.firstIndex > 0; n++) {
            Emu.key(Emu.action(Canvas.UP));
        }
        assertEquals(0, rules.firstIndex);
        back(help);
        back(app.root);
        pick(3); // opened again: the icons are freed
        assertNull(GameScreen2.images[19]);
        back(app.root);
    }

    @Test
    public void e_infoPanelScrollsBackToTheMainMenu() throws Exception {
        pick(4);
        Graphics2 panel = app.current;
        String[] lines = Graphics2.wrapText(GameCanvas.texts[50], panel.viewWidth, 0);
        assertTrue(text().startsWith(lines[0] + "|"));
        assertFalse(text().contains(GameScreen2.strings[14])); // no MIDlet-Version, no version line
        int y = panel.posY;
        Emu.waitFor("the panel to scroll", () -> panel.posY < y - 20);
        Emu.shot("target/menu-about.png");
        Emu.waitFor("the main menu by itself", () -> app.current == app.root);
    }

    @Test
    public void f_quitNoGoesBack() throws Exception {
        pick(5);
        assertEquals(GameScreen2.strings[35] + "|", text());
        back(app.root);
    }

    @Test
    public void z_quitYesEndsTheMidlet() throws Exception {
        pick(5);
        Emu.display().keyPressed(-6);
        Emu.waitFor("the MIDlet to end", () -> !BaseScreen.running
                && org.microemu.MIDletBridge.getMIDletContext(PlatformMIDlet.instance) == null);
    }
}
