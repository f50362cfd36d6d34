/**
 * A scene as the display drives it: loaded step by step, then updated and painted.
 */
public interface Drawable {
    boolean loadNext();

    int getLoadProgress();

    void init();

    void update();

    void paint(Canvas canvas);

    void pause();

    void release();
}
