/*
 * Stand-in for a class of the maker's crypto library (kz.obsaren), which is not to be had: only the
 * members this project calls.
 */
package kz.obsaren.util;

public class ByteUtils {

    /**
     * The index of the first place at or after from where pattern stands in array, else -1.
     */
    public static int indexOf(byte[] array, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= array.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && array[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
