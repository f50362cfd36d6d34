import java.util.Vector;

/**
 * Screen transitions, music cues and the collision and drawing helpers the scenes share.
 */
final class CollisionUtil {
    /** Length of a transition in updates. */
    private static final int LENGTH = 8;
    /** Updates left in the running transition; 0 when none runs. */
    public static int remaining = 0;
    private static int style = 0;

    public static void start(int s) {
        style = s;
        remaining = LENGTH;
    }

    public static void setStyle(int s) {
        style = s;
    }

    public static void update() {
        if (remaining > 0) {
            --remaining;
        }
    }

    /** Style 2 covers the screen as the transition runs; other styles uncover it. */
    public static void draw(Canvas canvas) {
        if (remaining == 0) {
            return;
        }
        int covered = style == 2 ? LENGTH - remaining : remaining;
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight * covered / LENGTH);
    }

    public static void drawImage(Canvas canvas, Image image, int x, int y) {
        canvas.drawImage(image, x, y, 20);
    }

    /** Starts music id unless a track is playing. */
    public static void cueMusic(int id, boolean loop) {
        if (!GameState.isPlaying()) {
            GameState.play("/sound/" + id + ".mid", loop);
        }
    }

    /** Stops what plays and starts music id. */
    public static void playMusic(int id, boolean loop) {
        GameState.play("/sound/" + id + ".mid", loop);
    }

    public static boolean hasAny(Vector v) {
        return v != null && !v.isEmpty();
    }

    /** Boxes {x, y, w, h} intersect. */
    public static boolean overlaps(short[] a, short[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }
}
