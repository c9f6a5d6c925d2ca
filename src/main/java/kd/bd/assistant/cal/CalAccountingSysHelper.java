/*
 * Finds the cost-account records and accounting-system rows that belong to an owner organization.
 * One flag, read when the helper is created, picks the mode for all methods. When it is on, cost
 * accounts in cal_bd_costaccount are matched through their org or profit-center entries. When it
 * is off, accounting systems in bd_accountingsys are found by business org, and their
 * system/calorg pairs become a cost-account filter. getCalOrgIds builds on getCostAccounts, which
 * uses getAccountingSysCollsByOwner and getAccountingSysColls, and getTranslateField maps
 * accounting-system field names to cost-account fields.
 */
package kd.bd.assistant.cal;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 核算体系工具类
 */
public class CalAccountingSysHelper {

    // 启用利润中心核算时按成本账簿取数，不用核算体系
    private boolean accountrange_enable = CalMServiceUtils.enableProfitCenterAccount();


    /**
     * 根据货主org查找cal_bd_costaccount下对应的calorg
     *
     * @param ownerId
     */
    public Set<Long> getCalOrgIds(Long ownerId) {
        // A null or zero owner returns an empty set without querying.
        if (ownerId != null && !ownerId.equals(0L)) {
            Set<Long> calOrgIds = new HashSet<>(16);
            Set<Long> costAccountIds = getCostAccounts(ownerId);
            if (!costAccountIds.isEmpty()) {
                QFilter costAccountIdFilter = new QFilter("id", "in", costAccountIds);
                // Maps each found account id to its calorg; accounts sharing one calorg add a
                // single id to the set.
                DynamicObjectCollection costAccountDycs = QueryServiceHelper.query("cal_bd_costaccount",
                        "calorg", new QFilter[]{costAccountIdFilter}, null);
                for (DynamicObject costAccountDyc : costAccountDycs) {
                    calOrgIds.add(costAccountDyc.getLong("calorg"));
                }
            }
            return calOrgIds;
        }
        return new HashSet<>();
    }

    /**
     * 根据货主org查找cal_bd_costaccount
     * 根据货主组织找cost_account,先基于法人，找不到时基于成本核算单元
     *
     * @param ownerId
     */
    public Set<Long> getCostAccounts(Long ownerId) {
        Set<Long> idSet = new HashSet<>();
        // 首先基于法人组织
        DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id,orgentry.org",
                new QFilter[]{new QFilter("orgentry.org", "=", ownerId), new QFilter("enable", "=", true)});
        // The profit-center lookup runs only when the legal-entity lookup returns nothing; both
        // keep only enabled accounts.
        if (query == null || query.isEmpty()) {
            // 找不到基于成本核算单元(利润中心)
            query = QueryServiceHelper.query("cal_bd_costaccount", "id,profitcenterentry.profitcenter",
                    new QFilter[]{new QFilter("profitcenterentry.profitcenter", "=", ownerId), new QFilter("enable", "=", true)});
        }
        // In profit-center mode the ids come straight from whichever lookup matched.
        if (accountrange_enable) {
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    idSet.add(dynamicObject.getLong("id"));
                }
            }
            return idSet;
        }
        // Otherwise the ids are derived from the owner's accounting systems rather than the
        // lookups above.
        DynamicObjectCollection coll = this.getAccountingSysCollsByOwner(ownerId, null);
        // Starts from an always-false filter so that each pair can be OR-ed on, and no systems
        // means the final query matches nothing; systems (10, org 5) and (11, org 7) give
        // calsystem=10 and calorg=5, or calsystem=11 and calorg=7.
        QFilter q = QFilter.of("1 <> 1");
        for (DynamicObject info : coll) {
            long calSystemId = info.getLong("id");
            long calOrgId = info.getLong("calorgid");
            QFilter q1 = new QFilter("calsystem", "=", calSystemId);
            q1.and("calorg", "=", calOrgId);
            q.or(q1);
        }
        DynamicObjectCollection costAccountColl = QueryServiceHelper.query("cal_bd_costaccount", "id,calsystem,calorg"
                , new QFilter[]{q});
        for (DynamicObject info : costAccountColl) {
            idSet.add(info.getLong("id"));
        }
        return idSet;
    }

    /**
     * 根据货主查找cal_bd_costaccount及其依赖的核算体系信息
     *
     * @param ownerId
     */
    public DynamicObjectCollection getAccountingSysCollsByOwner(Long ownerId, String accountSysSelects) {
        QFilter bizOrgQf;
        // The owner is matched on the cost-account org entry in profit-center mode, and on the
        // accounting-system business-org entry otherwise.
        if (accountrange_enable) {
            // 按成本账簿的组织分录过滤
            bizOrgQf = new QFilter("orgentry.org", "=", ownerId);
        } else {
            bizOrgQf = new QFilter("bizorgentry.bizorg", "=", ownerId);
        }
        return this.getAccountingSysColls(bizOrgQf, accountSysSelects, true);
    }

    /**
     * 根据过滤条件查找cal_bd_costaccount及其依赖的核算体系信息
     *
     * @param q
     */
    public DynamicObjectCollection getAccountingSysColls(QFilter q, String accountSysSelects, boolean profitcenterEnable) {
        DynamicObjectCollection accSysColl;
        if (accountrange_enable) {
            if (accountSysSelects == null) {
                // The default aliases cost-account columns to the same names the accounting-system
                // query returns (id, ownerid, calorgid and others), so callers can read either
                // result the same way.
                accountSysSelects = "calsystem.id as id,calsystem.number as number,calsystem.name as name," +
						"orgentry.org as ownerid,orgentry.org.number as ownernumber,orgentry.org.name as ownername," +
						"calorg.id as calorgid,calorg.name as calorgname,calorg.number as calorgnumber," +
						"orgentry.org.number as bizorgentry.bizacctorg.number,orgentry.org.number as bizorgentry.bizorg.number";
			} else {
                accountSysSelects = this.getTranslateField(accountSysSelects);
            }
            // Adds the company book-type condition to the caller's filter object itself.
            q.and(new QFilter("booktype.groupcosttype", "=", CalCostAccountType.COMPANY));
            accSysColl = QueryServiceHelper.query("cal_bd_costaccount", accountSysSelects, new QFilter[]{q}, null);

        } else {
            if (accountSysSelects == null) {
                accountSysSelects = "id,number,name," +
						"bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number as ownernumber,bizorgentry.bizorg.name as ownername," +
						"bizorgentry.bizacctorg as calorgid," +
						"bizorgentry.bizacctorg.number as calorgnumber,bizorgentry.bizacctorg.name as calorgname," +
						"bizorgentry.bizacctorg.number,bizorgentry.bizorg.number";
            }
            // Rows are ordered by system number, then accounting-org number, then business-org
            // number.
            accSysColl = QueryServiceHelper.query("bd_accountingsys", accountSysSelects, new QFilter[]{q}, "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
        }
        return accSysColl;
    }

    public String getTranslateField(String accountSysSelects) {
        // Null or empty input comes back unchanged.
        if (StringUtils.isEmpty(accountSysSelects)) {
            return accountSysSelects;
        }
        StringBuilder sb = new StringBuilder();
        String[] fields = accountSysSelects.split(",");
        for (int i = 0; i < fields.length; i++) {
            String curField = fields[i];
            // Only exact field matches are rewritten; "id,bizorgentry.bizorg as ownerid" becomes
            // "id,orgentry.org as ownerid", but a field with a space after the comma stays as it
            // is.
            if ("bizorgentry.bizacctorg.number".equals(curField)) {
                curField = "orgentry.org.number as bizorgentry.bizacctorg.number";
            }
            if ("bizorgentry.bizorg.number".equals(curField)) {
                curField = "orgentry.org.number as bizorgentry.bizorg.number";
            }
            if ("bizorgentry.bizorg as ownerid".equals(curField)) {
                curField = "orgentry.org as ownerid";
            }
            if ("bizorgentry.bizorg".equals(curField)) {
                curField = "orgentry.org as bizorgentry.bizorg";
            }
            sb.append(curField);
            // Commas go between fields, never after the last one.
            if (i < fields.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
