// Stand-in for the host platform's BusinessDataServiceHelper: whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class BusinessDataServiceHelper {

    /** Whole records, with all properties and entry rows, of which some row meets every filter. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<DynamicObject> records = new LinkedHashSet<>();
        DataStore.find(entityName, new ArrayList<>(), filters).forEach(found -> records.add(found[0]));
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }
}
