/**
 * An animation set read from a .ani text file: the image slots, then per sheet, action and frame
 * the parts to draw and the box layers.
 */
final class AnimationData {
    /** The image of each slot; a skipped slot stays null. */
    Image[] images;
    /** [sheet][action][frame]: per part slot, sx, sy, w, h, dx, dy (dx, dy from the anchor). */
    short[][][][] parts;
    /** [sheet][action][frame][layer]: per box x, y, w, h from the anchor. */
    short[][][][][] boxes;

    /**
     * images, when not null, fill the slots; else each slot loads its PNG unless its index is
     * in skip.
     */
    public final void load(String path, Image[] images, int[] skip) {
        ResourceFile file = new ResourceFile(path);
        this.images = new Image[file.readInt()];
        for (int i = 0; i < this.images.length; i++) {
            String name = file.readString();
            if (images != null) {
                this.images[i] = images[i];
            } else if (!skipped(skip, i)) {
                this.images[i] = ImageUtil.loadImage(name);
            }
        }
        parts = new short[file.readInt()][][][];
        boxes = new short[parts.length][][][][];
        for (int s = 0; s < parts.length; s++) {
            int actions = file.readInt();
            parts[s] = new short[actions][][];
            boxes[s] = new short[actions][][][];
            for (int a = 0; a < actions; a++) {
                int frames = file.readInt();
                parts[s][a] = new short[frames][];
                boxes[s][a] = new short[frames][][];
                for (int f = 0; f < frames; f++) {
                    parts[s][a][f] = readShorts(file, file.readInt() * 7);
                    short[][] layers = new short[file.readInt()][];
                    for (int l = 0; l < layers.length; l++) {
                        layers[l] = readShorts(file, file.readInt() * 4);
                    }
                    boxes[s][a][f] = layers;
                }
            }
        }
        file.dispose();
    }

    private static boolean skipped(int[] skip, int slot) {
        for (int i = 0; skip != null && i < skip.length; i++) {
            if (skip[i] == slot) {
                return true;
            }
        }
        return false;
    }

    private static short[] readShorts(ResourceFile file, int n) {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = (short) file.readInt();
        }
        return values;
    }
}
