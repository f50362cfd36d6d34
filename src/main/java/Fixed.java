/** Fixed-point numbers with 8 fractional bits. */
final class Fixed {
    public static int toFixed(int n) {
        return n << 8;
    }

    public static int toPixels(int f) {
        return f >> 8;
    }
}
