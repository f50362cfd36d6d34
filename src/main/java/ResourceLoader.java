import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen display: one update of the current scene every 64 ms, then a repaint. Scene
 * switches wait for the running transition, then load the next scene step by step behind a
 * progress bar.
 */
public final class ResourceLoader extends javax.microedition.lcdui.Canvas implements Runnable {
    static Drawable scene;
    private static Drawable next;
    private static boolean loading;
    private volatile boolean running;

    public ResourceLoader() {
        setFullScreenMode(true);
    }

    /** Reads a class-path resource whole; null when it is missing. */
    public static byte[] load(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Records the next scene; the loop switches once the transition has run out. */
    public static void switchTo(Drawable d) {
        next = d;
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 64 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One update: a load step or the scene's update, then a pending switch. */
    final synchronized void tick() {
        if (loading) {
            if (scene.loadNext()) {
                loading = false;
                scene.init();
            }
        } else if (scene != null) {
            scene.update();
        }
        InputState.clearPressed();
        if (next != null) {
            CollisionUtil.update();
            if (CollisionUtil.remaining == 0) {
                Drawable old = scene;
                scene = next;
                next = null;
                if (old != null) {
                    old.release();
                }
                loading = true;
            }
        }
    }

    protected final synchronized void paint(Graphics g) {
        if (scene == null) {
            return;
        }
        Canvas canvas = new Canvas(g);
        if (loading) {
            canvas.setColor(0);
            canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            canvas.setColor(0xffffff);
            canvas.drawRect(20, 150, 200, 12);
            canvas.fillRect(22, 152, 196 * scene.getLoadProgress() / 100, 8);
            return;
        }
        scene.paint(canvas);
    }

    protected final synchronized void keyPressed(int keyCode) {
        InputState.keyPressed(InputState.maskOf(keyCode, gameAction(keyCode)));
    }

    protected final synchronized void keyReleased(int keyCode) {
        InputState.keyReleased(InputState.maskOf(keyCode, gameAction(keyCode)));
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected final synchronized void hideNotify() {
        GameState.setPaused(true);
        // A key released while hidden is not reported, so none stays held.
        InputState.keyReleased(-1);
        if (scene != null && !loading) {
            scene.pause();
        }
    }

    protected final void showNotify() {
        GameState.setPaused(false);
    }
}
