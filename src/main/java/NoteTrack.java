/**
 * One track of a battle: notes read from a text file (beat length in ms, note count, then per
 * note its position in milli-beats, lane 0..2 and hold flag), timed in milli-beats from start(),
 * judged against the lane keys and drawn through the scene.
 */
final class NoteTrack {
    private BattleScene scene;
    private String musicPath;
    private int beatLength;
    private int[] positions;
    private byte[] lanes;
    private boolean[] holds;
    private boolean[] hit;
    /** The time of each note's hit. */
    private int[] hitTimes;
    /** Notes neither hit nor missed yet. */
    private boolean[] pending;
    private int pendingCount;
    /** Milli-beats since start(). */
    private int time;

    public static NoteTrack load(String path, String musicPath, BattleScene scene) {
        ResourceFile file = new ResourceFile(path);
        NoteTrack track = new NoteTrack();
        track.scene = scene;
        track.musicPath = musicPath;
        track.beatLength = file.readInt();
        int count = file.readInt();
        track.positions = new int[count];
        track.lanes = new byte[count];
        track.holds = new boolean[count];
        track.hit = new boolean[count];
        track.hitTimes = new int[count];
        track.pending = new boolean[count];
        for (int i = 0; i < count; i++) {
            track.positions[i] = file.readInt();
            track.lanes[i] = (byte) file.readInt();
            track.holds[i] = file.readInt() == 1;
        }
        file.dispose();
        return track;
    }

    public final int getBeatLength() {
        return beatLength;
    }

    /** Time back to 0, every note pending, the music on. */
    public final void start() {
        time = 0;
        for (int i = 0; i < positions.length; i++) {
            hit[i] = false;
            pending[i] = true;
        }
        pendingCount = positions.length;
        GameState.play(musicPath, true);
    }

    /**
     * One update of 64 ms. A press hits the first pending note of its lane within the hit window;
     * a note more than the window past is missed. Once every note is judged and the last one is
     * passed, the scene hears that the track is finished.
     */
    public final void update() {
        time += 64000 / beatLength;
        int window = scene.getHitWindow();
        int lane = scene.getPressedLane();
        for (int i = 0; i < positions.length; i++) {
            if (pending[i]) {
                int offset = positions[i] - time;
                if (lane == lanes[i] && MathUtil.abs(offset) <= window) {
                    pending[i] = false;
                    --pendingCount;
                    hit[i] = true;
                    hitTimes[i] = time;
                    lane = -1;
                    scene.onHit(offset, lanes[i]);
                } else if (offset < -window) {
                    pending[i] = false;
                    --pendingCount;
                    scene.onMiss();
                }
            }
        }
        if (pendingCount == 0 && time > positions[positions.length - 1]) {
            scene.onTrackFinished();
        }
    }

    public final void draw(Canvas canvas) {
        for (int i = 0; i < positions.length; i++) {
            scene.drawNote(canvas, positions[i] - time, lanes[i], hit[i], hitTimes[i] - time, holds[i]);
        }
    }
}
