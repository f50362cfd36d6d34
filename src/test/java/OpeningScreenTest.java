/*
 * Checks the opening screen frame by frame, and the script player under it. The first test steps
 * OpeningScreen from time 125 and watches its private particle list: particles spawn only at times
 * 130 to 139, they move steadily, two are dropped after being pushed out at 150, and nothing
 * changes once the last frame is reached. The second test seeks a ScriptPlayer to chosen frames,
 * draws it on a white image and samples pixels, then checks that time clamps at 9.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class OpeningScreenTest {
    /**
     * Looks the field up on the object's own runtime class only, so an inherited field throws
     * NoSuchFieldException; setAccessible lets private fields be read. StageScreenTest uses it
     * too.
     */
    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void openingSpawnsMovesAndDropsFlowersUntilTheLastFrame() throws Exception {
        Host.up();
        OpeningScreen o = new OpeningScreen();
        Vector p = (Vector) get(o, "particles");
        Canvas c = Host.screen();
        assertEquals(125, o.player.getTime());
        while (!o.player.isFinished()) {
            int t = o.player.getTime(), n = p.size();
            Particle q = n > 0 ? (Particle) p.elementAt(0) : null;
            int x = q == null ? 0 : q.x, y = q == null ? 0 : q.y;
            // Moving particle 1 to pixel x 240 and particle 2 to y 0 makes this update drop
            // exactly those two, hence n - 2 below.
            if (t == 150) {
                ((Particle) p.elementAt(1)).x = Fixed.toFixed(240);
                ((Particle) p.elementAt(2)).y = 0;
            }
            o.update();
            o.render(c);
            assertEquals(t + 1, o.player.getTime());
            if (t < 130) {
                assertEquals(0, p.size());
            } else if (t < 140) {
                // Each spawning update adds 4 to 9 particles.
                assertTrue(p.size() >= n + 4 && p.size() <= n + 9);
                // spawned in pixels, below the top third of the screen
                assertTrue(Fixed.toPixels(((Particle) p.lastElement()).y) >= 159);
            } else {
                assertEquals(t == 150 ? n - 2 : n, p.size());
            }
            // x grows by dx but y shrinks by dy, so the oldest particle rises while its dy is
            // positive.
            if (q != null) {
                assertEquals(x + q.dx, q.x);
                assertEquals(y - q.dy, q.y);
            }
        }
        assertTrue(o.player.getTime() > 183);
        o.update();
        Particle q = (Particle) p.elementAt(0);
        int t = o.player.getTime(), x = q.x;
        o.update();
        o.render(c);
        // Clamped on the last frame: no new frame, so the flowers stay put
        assertEquals(t, o.player.getTime());
        assertEquals(x, q.x);
    }

    @Test
    public void scriptMovesElementsInTheirWindowsAndClamps() {
        Host.up();
        ScriptPlayer s = new ScriptPlayer(new ResourceFile("/script.kti"));
        s.load(new String[] {"/ui/sega.png", "/end/pictures/17.png"});
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        int w = 0xffffff, a = 0x1e3cc8, b = 0x64503c;
        // frame, x, y, colour there; a drawn pixel is a top-left corner: left and above stay white
        int[][] at = {{1, 1, 1, w}, {3, 10, 20, a}, {4, 20, 40, b}, {5, 30, 60, a},
            {5, 20, 40, w}, {6, 40, 80, a}, {7, 40, 80, w}};
        int[] px = new int[3];
        for (int i = 0; i < at.length; i++) {
            Canvas c = new Canvas(img.getGraphics());
            c.setColor(w);
            c.fillRect(0, 0, 240, 320);
            s.seek(at[i][0]);
            s.draw(c);
            img.getRGB(px, 0, 1, at[i][1], at[i][2], 1, 1);
            img.getRGB(px, 1, 1, at[i][1] - 1, at[i][2], 1, 1);
            img.getRGB(px, 2, 1, at[i][1], at[i][2] - 1, 1, 1);
            // Alpha is masked off; px[1] & px[2] stays white only if both neighbours are white.
            assertEquals("frame " + at[i][0], at[i][3], px[0] & w);
            assertEquals(w, px[1] & px[2] & w);
        }
        s.seek(8);
        assertFalse(s.isFinished());
        s.advance();
        s.advance();
        assertEquals(9, s.getTime());
        assertTrue(s.isFinished());
    }
}
