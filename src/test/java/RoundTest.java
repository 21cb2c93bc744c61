import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * A round with the shipped levels: new game, mission 1 (/a0: dialogs, a wave walking its path,
 * crate and pickup), the level summary and record 2, the boss level (/a1), the mission summary,
 * the endless level (/a2) with the pause menu, a lost life, the continue countdown, the game-over
 * summary and its best score in record 2, Restart level, leaving through the pause menu's question,
 * the main menu's settings after it and a new game.
 */
public class RoundTest {
    static void fire() throws Exception {
        Emu.key(Emu.action(Canvas.FIRE));
    }

    static Graphics2 actor(int id) {
        for (Graphics2 a : BattleScreen.instance.primaryImage.subItems) {
            if (a.index == id) {
                return a;
            }
        }
        return null;
    }

    /** The keypad key (1-9) of the board cell holding x, y. */
    static int cellKey(int x, int y) {
        int col = Math.max(0, Math.min(2, (x - BattleScreen.boardX) / 60));
        int row = Math.max(0, Math.min(2, (y - BattleScreen.boardY) / 60));
        return Canvas.KEY_NUM1 + 3 * row + col;
    }

    /** Shoots at the actor's body until it is down, taking cover (key 0) now and then to reload. */
    static void kill(Graphics2 a) throws Exception {
        Emu.waitFor("an enemy in place", () -> a.state == 0 || a.state == 2);
        for (int i = 1; a.hitPoints > 0 && i < 80; i++) {
            Emu.key(i % 12 == 0 ? Canvas.KEY_NUM0 : cellKey(a.posX >> 16, (a.posY >> 16) - 10));
        }
        assertEquals(0, a.hitPoints);
    }

    static void waitLoaded() throws Exception {
        Emu.waitFor("a loaded level", () -> GameScreen2.state == 3 && GameScreen.screenState == 5);
    }

    static void waitSummary(int state) throws Exception {
        Emu.waitFor("summary " + state, () -> GameScreen.screenState == state && BattleScreen.slideOffset == 0);
    }

    /** Record 2: s8 unlocked level, s8 lives, 20 x s32 best scores. */
    static int record2Score(int i) {
        byte[] r = PlatformUtil.readRecord(2);
        int p = 2 + 4 * i;
        return (r[p] << 24) | (r[p + 1] & 255) << 16 | (r[p + 2] & 255) << 8 | (r[p + 3] & 255);
    }

    /** Main menu -> mission 1 played to the end of its wave (the dialog before op 7 is open). */
    static void playMission1() throws Exception {
        fire(); // Start
        Emu.waitFor("the loading screen", () -> GameScreen2.mode == 4 && GameScreen2.progressValue > 0);
        Emu.shot("target/round-loading.png");
        waitLoaded();
        // the play area is the 176x220 screen itself
        assertEquals(0, GameScreen.cameraX);
        assertEquals(0, GameScreen.cameraY);
        fire(); // the start script: op 12 sets the difficulty and opens the portrait dialog
        Emu.waitFor("the intro", () -> GameScreen.screenState == 10 && GameScreen.dialogId == 51);
        assertEquals(0, GameScreen.difficulty);
        // A text longer than the box scrolls; the box shows its first lines from its top down, so
        // its lower half (y 120-170 of the 5-179 box) holds text, not the box colour alone.
        GameCanvas.texts[73] = new String(new char[200]).replace("\0", "word ");
        fire();
        Emu.waitFor("the op-0 dialog", () -> GameScreen.dialogId == 73);
        int[] px = Emu.shot("target/round-dialog.png");
        int ink = 0;
        for (int i = 120 * 176; i < 170 * 176; i++) {
            ink += i % 176 > 10 && i % 176 < 166 && px[i] != px[150 * 176 + 8] ? 1 : 0;
        }
        assertTrue("text in the box's lower half", ink > 0);
        fire();
        Emu.waitFor("play", () -> GameScreen.screenState == 1 && GameScreen.dialogId == -1);
        // ops 16, 23, 24: the crate gets 5 hit points and drops pickup kind 5 (first aid)
        Graphics2 crate = actor(4), pickup = actor(5), a = actor(2), b = actor(3);
        assertEquals(5, crate.hitPoints);
        assertEquals(5, pickup.targetId);
        // op 17: the shooter walks the path from node 0 and stops at node 1 (60, 70)
        Emu.waitFor("the shooter at the end of its path", () -> a.state == 0 || a.state == 2);
        assertEquals(60, a.posX >> 16);
        assertEquals(70, a.posY >> 16);
        kill(a);
        assertEquals(1, GameScreen.statistics[1]);
        assertEquals(100, GameScreen.statistics[0]); // 100 per kill at combo 1
        Emu.waitFor("the death animation", () -> a.state == -1 && !a.animTarget.visible);
        for (int i = 0; i < 8 && crate.hitPoints > 0; i++) {
            Emu.key(Canvas.KEY_NUM7);
        }
        assertEquals(1, GameScreen.statistics[2]); // destroyed objects
        Emu.waitFor("the crate to drop its pickup", () -> crate.targetId == -1);
        for (int i = 0; i < 4 && pickup.state == 5; i++) {
            Emu.key(Canvas.KEY_NUM7);
        }
        Emu.waitFor("the pickup taken", () -> BattleScreen.messageLines != null);
        assertEquals(GameCanvas.texts[32], BattleScreen.messageLines[0]); // first aid
        kill(b);
        // op 20: all spawned enemies down ends the wave; op 0 opens the next dialog
        Emu.waitFor("the wave cleared", () -> GameScreen.dialogId == 75);
        assertEquals(1, GameScreen.statistics[7]);
    }

    @Test
    public void roundIsStartedPlayedWonLostAndLeft() throws Exception {
        Emu.startToMenu(false);
        GameScreen2 app = GameScreen2.instance;
        playMission1();
        Emu.shot("target/round-play.png");
        int[] s = GameScreen.statistics.clone();
        fire(); // op 7: the level summary
        waitSummary(9);
        Emu.shot("target/round-summary.png");
        int acc = Math.min(99, s[4] / (s[3] + 1)), health = Math.max(0, 100 - s[6]);
        assertEquals(s[0] + (acc + health) * s[0] / 200 + 10000, GameScreen.statistics[0]);
        String text = String.join("|", BattleScreen.instance.textLines);
        assertTrue(text, text.contains(GameCanvas.texts[43] + ": 2|"));
        assertTrue(text, text.contains(GameCanvas.texts[0] + ": " + GameScreen.statistics[0]));
        assertTrue(text, text.contains("|" + GameCanvas.texts[143])); // achievement 0: 10,000 points
        assertEquals(GameScreen.statistics[0], GameScreen.bestScores[1]);
        assertEquals(GameScreen.bestScores[1], record2Score(1));

        fire(); // the next level: room 0 stage 1, the boss
        waitLoaded();
        assertEquals(1, GameScreen.stage);
        fire();
        Emu.waitFor("the boss dialog", () -> GameScreen.dialogId == 76);
        fire();
        Graphics2 boss = actor(2);
        Emu.waitFor("the boss in place", () -> boss.state == 0 || boss.state == 2);
        assertEquals(40, boss.maxHitPoints);
        // a grenade shot down in the air blasts its cell: 30 damage to the boss beside it
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("effects");
        f.setAccessible(true);
        int[][] effects = (int[][]) f.get(null);
        int[] grenade = new int[1];
        Emu.waitFor("a grenade", () -> {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i][0] == 9 && effects[i][8] > 30) {
                    grenade[0] = i;
                    return true;
                }
            }
            return false;
        });
        Emu.shot("target/round-boss.png");
        Emu.key(cellKey(effects[grenade[0]][1], effects[grenade[0]][2]));
        Emu.waitFor("the blast", () -> boss.hitPoints < 40);
        assertTrue("boss hit points " + boss.hitPoints, boss.hitPoints > 0 && boss.hitPoints <= 10);
        kill(boss);
        Emu.waitFor("the boss dialog", () -> GameScreen.dialogId == 77);
        fire();
        waitSummary(9);
        fire(); // result 1 is the next mission: its summary, and record 2 keeps it as unlocked
        waitSummary(11);
        Emu.shot("target/round-mission.png");
        assertEquals(GameCanvas.texts[10] + " " + GameCanvas.texts[8], BattleScreen.instance.textLines[0]);
        assertEquals(1, PlatformUtil.readRecord(2)[0]);

        fire(); // room 2: endless waves at difficulty 3
        waitLoaded();
        fire();
        Emu.waitFor("the intro", () -> GameScreen.difficulty == 3 && GameScreen.dialogId == 52);
        fire();
        Emu.waitFor("play", () -> GameScreen.screenState == 1);
        Emu.key(-6); // pause: the pause menu, Resume
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        Emu.shot("target/round-pause.png");
        fire();
        Emu.waitFor("play again", () -> GameScreen2.mode == 3 && !GameScreen.suspended);
        PlatformMIDlet.screen.hideNotify(); // so does a hide
        PlatformMIDlet.screen.showNotify();
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        fire();
        Emu.waitFor("play again", () -> GameScreen2.mode == 3 && !GameScreen.suspended);
        Emu.waitFor("a wave", () -> actor(2).state >= 0 || actor(3).state >= 0);
        kill(actor(2).state >= 0 ? actor(2) : actor(3));
        // out of cover the shots hit: a lost life gives the countdown, its end the final summary
        Emu.key(Canvas.KEY_NUM9);
        for (int i = 0; i < 60 && GameScreen.screenState != 4; i++) {
            Thread.sleep(1000);
            if (GameScreen.dialogId == 78) {
                fire(); // "another wave"
            }
        }
        assertEquals(2, GameCanvas.retries);
        Emu.shot("target/round-life-lost.png");
        Emu.waitFor("game over", () -> GameScreen.screenState == 3);
        Emu.shot("target/round-game-over.png");
        String[] lines = BattleScreen.instance.textLines;
        assertEquals(GameCanvas.texts[1], lines[lines.length - 1]);
        assertTrue(GameScreen.bestScores[4] >= 100);
        assertEquals(GameScreen.statistics[0], GameScreen.bestScores[4]);
        assertEquals(GameScreen.bestScores[4], record2Score(4));

        Emu.key(-6); // try again: the endless level again
        waitLoaded();
        assertEquals(2, GameScreen.room);
        fire();
        Emu.waitFor("the intro", () -> GameScreen.dialogId == 52);
        fire();
        Emu.waitFor("play", () -> GameScreen.screenState == 1);
        MenuTest.app = app;
        Emu.key(-6);
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        MenuTest.pick(1); // Restart level: the level reloads and goes on, not back to the pause menu
        waitLoaded();
        Thread.sleep(500);
        assertNull(app.current);
        fire();
        Emu.waitFor("the intro", () -> GameScreen.dialogId == 52);
        fire();
        Emu.waitFor("play", () -> GameScreen.screenState == 1);
        Emu.key(-8); // the clear key pauses too; the last item leaves after a question
        Emu.waitFor("the pause menu", () -> app.current == app.pauseMenu);
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.action(Canvas.DOWN));
        }
        fire();
        Emu.waitFor("the question", () -> app.current != app.pauseMenu);
        Emu.shot("target/round-leave.png");
        Emu.key(-6);
        Emu.waitFor("the main menu", () -> app.current == app.root);
        Emu.shot("target/round-menu.png");
        MenuTest.pick(2); // no round runs now: the main menu's own Settings, and back to it
        assertEquals(4, app.current.entries.size());
        MenuTest.back(app.root);
        MenuTest.pick(1); // the Info page shows that best score
        Emu.shot("target/round-info.png");
        assertTrue(MenuTest.text(), MenuTest.text().contains(GameCanvas.texts[0] + ": " + record2Score(4) + "|"));
        MenuTest.back(app.root);
        MenuTest.pick(0); // a new game after leaving plays, not the pause menu
        waitLoaded();
        Thread.sleep(500);
        assertNull(app.current);
        fire();
        Emu.waitFor("the intro", () -> GameScreen.dialogId == 51);
    }
}
