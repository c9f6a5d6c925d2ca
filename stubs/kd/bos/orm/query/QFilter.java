// Stand-in for the host platform's QFilter: a condition evaluated against in-memory records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Each joined filter is kept as one group, applied left to right. */
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByOr = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A constant expression between two literals, such as "1 <> 1". */
    public static QFilter of(String expression) {
        String[] parts = expression.trim().split("\\s+");
        return new QFilter(null, parts[1], compare(parts[0], parts[1], parts[2]));
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        joinedByOr.add(false);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByOr.add(true);
        return this;
    }

    /** The property paths this filter and its joined filters read. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        if (property != null) {
            paths.add(property);
        }
        for (QFilter filter : joined) {
            paths.addAll(filter.properties());
        }
        return paths;
    }

    public boolean matches(DynamicObject record) {
        boolean result = property == null ? (Boolean) value : matchesOwn(record);
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByOr.get(i) ? result || joined.get(i).matches(record) : result && joined.get(i).matches(record);
        }
        return result;
    }

    private boolean matchesOwn(DynamicObject record) {
        for (Object found : record.values(property)) {
            Object left = DynamicObject.plain(found);
            // an empty reference counts as 0
            if (left == null && value instanceof Number) {
                left = 0L;
            }
            if (compare(left, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "in":
                Collection<?> candidates = right instanceof Object[] ? Arrays.asList((Object[]) right) : (Collection<?>) right;
                for (Object candidate : candidates) {
                    if (compare(left, "=", candidate)) {
                        return true;
                    }
                }
                return false;
            case "=":
                return left != null && right != null && order(left, right) == 0;
            case "!=":
            case "<>":
                return left == null || right == null || order(left, right) != 0;
            case ">=":
                return left != null && right != null && order(left, right) >= 0;
            default:
                // Operators other than in, =, !=, <> and >= throw here, though the platform's
                // QFilter also accepts others such as < and like.
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /** Numbers compare by value, dates by time, anything else by its text. */
    public static int order(Object left, Object right) {
        left = DynamicObject.plain(left);
        right = DynamicObject.plain(right);
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? String.valueOf(value) : property + " " + cp + " " + value);
        for (int i = 0; i < joined.size(); i++) {
            sb.append(joinedByOr.get(i) ? " OR (" : " AND (").append(joined.get(i)).append(')');
        }
        return sb.toString();
    }
}
