// Stand-in for the host platform's DataSet: query rows read once, front to back.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * Does nothing in this stub, whereas the platform's DataSet releases its query resources on
     * close.
     */
    @Override
    public void close() {
    }
}
