/*
 * Returns the ids of the orgs that OrgUnitServiceHelper.getAllToOrg links to a storage org,
 * passing two fixed string codes.
 */
package kd.bd.assistant.cal;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 工具类
 *
 **/
public class CalOrgHelper {

    /***
     * 根据库存组织获取成本核算组织
     *
     * **/
    public static List<Long> getCalOrgByStorageOrgUnit(Long storageOrgId) {
        return OrgUnitServiceHelper.getAllToOrg("05", "10", storageOrgId);
    }

}
