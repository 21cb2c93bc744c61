/*
 * Drives a running round through pointer presses and the cheat menu, checking results through
 * public and reflected static fields of GameScreen, BattleScreen and GameCanvas. The helpers turn
 * a board cell or the dialog box into screen coordinates, and inRound starts a game only when none
 * runs yet. This lets the second method reuse the round the first one left. Each test presses,
 * then polls with Emu.waitFor, because the game reacts on its own loop rather than within the
 * press call.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Touch input in a round (pointer presses into the running canvas), and the cheat menu once event
 * 119 has opened it. The methods share one running game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
    /** keyMask after the key of each board cell (keys 2 to 10, left to right, top to bottom). */
    static final int[] CELL_MASK = {20, 16, 24, 4, 2, 8, 36, 32, 40};

    static int state() {
        return GameScreen.screenState;
    }

    /**
     * Reads a static int field, private ones included, so getInt takes null instead of an
     * instance.
     */
    static int get(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A press at the middle of BattleScreen's 60 px board cell (0-8). */
    static void cell(int slot) throws Exception {
        // Column is slot % 3 and row is slot / 3, plus 30 to hit the cell's centre; slot 5 gives
        // column 2, row 1, so the press lands at boardX + 150, boardY + 90.
        Emu.pointer(BattleScreen.boardX + 30 + slot % 3 * 60, BattleScreen.boardY + 30 + slot / 3 * 60);
    }

    static void tapDialog() throws Exception {
        Emu.pointer(88, get(GameScreen.class, "dialogY") + get(GameScreen.class, "dialogHeight") / 2);
    }

    static void inRound() throws Exception {
        // A null instance means no game has started in this JVM; otherwise the round already
        // running is reused, so only the wait below applies.
        if (GameScreen2.instance == null) {
            Emu.startToMenu(true);
            Emu.key(Emu.action(Canvas.FIRE)); // New game
        }
        Emu.waitFor("a round", () -> GameScreen2.mode == 3 && BattleScreen.instance != null);
    }

    @Test
    public void a_pointerPressesCellKeysConfirmsDialogsAndContinuesSummaries() throws Exception {
        inRound();
        Emu.waitFor("the round's first tip", () -> state() == 5);
        Emu.pointer(88, 110);
        Emu.waitFor("the mission text", () -> state() == 10);
        tapDialog();
        Emu.waitFor("play with a dialog", () -> state() == 1 && GameScreen.dialogId != -1);
        Emu.shot("target/touch-dialog.png");
        int dialog = GameScreen.dialogId;
        // After the 300 ms wait, an unchanged dialogId shows the press was not taken as a
        // confirmation.
        Emu.pointer(88, 170); // below the dialog box: ignored
        Thread.sleep(300);
        assertEquals(dialog, GameScreen.dialogId);
        tapDialog();
        Emu.waitFor("the dialog to close", () -> GameScreen.dialogId == -1);

        // Each cell press must set keyMask to that cell's entry and leave the player firing (state
        // 3).
        for (int slot = 0; slot < 9; slot++) {
            final int mask = CELL_MASK[slot];
            cell(slot);
            Emu.waitFor("the key of cell " + slot, () -> GameScreen.keyMask == mask);
            assertEquals("the player fires", 3, GameScreen.player.state);
        }
        Emu.shot("target/touch-play.png");
        Emu.pointer(88, 210); // below the board: key 1, cover
        Emu.waitFor("cover", () -> GameScreen.player.state == 4 && GameScreen.keyMask == 0);

        // Clear the wave by touch: fire at each gunman's cell, reloading in cover in between.
        for (int i = 0; i < 30 && GameScreen.dialogId == -1; i++) {
            if (state() == 4) {
                Emu.pointer(88, 110); // a lost life: a press continues
                continue;
            }
            for (Graphics2 a : BattleScreen.instance.primaryImage.subItems) {
                // Only living gunmen (type 2, hit points left, non-negative state) are targets;
                // the first match is fired at and the scan stops.
                if (a.type == 2 && a.hitPoints > 0 && a.state >= 0) {
                    // Positions are 16.16 fixed point, so >> 16 gives pixels; the row is taken 10
                    // px higher and both indices are clamped to 0-2. A gunman at boardX + 130,
                    // boardY + 100 gives row 90 / 60 = 1 and column 2, so cell 5.
                    cell(Math.min(2, Math.max(0, ((a.posY >> 16) - 10 - BattleScreen.boardY) / 60)) * 3
                            + Math.min(2, Math.max(0, ((a.posX >> 16) - BattleScreen.boardX) / 60)));
                    break;
                }
            }
            // The pauses let the shot play out before cover reloads, then let the cover land
            // before the next shot.
            Thread.sleep(700);
            Emu.pointer(88, 210);
            Thread.sleep(700);
        }
        Emu.waitFor("the wave-cleared dialog", () -> state() == 1 && GameScreen.dialogId != -1);
        tapDialog();
        // A zero slideOffset waits for the summary to finish sliding in, so the screenshot and the
        // press hit its final layout.
        Emu.waitFor("the level summary", () -> state() == 9 && BattleScreen.slideOffset == 0);
        Emu.shot("target/touch-summary.png");
        Emu.pointer(88, 110);
        Emu.waitFor("the next level", () -> state() != 9);
    }

    static int page() throws Exception {
        // The current cheat page comes from GameScreen's cheatMenu field: 0 is the main list, and
        // 1 to 6 are the sub-pages the test waits for.
        return get(GameScreen.class, "cheatMenu");
    }

    static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.key(key);
        }
    }

    @Test
    public void b_cheatMenuPagesWorkFromTheKeys() throws Exception {
        inRound();
        final int up = Emu.action(Canvas.UP), down = Emu.action(Canvas.DOWN), fire = Emu.action(Canvas.FIRE);
        BattleScreen.instance.onEvent(119);
        Emu.waitFor("the cheat menu", () -> state() == 7 && page() == 0);
        Emu.shot("target/cheat-menu.png");
        keys(down, 7);
        Emu.key(fire);
        Emu.waitFor("statistics", () -> page() == 4);
        Emu.shot("target/cheat-statistics.png");
        Emu.key(-7);
        Emu.waitFor("back", () -> page() == 0);

        Emu.key(down);
        Emu.key(fire);
        Emu.waitFor("the sound page", () -> page() == 6);
        Emu.shot("target/cheat-sound.png");
        boolean[] played = new boolean[11];
        for (int i = 0; i < 11; i++) { // the cursor starts at 8 and wraps
            // (8 + i) % 11 visits events 8, 9, 10, 0, 1 … 7 once each, matching the wrapping
            // cursor; capturing playCount first demands exactly one new play per press.
            final int event = (8 + i) % 11, count = Sound.playCount;
            Emu.key(fire);
            Emu.waitFor("sound " + event, () -> Sound.playCount == count + 1
                    && Graphics2.playingSound == Graphics2.soundSlots[event]);
            played[event] = true;
            Emu.key(down);
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true, true, true, true, true}, played);
        Emu.key(-7);
        Emu.waitFor("back", () -> page() == 0);

        // hp and ammo are captured first so the cheats are checked as +100 deltas, whatever the
        // round left behind.
        final int hp = GameScreen.player.hitPoints, ammo = get(BattleScreen.class, "bullets");
        final boolean frames = GameCanvas.showDebug;
        keys(up, 2);
        Emu.key(fire); // Get hit +100
        Emu.waitFor("hit points", () -> GameScreen.player.hitPoints == hp + 100);
        Emu.key(up);
        Emu.key(fire); // Get ammo +100
        Emu.waitFor("ammo", () -> get(BattleScreen.class, "bullets") == ammo + 100);
        keys(up, 3);
        Emu.key(fire); // Show frames
        Emu.waitFor("frames shown", () -> GameCanvas.showDebug != frames);
        assertEquals(0, page());
        Emu.key(-7);
        Emu.waitFor("the round again", () -> state() == 1);
        Emu.shot("target/cheat-frames.png");

        // Go to wave: the script page, back, then a script restarts the round.
        BattleScreen.instance.onEvent(119);
        Emu.waitFor("the cheat menu", () -> state() == 7 && page() == 0);
        Emu.key(down);
        Emu.key(fire);
        Emu.waitFor("the script page", () -> page() == 3);
        // A level with no scripts: the arrow keys do nothing and back still leaves.
        Graphics2 level = BattleScreen.instance.primaryImage;
        short[][] scripts = level.sequences;
        // Nulling sequences checks that the script page survives a level without scripts; it is
        // restored before the page is entered again.
        level.sequences = null;
        Emu.key(down);
        Emu.key(-7);
        Emu.waitFor("back", () -> page() == 0);
        level.sequences = scripts;
        Emu.key(fire);
        Emu.waitFor("the script page", () -> page() == 3);
        Emu.key(down);
        Emu.key(fire);
        // State 5, the round's first tip, shows the chosen script restarted the round.
        Emu.waitFor("the round reloaded", () -> GameScreen2.mode == 3 && state() == 5);

        // Go to: room 1, its level page, back, level 1, then the script page starts it there.
        BattleScreen.instance.onEvent(119);
        Emu.waitFor("the cheat menu", () -> state() == 7 && page() == 0);
        Emu.key(fire);
        Emu.waitFor("the room page", () -> page() == 1);
        Emu.key(down);
        Emu.key(fire);
        Emu.waitFor("the level page", () -> page() == 2);
        Emu.key(-7);
        Emu.waitFor("back to the rooms", () -> page() == 1);
        Emu.key(fire);
        Emu.waitFor("the level page", () -> page() == 2);
        Emu.shot("target/cheat-levels.png");
        Emu.key(down);
        Emu.key(fire);
        Emu.waitFor("the script page", () -> page() == 5);
        Emu.key(fire);
        // Room and stage are both checked, so landing on any other level fails.
        Emu.waitFor("room 1 level 1 loaded", () -> GameScreen2.mode == 3 && state() == 5
                && GameScreen.room == 1 && GameScreen.stage == 1);
        Emu.shot("target/cheat-goto.png");
    }
}
