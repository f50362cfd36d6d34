// SKELETON: to be written
final class MenuRenderer {
    public static void reset() {}
    public static void drawResult(Canvas canvas) {}
    public static void drawDialog(Canvas canvas) {}
}
