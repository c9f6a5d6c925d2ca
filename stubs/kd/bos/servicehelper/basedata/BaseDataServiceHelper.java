// Stand-in for the host platform's BaseDataServiceHelper. Its rule: an org may use a record that it created,
// or one whose control strategy is "5" (shared).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    private static final String CTRL_STRATEGY_SHARED = "5";

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean flag) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,createorg,ctrlstrategy", null)) {
            if (CTRL_STRATEGY_SHARED.equals(row.getString("ctrlstrategy")) || orgIds.contains(row.getLong("createorg"))) {
                ids.add(row.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
