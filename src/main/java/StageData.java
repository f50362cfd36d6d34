// SKELETON: to be written
final class StageData {
    public static final String[] paths = new String[36];
    public static final int[][] loadOrder = {{}, {}, {}};
}
