/**
 * Absolute value of an int, found by negating it when it is below zero.
 */
final class MathUtil {
    public static int abs(int x) {
        return x < 0 ? -x : x;
    }
}
