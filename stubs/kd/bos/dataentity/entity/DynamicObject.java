// Stand-in for the host platform's DynamicObject: a record keyed by property name, held in memory.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Sets a value: a plain value, a referenced record, or an entry (DynamicObjectCollection). */
    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /** A key held whole wins; otherwise a dotted name walks references, taking the first entry row's value. */
    public Object get(String name) {
        List<Object> found = values(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every value the path reaches; a path through an entry gives one value per entry row. */
    public List<Object> values(String path) {
        List<Object> result = new ArrayList<>();
        if (values.containsKey(path)) {
            result.add(values.get(path));
            return result;
        }
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : values.get(path.substring(0, dot));
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            result.addAll(((DynamicObject) head).values(rest));
        } else if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                result.addAll(row.values(rest));
            }
        } else {
            result.add(null);
        }
        return result;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Object value = plain(get(name));
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String name) {
        Object value = plain(get(name));
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A reference stands for its id. */
    public static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A copy of this record whose entry holds the one given row. */
    public DynamicObject withEntryRow(String entry, DynamicObject row) {
        DynamicObject copy = new DynamicObject();
        copy.values.putAll(values);
        DynamicObjectCollection one = new DynamicObjectCollection();
        if (row != null) {
            one.add(row);
        }
        copy.values.put(entry, one);
        return copy;
    }

    /** The name of the entry that the path goes into, or null. */
    public String entryOf(String path) {
        int dot = path.indexOf('.');
        if (values.containsKey(path) || dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        return values.get(head) instanceof DynamicObjectCollection ? head : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
