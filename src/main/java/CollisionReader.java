// SKELETON: to be written
final class CollisionReader {
    public CollisionReader(AnimationData data) {}
    public final void setSheet(int sheet) {}
    public final void setAction(int action) {}
    public final void setFrame(int frame) {}
    public final void setLooping(boolean looping) {}
    public final void update() {}
    public final boolean isFinished() { return false; }
    public final void setFlip(int transform) {}
    public final void setImage(int slot, Image image) {}
    public final void draw(Canvas canvas, int x, int y) {}
    public final int size() { return 0; }
    public final short[][] read(int layer, int x, int y) { return null; }
    public final void release() {}
}
