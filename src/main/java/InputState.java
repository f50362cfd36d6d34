/**
 * Keys as bits: 1 left soft, 2 right soft, 4 UP, 8 DOWN, 16 LEFT, 32 RIGHT, 64 FIRE,
 * 1 << (6 + n) for KEY_NUMn (n 1..9), 1 << 16 KEY_NUM0, 1 << 17 '*', 1 << 18 '#'.
 */
final class InputState {
    /** Keys pressed since the last update; each press counts once. */
    private static int pressed = 0;
    /** Keys held down now. */
    private static int held = 0;

    /** True when a key of mask was pressed since the last update; -1 asks for any key. */
    public static synchronized boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static synchronized boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static synchronized void keyPressed(int mask) {
        pressed |= mask;
        held |= mask;
    }

    public static synchronized void keyReleased(int mask) {
        held &= ~mask;
    }

    /** Called by the display after each update. */
    public static synchronized void clearPressed() {
        pressed = 0;
    }

    /** The bit of a MIDP key code, or of its game action for keys that are not digits. */
    public static int maskOf(int keyCode, int gameAction) {
        if (keyCode == -6) {
            return 1;
        }
        if (keyCode == -7) {
            return 2;
        }
        if (keyCode >= javax.microedition.lcdui.Canvas.KEY_NUM1 && keyCode <= javax.microedition.lcdui.Canvas.KEY_NUM9) {
            return 1 << (6 + keyCode - javax.microedition.lcdui.Canvas.KEY_NUM0);
        }
        if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM0) {
            return 1 << 16;
        }
        if (keyCode == javax.microedition.lcdui.Canvas.KEY_STAR) {
            return 1 << 17;
        }
        if (keyCode == javax.microedition.lcdui.Canvas.KEY_POUND) {
            return 1 << 18;
        }
        switch (gameAction) {
            case javax.microedition.lcdui.Canvas.UP:
                return 4;
            case javax.microedition.lcdui.Canvas.DOWN:
                return 8;
            case javax.microedition.lcdui.Canvas.LEFT:
                return 16;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return 32;
            case javax.microedition.lcdui.Canvas.FIRE:
                return 64;
        }
        return 0;
    }
}
