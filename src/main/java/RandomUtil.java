/*
 * Random integers from one shared generator, bounded or in a range.
 */
import java.util.Random;

final class RandomUtil {
    private static Random random = new Random();

    /** 0..n-1. */
    public static int nextInt(int n) {
        // Clearing the sign bit keeps the remainder non-negative.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /** a..b inclusive. */
    public static int between(int a, int b) {
        return a + nextInt(b - a + 1);
    }
}
