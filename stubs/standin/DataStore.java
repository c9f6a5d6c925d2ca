// Stand-in only, not a host platform class: the in-memory records that the platform stand-in in stubs/ serves.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    private DataStore() {
    }

    /** Stores a record under its entity name; its primary key is "id". */
    public static DynamicObject add(String entity, DynamicObject record) {
        RECORDS.computeIfAbsent(entity, key -> new ArrayList<>()).add(record);
        return record;
    }

    /** Stores a record built from property names and values given in turn. */
    public static DynamicObject add(String entity, Object... namesAndValues) {
        return add(entity, record(namesAndValues));
    }

    /** A record, or a row of an entry, built from property names and values given in turn. */
    public static DynamicObject record(Object... namesAndValues) {
        DynamicObject record = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    /** The rows of an entry. */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        return new DynamicObjectCollection(Arrays.asList(rows));
    }

    public static void clear() {
        RECORDS.clear();
    }

    /**
     * The views of the entity's records that meet every filter. A view is the record itself, or, when one
     * of the paths goes into an entry, a copy of the record with that entry narrowed to one of its rows.
     * Each view is given as {record, view}.
     */
    public static List<DynamicObject[]> find(String entity, List<String> paths, QFilter[] filters) {
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                allPaths.addAll(filter.properties());
            }
        }
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, new ArrayList<>())) {
            String entry = null;
            for (String path : allPaths) {
                entry = entry != null ? entry : record.entryOf(path);
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
                for (DynamicObject row : rows) {
                    views.add(record.withEntryRow(entry, row));
                }
                if (rows.isEmpty()) {
                    views.add(record.withEntryRow(entry, null));
                }
            }
            for (DynamicObject view : views) {
                if (meetsAll(view, filters)) {
                    found.add(new DynamicObject[]{record, view});
                }
            }
        }
        return found;
    }

    private static boolean meetsAll(DynamicObject view, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(view)) {
                    return false;
                }
            }
        }
        return true;
    }
}
