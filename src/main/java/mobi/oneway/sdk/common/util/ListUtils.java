/*
 * Copies an array into a new ArrayList, so the result can grow or shrink.
 */
package mobi.oneway.sdk.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

    public static <T> List<T> asList(T[] items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
