/**
 * Plays one animation of an AnimationData: the current sheet, action and frame, drawn and read
 * around an anchor point under a MIDP transform.
 */
final class CollisionReader {
    /** Per MIDP transform 0..7, the matrix {xx, xy, yx, yy} that moves a point about the anchor. */
    private static final byte[] TURNS = {1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1,
        0, 1, 1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -1, -1, 0};
    private AnimationData data;
    /** This reader's own copy of the slots, so setImage leaves the data alone. */
    private Image[] images;
    private int sheet;
    private int action;
    private int frame;
    private int flip;
    private boolean looping;
    private boolean finished;
    /** The last rectangle turn computed: x, y, w, h. */
    private int[] rect = new int[4];

    public CollisionReader(AnimationData data) {
        this.data = data;
        images = new Image[data.images.length];
        System.arraycopy(data.images, 0, images, 0, images.length);
    }

    /** A new sheet starts at frame 0; the action index stays. */
    public final void setSheet(int sheet) {
        if (sheet != this.sheet) {
            this.sheet = sheet;
            frame = 0;
            finished = false;
        }
    }

    /** Only a change of action restarts at frame 0; the same action again keeps playing. */
    public final void setAction(int action) {
        if (action != this.action) {
            this.action = action;
            frame = 0;
            finished = false;
        }
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        finished = false;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Next frame; past the last one it loops, or stays there and is finished. */
    public final void update() {
        if (frame < data.parts[sheet][action].length - 1) {
            frame++;
        } else if (looping) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFlip(int transform) {
        flip = transform;
    }

    public final void setImage(int slot, Image image) {
        images[slot] = image;
    }

    /** Draws the current frame with its anchor point at x, y. */
    public final void draw(Canvas canvas, int x, int y) {
        short[] p = data.parts[sheet][action][frame];
        for (int i = 0; i < p.length; i += 7) {
            turn(p[i + 5], p[i + 6], p[i + 3], p[i + 4]);
            canvas.drawRegion(images[p[i]], p[i + 1], p[i + 2], p[i + 3], p[i + 4], flip, x + rect[0], y + rect[1], 20);
        }
    }

    /** Box layers in the current frame. */
    public final int size() {
        return data.boxes[sheet][action][frame].length;
    }

    /** The boxes of a layer as {x, y, w, h}, flipped and moved to x, y. */
    public final short[][] read(int layer, int x, int y) {
        short[] b = data.boxes[sheet][action][frame][layer];
        short[][] out = new short[b.length / 4][];
        for (int i = 0; i < out.length; i++) {
            turn(b[i * 4], b[i * 4 + 1], b[i * 4 + 2], b[i * 4 + 3]);
            out[i] = new short[] {(short) (x + rect[0]), (short) (y + rect[1]), (short) rect[2], (short) rect[3]};
        }
        return out;
    }

    public final void release() {
        data = null;
        images = null;
    }

    /** Moves the rectangle x, y, w, h (from the anchor) by the flip into rect. */
    private void turn(int x, int y, int w, int h) {
        int m = flip * 4;
        int x0 = TURNS[m] * x + TURNS[m + 1] * y;
        int y0 = TURNS[m + 2] * x + TURNS[m + 3] * y;
        int x1 = TURNS[m] * (x + w) + TURNS[m + 1] * (y + h);
        int y1 = TURNS[m + 2] * (x + w) + TURNS[m + 3] * (y + h);
        rect[0] = Math.min(x0, x1);
        rect[1] = Math.min(y0, y1);
        rect[2] = MathUtil.abs(x1 - x0);
        rect[3] = MathUtil.abs(y1 - y0);
    }
}
