/*
 * Produces random integers from one shared SecureRandom, including arrays holding a run of
 * consecutive values in random order.
 */
package random;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random integers for PatternUtils: single values and shuffled runs of consecutive values.
 */
public final class RandomInts {
    private static final Random RANDOM = new SecureRandom();

    private RandomInts() {
    }

    /** A value in [0, bound). */
    public static int nextInt(int bound) {
        // bound must be positive; Random throws otherwise.
        return RANDOM.nextInt(bound);
    }

    /** The values 0 .. count - 1 in random order. */
    public static int[] randomOrder(int count) {
        return randomRange(0, count);
    }

    /** The values start .. end - 1 in random order; empty when end <= start. */
    public static int[] randomRange(int start, int end) {
        int[] values = new int[Math.max(0, end - start)];
        for (int i = 0; i < values.length; i++) {
            // Builds the permutation in one pass by placing each new value at a random slot and
            // moving the old occupant to the end.
            int j = RANDOM.nextInt(i + 1);
            values[i] = values[j];
            // Example: randomRange(10, 13) yields the values 10, 11 and 12, each exactly once, in
            // random order.
            values[j] = start + i;
        }
        return values;
    }
}
