/*
 * Static helpers for the codec types: array class objects for identity comparisons, -1 sentinel
 * tests for unset numbers, a strict-subclass check and a 6-bit-per-character name hash used by
 * FormatKey equality.
 */
package app.bitstream;

public class CodecUtil {

    public static final Class byteArrayClass = (new byte[0]).getClass();
    public static final Class shortArrayClass = (new short[0]).getClass();
    public static final Class intArrayClass = (new int[0]).getClass();
    public static final Class formatArrayClass = (new FormatKey[0]).getClass();

    /**
     * Only -1 means unset; any other value, including 0, counts as set.
     */
    public static boolean isIntSet(int val) {
        return val != -1;
    }

    public static boolean isDoubleSet(double val) {
        return val != -1.0;
    }

    /**
     * True only when a is assignable to b and is not b itself, so a class is never a proper
     * subclass of itself.
     */
    public static boolean isProperSubclass(Class a, Class b) {
        if (a == b)
            return false;
        if (!b.isAssignableFrom(a))
            return false;
        return true;
    }

    // folds each mapped character into the hash with a factor of 64
    public static long hashName(String n) {
        long hash = 0;
        for (int f = 0; f < n.length(); f++) {
            // Codes below 96 drop by 32 and codes 97 to 122 drop by 64, so both cases of a letter
            // share a value. For example, 'A' (65) and 'a' (97) both become 33. Code 96, codes 123
            // to 127 and codes above 255 map to -1. Codes 128 to 191 map to -94 and codes 192 to
            // 255 map to -93.
            int y = n.charAt(f);
            if (y > 95) {
                if (y == 96)
                    y = -1;
                else if (y > 122) {
                    if (y > 127) {
                        if (y > 191) {
                            if (y > 255) {
                                y = -1;
                            } else {
                                y = -93;
                            }
                        } else {
                            y = -94;
                        }
                    } else {
                        y = -1;
                    }
                } else {
                    y = y - 64;
                }
            } else {
                y = y - 32;
            }
            // The long wraps silently, so past about ten characters the earliest characters' bits
            // are shifted out. An empty name hashes to 0.
            hash = (hash * 64) + y;
        }
        return hash;
    }
}
