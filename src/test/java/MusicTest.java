/*
 * Checks the single-track music control: a cue keeps the running track, play replaces it, and
 * switching music off stops it. It also checks that the ending screen starts its music at a set
 * update and resumes it only once shown again.
 */
import static org.junit.Assert.*;
import javax.microedition.media.Player;
import org.junit.Test;

/** One track at a time: cues, the switch-off, and the ending's music. */
public class MusicTest {
    @Test
    public void cueKeepsThePlayingTrackPlayReplacesItAndSwitchedOffNothingPlays() {
        Host.up();
        GameState.setEnabled(true);
        CollisionUtil.playMusic(6, false);
        Player six = GameState.player;
        assertTrue(GameState.isPlaying());
        CollisionUtil.cueMusic(7, false);
        assertSame(six, GameState.player);
        CollisionUtil.playMusic(7, false);
        assertNotSame(six, GameState.player);
        assertTrue(GameState.isPlaying());
        GameState.setEnabled(false);
        assertFalse(GameState.isPlaying());
        // While music is switched off, neither a cue nor a play starts anything.
        CollisionUtil.cueMusic(0, true);
        CollisionUtil.playMusic(0, true);
        assertFalse(GameState.isPlaying());
    }

    @Test
    public void theEndingStartsTrackSixAtItsTimeAndTrackSevenOnlyWhileShown() {
        Host.up();
        GameState.setEnabled(true);
        GameState.stop();
        StageScreen ending = new StageScreen();
        // After 301 updates the ending is still silent, and the 302nd update starts its first
        // track.
        for (int i = 0; i < 301; i++) {
            ending.update();
        }
        assertFalse(GameState.isPlaying());
        ending.update();
        Player six = GameState.player;
        assertTrue(GameState.isPlaying());
        ending.update();
        assertSame(six, GameState.player);
        GameState.stop();
        ResourceLoader display = new ResourceLoader();
        // Hiding pauses the game, so the ending's update does not restart the music until
        // showNotify unpauses it.
        display.hideNotify();
        ending.update();
        assertTrue(GameState.isPaused());
        assertFalse(GameState.isPlaying());
        display.showNotify();
        ending.update();
        assertTrue(GameState.isPlaying());
        // Music is left switched off after this test.
        GameState.setEnabled(false);
    }
}
