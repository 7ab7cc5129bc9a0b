package unnamed;

import java.util.Arrays;

/** Überschreibt Bytes, die nicht im Speicher bleiben sollen. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static void clear(byte[] daten) {
        Arrays.fill(daten, (byte) 0);
    }
}
