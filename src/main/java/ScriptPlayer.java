/**
 * Plays a .kti script: frame count, element count, then per element its picture, first and last
 * frame, start and end position (moved linearly over its frames) and anchor.
 */
final class ScriptPlayer {
    private int frames;
    private int time = 0;
    /** Per element: picture, first frame, last frame, x0, y0, x1, y1, anchor. */
    private int[][] elements;
    private Image[] pictures;

    public ScriptPlayer(ResourceFile file) {
        frames = file.readInt();
        elements = new int[file.readInt()][8];
        int count = 0;
        for (int i = 0; i < elements.length; i++) {
            for (int j = 0; j < 8; j++) {
                elements[i][j] = file.readInt();
            }
            if (elements[i][0] >= count) {
                count = elements[i][0] + 1;
            }
        }
        pictures = new Image[count];
    }

    /** Loads dir/n.png for every picture n the script uses. */
    public final void loadDirectory(String dir) {
        load(dir, null);
    }

    /** Loads picture n from paths[n] for every picture n the script uses. */
    public final void load(String[] paths) {
        load(null, paths);
    }

    private void load(String dir, String[] paths) {
        for (int i = 0; i < elements.length; i++) {
            int n = elements[i][0];
            if (pictures[n] == null) {
                pictures[n] = ImageUtil.loadImage(paths != null ? paths[n] : dir + "/" + n + ".png");
            }
        }
    }

    public final void seek(int frame) {
        time = frame;
    }

    public final int getTime() {
        return time;
    }

    /** Next frame; stays on the last one. */
    public final void advance() {
        if (time < frames - 1) {
            time++;
        }
    }

    public final boolean isFinished() {
        return time >= frames - 1;
    }

    /** Draws the elements active at the current frame, in script order. */
    public final void draw(Canvas canvas) {
        for (int i = 0; i < elements.length; i++) {
            int[] e = elements[i];
            if (time >= e[1] && time <= e[2]) {
                int span = e[2] - e[1], t = time - e[1];
                int x = span == 0 ? e[3] : e[3] + (e[5] - e[3]) * t / span;
                int y = span == 0 ? e[4] : e[4] + (e[6] - e[4]) * t / span;
                canvas.drawImage(pictures[e[0]], x, y, e[7]);
            }
        }
    }

    public final void release() {
        GameUtil.releaseAll(pictures);
    }
}
