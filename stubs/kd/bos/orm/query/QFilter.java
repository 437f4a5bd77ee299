package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter: "=", "in", "<=", ">=", "is null" and "like" (SQL %)
 * on a field or dotted path, a reference compared by its id. and / or join other filters to this
 * one, read from left to right, and return it.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public boolean test(DynamicObject row) {
        boolean result = compare(plain(row.get(property)));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return Objects.equals(left, plain(value));
            case "in":
                return ((Collection<Object>) value).stream().anyMatch(v -> Objects.equals(left, plain(v)));
            case "is null":
                return left == null;
            case "like":
                // Only % is a wildcard here; SQL LIKE also takes _ as any one character.
                return left != null && left.toString().matches("\\Q" + value.toString().replace("%", "\\E.*\\Q") + "\\E");
            // Any other operator, such as "!=", "<" or ">", falls here and is tested as ">=",
            // unlike the host platform, which supports those.
            default:
                if (left == null) {
                    return false;
                }
                int order = ((Comparable<Object>) left).compareTo(plain(value));
                return "<=".equals(cp) ? order <= 0 : order >= 0;
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        nests.forEach(nest -> text.append(" ").append(nest[0]).append(" ").append(nest[1]));
        return text.toString();
    }
}
