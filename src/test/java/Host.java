import javax.microedition.lcdui.Graphics;

/** Brings MicroEmulator's device up once in the test JVM, as the phone would be. */
final class Host {
    private static boolean up = false;

    static synchronized void up() {
        if (!up) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
            up = true;
        }
    }

    /** A 240x320 surface to paint scenes on. */
    static Canvas screen() {
        up();
        Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        return new Canvas(g);
    }
}
