// Stand-in for the host platform's BusinessDataServiceHelper: whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class BusinessDataServiceHelper {

    /**
     * Records of which some row meets every filter, holding the id and the properties that the select list
     * names (the first part of each path, whole); other properties are not loaded.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<DynamicObject> records = new LinkedHashSet<>();
        DataStore.find(entityName, new ArrayList<>(), filters).forEach(found -> records.add(found[0]));
        return records.stream().map(record -> {
            DynamicObject loaded = new DynamicObject().set("id", record.getPkValue());
            for (String path : selectProperties.split(",")) {
                String name = path.trim().split("\\.")[0];
                loaded.set(name, record.get(name));
            }
            return loaded;
        }).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }
}
