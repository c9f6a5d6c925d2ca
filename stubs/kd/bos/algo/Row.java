// Stand-in for the host platform's Row: one row of a DataSet, keyed by the selected field or its alias.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public boolean getBoolean(String field) {
        return Boolean.parseBoolean(values.getString(field));
    }
}
