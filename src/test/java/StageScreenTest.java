/*
 * Runs the ending StageScreen to the end of its timeline with GameState disabled, reading its
 * private timeline and enemy spawner by reflection. It then tests EnemySpawner on its own, with
 * the phase set by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageScreenTest {
    @Test
    public void endingRunsItsTimelineAndWaitsOnTheLastFrameForAKey() throws Exception {
        Host.up();
        GameState.setEnabled(false);
        StageScreen s = new StageScreen();
        ScriptPlayer tl = (ScriptPlayer) OpeningScreenTest.get(s, "timeline");
        EnemySpawner e = (EnemySpawner) OpeningScreenTest.get(s, "enemies");
        Canvas c = Host.screen();
        while (tl.getTime() < 866) {
            int t = tl.getTime();
            // Key 64 is pressed every hundred ticks from 50, and update still returns false, so
            // that key does not end the screen early.
            if (t % 100 == 50) {
                InputState.keyPressed(64);
            }
            // Copies are taken before the update so the check below compares against the old
            // positions.
            int[] y = (int[]) e.yPositions.clone();
            boolean[] falling = (boolean[]) e.active.clone();
            assertFalse(s.update());
            for (int i = 0; i < 10; i++) {
                // every falling sprite moves 4 pixels an update, at 830 too
                assertTrue("time " + t, !falling[i] || !e.active[i] || e.yPositions[i] == y[i] + 4);
            }
            InputState.clearPressed();
            s.render(c);
            assertEquals(t + 1, tl.getTime());
            assertEquals(t < 301 ? 0 : t < 830 ? 1 : 2, e.phase);
            // Scroll is 0 up to time 439, then grows 2 per tick and freezes at 749: at t = 500 it
            // is 2 * 61 = 122, and from 749 on it stays 620.
            assertEquals(t < 440 ? 0 : 2 * (Math.min(t, 749) - 439), OpeningScreenTest.get(s, "scrollOffset"));
        }
        // At 866 the timeline no longer advances, and update returns false without a key; key 2
        // then makes it return true.
        assertFalse(s.update());
        assertFalse(s.update());
        assertEquals(866, tl.getTime());
        InputState.keyPressed(2);
        assertTrue(s.update());
        InputState.clearPressed();
        s.dispose();
        GameState.setEnabled(true);
    }

    @Test
    public void spawnerDropsOneLargeSpritePer25TicksAndFreesSlotsPastTheBottom() {
        EnemySpawner e = new EnemySpawner();
        for (int tick = 1; tick <= 400; tick++) {
            if (tick == 150) {
                e.phase = 1;
            } else if (tick == 300) {
                e.phase = 2;
            }
            e.update();
            // a large sprite spawned at tick s falls 4 pixels a tick and leaves after tick s + 79
            int large = 0, expected = 0, small = 0;
            // Large sprites spawn at ticks 25, 50, 75, 100 and 125, and each counts for 80 ticks:
            // at tick 130 those from 75, 100 and 125 remain, so 3.
            for (int s = 25; s < 150 && s <= tick; s += 25) {
                expected += tick < s + 80 ? 1 : 0;
            }
            for (int i = 0; i < 10; i++) {
                // Slots 0 to 4 hold large sprites, 5 to 9 small ones.
                large += e.active[i] && i < 5 ? 1 : 0;
                small += e.active[i] && i >= 5 ? 1 : 0;
            }
            assertEquals("tick " + tick, expected, large);
            assertTrue(tick < 125 || tick >= 205 || e.active[0]);
            // small ones keep spawning until phase 2, then the last ones fall out
            assertTrue("tick " + tick, tick < 16 || tick > 300 || small > 0);
            assertTrue(tick < 380 || small == 0);
        }
    }
}
