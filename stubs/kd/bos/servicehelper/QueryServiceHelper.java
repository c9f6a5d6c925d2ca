// Stand-in for the host platform's QueryServiceHelper: flat query rows computed from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** One row per record, or per entry row when a selected, filtered or ordered field goes into an entry. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> selects = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            selects.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]});
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBys != null && !orderBys.isBlank()) {
            for (String order : orderBys.split(",")) {
                orders.add(order.trim().split("\\s+"));
            }
        }
        List<String> paths = new ArrayList<>();
        selects.forEach(select -> paths.add(select[0]));
        orders.forEach(order -> paths.add(order[0]));
        List<DynamicObject> views = new ArrayList<>();
        DataStore.find(entityName, paths, filters).forEach(found -> views.add(found[1]));
        Comparator<DynamicObject> byOrder = (a, b) -> 0;
        for (String[] order : orders) {
            Comparator<DynamicObject> byField = (a, b) -> compareNullsFirst(a.get(order[0]), b.get(order[0]));
            byOrder = byOrder.thenComparing(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        views.sort(byOrder);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject view : views) {
            DynamicObject row = new DynamicObject();
            for (String[] select : selects) {
                row.set(select[1], DynamicObject.plain(view.get(select[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return QFilter.order(a, b);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters, orderBys));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, new ArrayList<>(), filters).isEmpty();
    }
}
