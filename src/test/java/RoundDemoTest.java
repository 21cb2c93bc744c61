/*
 * Writes a jad that switches on demo mode, then starts the game with sound off. It plays mission 1
 * and the boss level through RoundTest's helpers, and checks that the step to room 2 ends the
 * round with the demo message, exit request 3 and flag 6 stored.
 */
import static org.junit.Assert.*;

import java.io.FileWriter;
import org.junit.Test;

/** Demo mode (a test-only jad with DemoMode: ON): the round stops where mission 1 ends (room 2). */
public class RoundDemoTest {
    @Test
    public void demoStopsAtRoomTwoWithTheDemoMessage() throws Exception {
        // FileWriter replaces any earlier target/demo.jad, so DemoMode is the only attribute this
        // start gets.
        FileWriter w = new FileWriter("target/demo.jad");
        w.write("DemoMode: ON\n");
        w.close();
        Emu.propertiesJad = "target/demo.jad";
        Emu.startToMenu(false);
        GameScreen2 app = GameScreen2.instance;
        assertTrue(GameScreen2.demoOn);
        RoundTest.playMission1();
        RoundTest.fire();
        RoundTest.waitSummary(9);
        RoundTest.fire();
        RoundTest.waitLoaded();
        RoundTest.fire();
        Emu.waitFor("the boss dialog", () -> GameScreen.dialogId == 76);
        RoundTest.fire();
        RoundTest.kill(RoundTest.actor(2));
        Emu.waitFor("the boss dialog", () -> GameScreen.dialogId == 77);
        RoundTest.fire(); // op 7 to room 2 stage 0: the demo ends with its message
        Emu.waitFor("the demo message", () -> GameScreen2.state == 2 && app.current != null && app.current != app.root);
        assertEquals(3, GameScreen.exitRequested);
        assertEquals(1, GameScreen2.getFlag(6));
        // Record 0 holds flags 0 to 6 and then the language, so byte 6 is flag 6 as saved.
        assertEquals(1, PlatformUtil.readRecord(0)[6]);
        Emu.shot("target/round-demo-end.png");
    }
}
