final class GameConstants {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /** Centre x of the TOP|HCENTER banner. */
    public static final int BANNER_X = 120;
}
