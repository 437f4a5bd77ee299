package kd.taxc.bdtaxr.common.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the tax base-data module's empty checks: null, an empty string, collection or map. */
public class EmptyCheckUtils {
    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
