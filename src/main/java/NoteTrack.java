// SKELETON: to be written
final class NoteTrack {
    public static NoteTrack load(String path, String musicPath, BattleScene scene) { return null; }
    public final int getBeatLength() { return 500; }
    public final void start() {}
    public final void update() {}
    public final void draw(Canvas canvas) {}
}
