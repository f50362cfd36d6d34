import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The drawing surface handed to every scene: one MIDP Graphics behind the calls the game makes.
 */
public final class Canvas {
    private Graphics graphics;

    public Canvas(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public final void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image.image, sx, sy, w, h, transform, x, y, anchor);
    }

    /** size is a MIDP font size: 0 medium, 8 small, 16 large. */
    public final void setFont(int size) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));
    }

    /** Only 0 is ever passed, which leaves drawing as it is. */
    public final void setAlpha(int alpha) {}
}
