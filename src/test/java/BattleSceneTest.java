import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Battles driven as the display drives them: a key press, an update, a paint. */
public class BattleSceneTest {
    /** Keys 4, 5, 6: lanes 0, 1, 2. */
    private static final int[] KEYS = {1024, 2048, 4096};
    private Canvas screen;
    /** Per note of the battle (36 a track): pressed early by that many updates, or -1 for none. */
    private int[] plan = new int[108];

    private static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = (o == null ? BattleScene.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int num(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private BattleScene open(int difficulty, boolean intro, boolean music) {
        Host.up();
        screen = Host.screen();
        GameMain.musicEnabled = music;
        BattleScene s = new BattleScene(difficulty, intro);
        while (!s.loadNext()) {}
        s.init();
        return s;
    }

    private void step(BattleScene s, int keys) {
        InputState.keyPressed(keys);
        s.update();
        InputState.clearPressed();
        s.paint(screen);
    }

    /** Steps with keys pressed on every update until the scene is in state. */
    private void run(BattleScene s, int state, int keys) throws Exception {
        for (int i = 0; num(s, "state") != state; i++) {
            assertTrue("stuck in state " + num(s, "state"), i < 3000);
            step(s, keys);
        }
    }

    /** The key that presses the first planned pending note this update, or 0. */
    private int key(BattleScene s) throws Exception {
        int track = num(null, "stageIndex");
        NoteTrack t = ((NoteTrack[]) get(s, "layers"))[track];
        int delta = 64000 / t.getBeatLength(), time = num(t, "time") + delta;
        int[] positions = (int[]) get(t, "positions");
        boolean[] pending = (boolean[]) get(t, "pending");
        for (int i = 0; i < positions.length; i++) {
            int early = plan[track * 36 + i];
            if (pending[i] && early >= 0) {
                return positions[i] - time < (early + 1) * delta ? KEYS[((byte[]) get(t, "lanes"))[i]] : 0;
            }
        }
        return 0;
    }

    /** The settings a battle changes go back to the program's start for the other tests. */
    @After
    public void restore() {
        GameMain.musicEnabled = false;
        GameMain.challengeMode = false;
        GameState.stop();
        GameState.setEnabled(true);
    }

    @Test
    public void challengeBattlePlaysItsThreeTracksToTheResultsAndSavesTheHighScore() throws Exception {
        GameMain.challengeMode = true;
        GameMain.highScores[1] = new int[] {30000, 18220, 18220, 100, 50};
        GameMain.highScoreStages = new int[] {1, 1, 1, 1, 1};
        BattleScene s = open(0, false, false);
        // The opening's dialogue waits for key 5, then the music question takes key 5 as yes.
        run(s, 5, 2048);
        assertTrue(GameMain.musicEnabled);
        assertTrue(GameState.isPlaying());
        assertEquals(100, GameState.getVolume());
        // Note n is pressed n % 4 updates early (perfect, good, ok, ok); notes 40 and 107 are missed.
        for (int n = 0; n < 108; n++) {
            plan[n] = n == 40 || n == 107 ? -1 : n % 4;
        }
        int track = 0;
        assertEquals(512, s.getHitWindow());
        while (num(s, "state") == 5) {
            if (num(null, "stageIndex") != track) {
                // The next track starts at once, with its own beat length (400, then 600).
                track = num(null, "stageIndex");
                assertEquals(4 * (64000 / (track == 1 ? 400 : 600)), s.getHitWindow());
            }
            step(s, key(s));
        }
        assertEquals(2, track);
        assertEquals(6000, num(s, "pixelsPerTick"));
        run(s, 10, 0);
        // Best combo 66 (notes 41..106), then 26 perfect, 27 good and 53 ok.
        assertArrayEquals(new int[] {66 * 200, 26 * 80, 27 * 50, 53 * 30, 0}, BattleScene.scoreParts);
        assertEquals(18220, GameUtil.stageScores[4]);
        // An equal score goes above the entries it equals; the last entry drops off.
        int[] table = {30000, 18220, 18220, 18220, 100}, stages = {1, 0, 1, 1, 1};
        assertArrayEquals(table, GameMain.highScores[1]);
        assertArrayEquals(stages, GameMain.highScoreStages);
        RecordStore store = RecordStore.openRecordStore("scores", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        for (int i = 0; i < 10; i++) {
            assertEquals(i < 5 ? table[i] : stages[i - 5], in.readInt());
        }
        step(s, 2113);
        assertEquals(8, num(s, "state"));
    }

    @Test
    public void judgesByDistanceMissesDrainTheGaugeAndEachRetryStartsLower() throws Exception {
        GameMain.challengeMode = true;
        int[] before = (int[]) GameMain.highScores[1].clone();
        BattleScene s = open(1, false, false);
        // The music question answered no: the battle plays at volume 0 and the setting stays off.
        run(s, 12, 2048);
        step(s, 32);
        step(s, 2113);
        assertEquals(5, num(s, "state"));
        assertFalse(GameMain.musicEnabled);
        assertTrue(GameState.isPlaying());
        assertEquals(0, GameState.getVolume());
        java.util.Arrays.fill(plan, -1);
        plan[0] = 0;
        plan[1] = 1;
        plan[2] = 2;
        // Perfect +2, good +1, ok +0 on the gauge of 30, each adding to the combo; a miss costs 10.
        int[] gauges = {32, 33, 33, 23};
        int[] judged = (int[]) get(null, "judgeCounts");
        for (int n = 0; n < 4; n++) {
            int sum = judged[0] + judged[1] + judged[2] + judged[3];
            for (int i = 0; judged[0] + judged[1] + judged[2] + judged[3] == sum; i++) {
                assertTrue(i < 200);
                step(s, key(s));
            }
            assertEquals(gauges[n], num(s, "gaugeTarget"));
            assertEquals(n < 3 ? n + 1 : 0, num(s, "comboCount"));
        }
        assertArrayEquals(new int[] {1, 1, 1, 1}, judged);
        // The right soft key offers a retry; retries start the gauge at 10, 3, 1 and 1.
        int[] starts = {10, 3, 1, 1};
        for (int i = 0; i < 4; i++) {
            step(s, 2);
            assertEquals(11, num(s, "state"));
            step(s, 2113);
            assertEquals(starts[i], num(s, "gaugeTarget"));
            assertEquals(0, judged[0] + judged[1] + judged[2] + judged[3]);
            run(s, 5, 2048);
        }
        // One miss empties the gauge and play stops: note 1, pressed in the next update, is not
        // judged, notes still to come keep moving in, and the results show nothing scored.
        plan[0] = -1;
        while (num(s, "state") == 5) {
            step(s, key(s));
        }
        assertEquals(6, num(s, "state"));
        CollisionReader notes = (CollisionReader) get(s, "noteLayer");
        step(s, 0);
        notes.setAction(5);
        s.drawNote(screen, num(s, "pixelsPerTick") + num(s, "stateTimer") - 1, (byte) 0, false, 0, false);
        assertEquals(0, num(notes, "action"));
        run(s, 10, 0);
        assertArrayEquals(new int[5], BattleScene.scoreParts);
        assertArrayEquals(before, GameMain.highScores[1]);
    }

    @Test
    public void aPressAtTheEdgeOfTheHitWindowIsJudged() throws Exception {
        GameMain.challengeMode = true;
        BattleScene s = open(0, false, false);
        run(s, 5, 2048);
        // Each note pressed from 4 updates early: note 30, at 32000, is met at exactly 512.
        java.util.Arrays.fill(plan, 4);
        while (num(null, "stageIndex") == 0) {
            step(s, key(s));
        }
        int[] judged = (int[]) get(null, "judgeCounts");
        assertEquals(36, num(s, "hitCount"));
        assertEquals(36, judged[0] + judged[1] + judged[2]);
    }

    @Test
    public void storyIntroWaitsForKeys4Then6Then5() throws Exception {
        GameMain.challengeMode = false;
        int stats = GameMain.stats[8];
        BattleScene s = open(0, true, true);
        run(s, 4, 2048);
        int[] lanes = {0, 2, 1};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 40; j++) {
                step(s, KEYS[lanes[(i + 1 + j % 2) % 3]]);
            }
            assertEquals(i, num(s, "currentLane"));
            step(s, KEYS[lanes[i]]);
            assertEquals(i + 1, num(s, "currentLane"));
        }
        run(s, 5, 0);
        // The intro's notes are judged ok, ok, perfect but start no combo.
        assertArrayEquals(new int[] {1, 0, 2, 0}, (int[]) get(null, "judgeCounts"));
        assertEquals(0, num(s, "comboCount"));
        // Unplayed, the battle ends at an empty gauge; a story battle adds its score to the stats.
        run(s, 10, 0);
        assertEquals(stats + 80 + 2 * 30, GameMain.stats[8]);
    }

    @Test
    public void readerLoopsOrFinishesAndFlipsBoxesAboutTheAnchor() {
        AnimationData data = new AnimationData();
        data.load("/t.ani", null, new int[] {0});
        CollisionReader r = new CollisionReader(data);
        assertArrayEquals(new short[] {101, 52, 3, 4}, r.read(0, 100, 50)[0]);
        r.update();
        r.update();
        // Past the last frame it stays there, finished; the same action again does not restart.
        r.setAction(0);
        assertTrue(r.isFinished());
        assertArrayEquals(new short[] {105, 56, 7, 8}, r.read(0, 100, 50)[0]);
        r.setFrame(0);
        assertFalse(r.isFinished());
        r.setLooping(true);
        r.update();
        r.update();
        assertFalse(r.isFinished());
        // Mirror (2), rotate 90 (5) and mirror-rotate 90 (7) about the anchor 100, 50.
        short[][] flipped = {{96, 52, 3, 4}, {94, 51, 4, 3}, {94, 46, 4, 3}};
        int[] flips = {2, 5, 7};
        for (int i = 0; i < 3; i++) {
            r.setFlip(flips[i]);
            assertArrayEquals(flipped[i], r.read(0, 100, 50)[0]);
        }
    }
}
