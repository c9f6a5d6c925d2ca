// Stand-in for the host platform's OrgUnitServiceHelper. It reads the stand-in's "org_relation" records:
// fromviewtype, fromorg, toviewtype, toorg.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        QFilter filter = new QFilter("fromviewtype", "=", fromViewType)
                .and("toviewtype", "=", toViewType)
                .and("fromorg", "=", orgId);
        List<Long> toOrgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("org_relation", "toorg", new QFilter[]{filter})) {
            toOrgIds.add(row.getLong("toorg"));
        }
        return toOrgIds;
    }
}
