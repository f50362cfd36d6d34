/**
 * Anything drawn on the action stage at a world position through its own animation reader.
 */
abstract class ActorSprite {
    /** Palettes on. */
    public static boolean palettesEnabled = true;
    public int x, y;
    public byte kind;
    public CollisionReader reader;
    public boolean done;

    public boolean isDead() {
        return done;
    }

    /** First box of layer 0, relative to the anchor point; null when there is none. */
    public short[] getRect() {
        if (reader != null && reader.size() > 0) {
            short[][] boxes = reader.read(0, 0, 0);
            if (boxes != null && boxes.length > 0) {
                return boxes[0];
            }
        }
        return null;
    }

    public void release() {
        if (reader != null) {
            reader.release();
            reader = null;
        }
    }

    public abstract void render(Canvas canvas);
}
