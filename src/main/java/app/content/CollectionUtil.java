/*
 * Copies the items of any collection that pass a caller-supplied test into a new ArrayList,
 * keeping source order and leaving the source untouched; an empty source yields an empty list.
 */
package app.content;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtil {

    public interface Predicate<T> {
        boolean test(T t);
    }

    public static <T> ArrayList<T> filter(Collection<T> src, Predicate<T> predicate) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : src) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
