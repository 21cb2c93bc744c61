import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Sound: what the Nokia Sound stand-in is asked to play on the game's own paths. The methods share
 * one running game and run in name order: menu, settings, pause, round, quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static GameScreen2 app;

    /** The one Nokia Sound SoundPlayer plays through. */
    static Sound player() {
        return SoundPlayer.player;
    }

    /**
     * Whether the sound linked to this event plays now, from its own data: music loops forever (0),
     * effects once.
     */
    static boolean plays(int event) {
        return player() != null && player().playing && Graphics2.playingSound == Graphics2.soundSlots[event]
                && player().data == Graphics2.sounds[Graphics2.soundSlots[event]].soundData
                && player().loops == (event <= 1 ? 0 : 1);
    }

    static boolean silent() {
        return Graphics2.playingSound == -1 && (player() == null || !player().playing);
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.key(Emu.action(Canvas.DOWN));
        }
    }

    @Test
    public void a_menuMusicPlaysOnceSoundIsTurnedOnAtTheStart() throws Exception {
        Emu.start();
        app = GameScreen2.instance;
        assertTrue("the start question plays nothing", silent());
        Emu.key(-6); // yes, sound on
        Emu.waitFor("the menu music", () -> plays(0));
        assertEquals(app.root, app.current);
        assertEquals(Sound.FORMAT_WAV, player().type);
    }

    @Test
    public void b_soundOffInSettingsSilencesEverythingAndOnRestartsTheMusic() throws Exception {
        down(2);
        Emu.key(Emu.action(Canvas.FIRE)); // Settings; the sound toggle has the focus
        Emu.waitFor("the settings", () -> app.current != app.root);
        Emu.key(Emu.action(Canvas.FIRE));
        Emu.waitFor("sound off", () -> GameScreen2.getFlag(2) == 0);
        assertTrue(silent());
        int count = Sound.playCount;
        Emu.key(-7); // back to the main menu, which asks for the menu music again
        Emu.waitFor("the main menu", () -> app.current == app.root);
        Thread.sleep(300);
        assertTrue(silent());
        assertEquals(count, Sound.playCount);

        down(2); // the main menu opens on its first item
        Emu.key(Emu.action(Canvas.FIRE));
        Emu.waitFor("the settings", () -> app.current != app.root);
        Emu.key(Emu.action(Canvas.FIRE));
        // Turning sound on restarts the menu music, then the preview (event 8) plays over it.
        Emu.waitFor("the settings preview", () -> plays(8));
        assertEquals(count + 2, Sound.playCount);
        Emu.shot("target/sound-settings.png");
        Emu.key(-7);
        Emu.waitFor("the menu music again", () -> plays(0) && app.current == app.root);
    }

    @Test
    public void c_pausingTheMidletStopsTheMusicAndResumingRestartsIt() throws Exception {
        // The emulator's pause and resume: pauseApp reports a hide, startApp the show.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(PlatformMIDlet.instance);
        midlet.pauseApp();
        assertTrue(silent());
        Thread.sleep(400); // menu ticks would restart the music if they ran
        assertTrue("still silent while hidden", silent());
        midlet.startApp();
        Emu.waitFor("the menu music after resuming", () -> plays(0));
    }

    @Test
    public void d_roundPlaysItsMusicAndShotsAndPausingOrLeavingStopsIt() throws Exception {
        Emu.key(Emu.action(Canvas.FIRE)); // Start, the main menu's first item
        Emu.waitFor("the round music", () -> GameScreen2.mode == 3 && plays(1));
        // Key 5 goes through the intro dialog, then shoots into the middle square (event 8).
        for (int i = 0; i < 20 && !plays(8); i++) {
            Emu.key(Canvas.KEY_NUM5);
        }
        assertTrue("a shot plays event 8", plays(8));
        Emu.shot("target/sound-round.png");
        Thread.sleep(400); // a shot lasts three frames; let it end before hiding

        // Hiding the canvas stops the round; showing it again opens the silent pause menu,
        // and Resume plays the round music again.
        PlatformMIDlet.screen.hideNotify();
        assertTrue(silent());
        PlatformMIDlet.screen.showNotify();
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        Thread.sleep(300);
        assertTrue(silent());
        // Resume plays the round music on the next frame; the channel is single, so a later
        // effect of the running round replaces it: watch from the press on.
        Emu.display().keyPressed(Emu.action(Canvas.FIRE)); // Resume
        Emu.waitFor("the round music again", () -> GameScreen2.mode == 3 && plays(1));
        Emu.display().keyReleased(Emu.action(Canvas.FIRE));

        Emu.key(-6); // pause
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        assertTrue(silent());
        down(4);
        Emu.key(Emu.action(Canvas.FIRE)); // Main menu
        Emu.waitFor("the leave question", () -> app.current != app.pauseMenu);
        Emu.key(-6); // yes
        Emu.waitFor("the menu music after leaving", () -> app.current == app.root && plays(0));
    }

    @Test
    public void e_quittingStopsTheMusic() throws Exception {
        Emu.key(-8); // the quit question
        Emu.waitFor("the quit question", () -> app.current != app.root);
        assertTrue(plays(0));
        Emu.display().keyPressed(-6); // yes: the MIDlet ends, so no key release follows
        Emu.waitFor("the end", () -> !BaseScreen.running);
        assertTrue(silent());
    }
}
