/**
 * Integer geometry for scripted moves.
 */
public final class MathUtil {
    /**
     * The straight-line length of a gap h across and v down, rounded down.
     */
    public static int distance(int h, int v) {
        // Squaring in double keeps h*h from overflowing int; for 3 and 4 the root is exactly 5.
        return (int) Math.sqrt((double) h * h + (double) v * v);
    }
}
