// SKELETON: to be written
final class ScriptPlayer {
    public ScriptPlayer(ResourceFile file) { throw new UnsupportedOperationException(); }
    public final void loadDirectory(String dir) {}
    public final void load(String[] paths) {}
    public final void seek(int frame) {}
    public final int getTime() { return 0; }
    public final void advance() {}
    public final boolean isFinished() { return false; }
    public final void draw(Canvas canvas) {}
    public final void release() {}
}
