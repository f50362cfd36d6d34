import java.util.Hashtable;
import java.util.Vector;

final class GameUtil {
    /** [4] holds the last battle's total. */
    public static int[] stageScores = new int[5];
    /** The action stage's sprites. */
    public static Vector sprites = new Vector();
    /** The action stage's hit effects. */
    public static Vector effects = new Vector();

    public static void releaseAll(Image[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
    }

    /** Inside the camera's view widened by 32 pixels. */
    public static boolean inRange(int x, int y) {
        Camera camera = GameState.camera();
        return x >= camera.x - 32 && x < camera.x + GameConstants.screenWidth + 32
            && y >= camera.y - 32 && y < camera.y + GameConstants.screenHeight + 32;
    }

    /** Animation sets read so far, by id; readers copy the slots, so one set serves them all. */
    private static Hashtable animations = new Hashtable();

    /** The animation set /sprite/id.ani, read once. */
    public static AnimationData loadAnimation(int id) {
        AnimationData data = (AnimationData) animations.get(new Integer(id));
        if (data == null) {
            data = new AnimationData();
            data.load("/sprite/" + id + ".ani", null, null);
            animations.put(new Integer(id), data);
        }
        return data;
    }
}
