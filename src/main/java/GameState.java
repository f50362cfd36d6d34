import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shared run state: the one music track, whether the display is hidden, and the stage camera.
 */
final class GameState {
    static Player player;
    private static boolean enabled = true;
    private static int volume = 100;
    private static boolean paused = false;
    private static Camera camera = new Camera();

    public static Camera camera() {
        return camera;
    }

    /** Switched off, the track stops and nothing plays. Either way the volume is full again. */
    public static void setEnabled(boolean b) {
        enabled = b;
        volume = 100;
        if (!b) {
            stop();
        }
    }

    public static void setVolume(int v) {
        volume = v;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(v);
            }
        }
    }

    public static int getVolume() {
        return volume;
    }

    /** Stops what plays and starts the MIDI track at path, when music is on. */
    public static void play(String path, boolean loop) {
        stop();
        if (!enabled) {
            return;
        }
        byte[] data = ResourceLoader.load(path);
        if (data == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {}
            player.close();
            player = null;
        }
    }

    /** True while a track is started. */
    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean b) {
        paused = b;
    }
}
