/**
 * A picture the game draws: one MIDP image.
 */
public final class Image {
    final javax.microedition.lcdui.Image image;

    private Image(javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    /** Decodes PNG bytes. */
    public static Image create(byte[] png) {
        return new Image(javax.microedition.lcdui.Image.createImage(png, 0, png.length));
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }
}
