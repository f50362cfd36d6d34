// SKELETON: to be written
abstract class ActorSprite {
    public static boolean enabled = true;
    public int x, y;
    public byte kind;
    public CollisionReader reader;
    public boolean done;
    public boolean isDead() { return false; }
    public short[] getRect() { return null; }
    public void release() {}
    public abstract void render(Canvas canvas);
}
