/*
 * Decides, for a batch of material cost records whose control strategy is being changed, which
 * records already have business data in a cost account's current period and whether that data has
 * produced vouchers. validate splits the input by ctrlstrategy and resolves the relevant enabled
 * cost accounts. For each record and account it calls checkMaterialCalInfoHasBizData and, on a
 * hit, checkMaterialCalInfoHasGenVoucher. Both checks look up the account's current period and run
 * existence queries against a fixed list of bill and balance entities. Each query's filter comes
 * from a per-entity helper and combines the same material, account, period start and an optional
 * organization condition. The isNewBalance and inBatchSize fields are read once per instance and
 * decide which entities are consulted and how price-bill ids are batched.
 */
package kd.bd.assistant.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 修改物料变更策略时的校验工具
 */
public class MaterialCalUpdateHelper {

    /**
     * Values of the ctrlstrategy field that validate acts on; records holding any other value are
     * ignored by validate. Only records matching the first value get an organization condition in
     * the filters.
     */
    private static final String CTRL_STRATEGY_PRIVATE = "7";
    private static final String CTRL_STRATEGY_SHARED = "5";
    /**
     * Read once when the helper is constructed, so a new instance is needed to pick up a changed
     * setting. True adds the standard cost difference bill, group difference bill and cal_bal
     * checks; false uses cal_balance instead of cal_bal.
     */
    private boolean isNewBalance = CalMServiceUtils.isNewBalance();
    /**
     * Batch size for the price-bill voucher lookups: this many bill ids are collected before each
     * ai_daptracker existence query.
     */
    private Integer inBatchSize = CalMServiceUtils.getInBatchSize();

    /**
     * 校验
     *
     * @param updateDys 更新的物料成本信息
     * @return key：需要刷新的库存类别，value：已生成凭证的库存类别
     */
    public Map<Set<Long>, Set<Long>> validate(DynamicObject[] updateDys) {
        // 需要刷新的库存类别
        Set<Long> refresh_inventory_category = new HashSet<>(updateDys.length);
        // 私有
        Map<Long, Set<DynamicObject>> priDysMap = new HashMap<>();
        // 共享
        Set<DynamicObject> pubDys = new HashSet<>(updateDys.length);
        // Records with the first strategy value are grouped by createorg id; records with the
        // second go into one flat set. The same createorg id is later used as calculation org,
        // owner and storage org in the three passes below.
        for (DynamicObject dy : updateDys) {
            if (CTRL_STRATEGY_PRIVATE.equals(dy.getString("ctrlstrategy"))) {
                Long createorg = dy.getLong("createorg.id");
                if (priDysMap.containsKey(createorg)) {
                    priDysMap.get(createorg).add(dy);
                } else {
                    Set<DynamicObject> priDysSet = new HashSet<>();
                    priDysSet.add(dy);
                    priDysMap.put(createorg, priDysSet);
                }
            } else if (CTRL_STRATEGY_SHARED.equals(dy.getString("ctrlstrategy"))) {
                // Shared records are not grouped by org, because their filters below never get an
                // organization condition.
                pubDys.add(dy);
            }
        }
        // 库存类别有数据的物料
        Set<Long> dataEntityHasDataSetCache = new HashSet<>();
        // 已生成凭证的库存类别
        Set<Long> dataEntityHasVoucherDataSetCache = new HashSet<>();
        // The private branch collects data and voucher hits across all three role passes before
        // filtering, so a voucher found in any pass keeps the record out of the refresh set.
        if (!priDysMap.isEmpty()) {
            // 计算组织
            Map<Long, Long> asCalOrgAccountMap = initPriCalOrgSet(priDysMap.keySet());
            // CalOrg pass: the createorg id is looked up directly as a calculation org.
            for (Map.Entry<Long, Set<DynamicObject>> entry : priDysMap.entrySet()) {
                // 计算组织id
                Long calOrgId = entry.getKey();
                // 计算组织下的物料业务信息
                Set<DynamicObject> materialCalInfoSet = entry.getValue();
                for (DynamicObject materialCalInfo : materialCalInfoSet) {
                    // 库存类别id
                    Long materialCalInfoId = materialCalInfo.getLong("id");
                    // A null account means the org has no enabled cost account in the map, and the
                    // record is skipped for this pass rather than counted.
                    Long costAccountId = asCalOrgAccountMap.get(calOrgId);
                    if (costAccountId != null && this.checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.CalOrg)) {
                        // 有数据的物料
                        dataEntityHasDataSetCache.add(materialCalInfoId);
                        // 生成凭证的物料
                        if (this.checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.CalOrg)) {
                            // Voucher checks run only after a data hit, so within this branch the
                            // voucher set stays a subset of the data set.
                            dataEntityHasVoucherDataSetCache.add(materialCalInfoId);
                        }
                    }
                }
            }
            // <货主组织,会计体系成本核算组织>
            CalAccountingSysHelper accountingSysHelper = new CalAccountingSysHelper();
            // Owner pass: every cost account the accounting-system helper returns for the
            // createorg id is tried. A hit in any of them marks the record, and the loop keeps
            // going after a hit, so later accounts are still queried.
            for (Map.Entry<Long, Set<DynamicObject>> entry : priDysMap.entrySet()) {
                // 货主id
                Long ownOrgId = entry.getKey();
                // 核算体系下的成本账簿列表
                Set<Long> costAccounts = accountingSysHelper.getCostAccounts(ownOrgId);
                // 货主组织下组织物料业务信息
                Set<DynamicObject> materialCalInfoSet = entry.getValue();
                for (DynamicObject materialCalInfo : materialCalInfoSet) {
                    // 库存类别id
                    Long materialCalInfoId = materialCalInfo.getLong("id");
                    for (Long costAccountId : costAccounts) {
                        if (this.checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.Owner)) {
                            // 有数据的物料
                            dataEntityHasDataSetCache.add(materialCalInfoId);
                            // 生成凭证的物料
                            if (this.checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.Owner)) {
                                dataEntityHasVoucherDataSetCache.add(materialCalInfoId);
                            }
                        }
                    }
                }
            }

            // <存货组织,计算组织>
            for (Map.Entry<Long, Set<DynamicObject>> entry : priDysMap.entrySet()) {
                // 存货组织id
                Long storageOrgId = entry.getKey();
                // Storage pass: the createorg id is mapped to its calculation orgs, then to one
                // enabled cost account each; an org with no enabled account contributes nothing.
                List<Long> calOrgIds = CalOrgHelper.getCalOrgByStorageOrgUnit(storageOrgId);
                // Wrapping the list in a HashSet drops duplicate calculation org ids before the
                // query.
                Map<Long, Long> calOrgCostAccountMap = this.initPriCalOrgSet(new HashSet<>(calOrgIds));
                Set<DynamicObject> materialCalInfoSet = entry.getValue();
                for (DynamicObject materialCalInfo : materialCalInfoSet) {
                    // 库存类别id
                    Long materialCalInfoId = materialCalInfo.getLong("id");
                    for (Long costAccountId : calOrgCostAccountMap.values()) {
                        if (this.checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, MaterialCalRoleEnum.StorageOrg)) {
                            // 有数据的物料
                            dataEntityHasDataSetCache.add(materialCalInfoId);
                            // 生成凭证的物料
                            if (this.checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, MaterialCalRoleEnum.StorageOrg)) {
                                dataEntityHasVoucherDataSetCache.add(materialCalInfoId);
                            }
                        }
                    }
                }
            }
            // 过滤出需要刷新的库存类别
            for (Long needRefresh : dataEntityHasDataSetCache) {
                // Refresh set equals records with data minus records with a voucher. Example:
                // record 10 has data in accounts A and B and a voucher only in B, so it is left
                // out; record 11 has data but no voucher anywhere, so it is added.
                if (!dataEntityHasVoucherDataSetCache.contains(needRefresh)) {
                    refresh_inventory_category.add(needRefresh);
                }
            }
        }

        // 共享
        if (!pubDys.isEmpty()) {
            // 所有启用的成本账簿
            Set<Long> asCalOrgAccountSet = this.initPubCalOrgSet();
            // Shared records are checked against every enabled cost account with a null role, and
            // their filters carry no organization condition. Each account is judged on its own and
            // nothing is subtracted afterwards. So a record with a voucher in account A and
            // voucher-free data in account B lands in both sets.
            for (Long costAccountId : asCalOrgAccountSet) {
                for (DynamicObject materialCalInfo : pubDys) {
                    // 判断物料是否有业务数据
                    if (this.checkMaterialCalInfoHasBizData(materialCalInfo, costAccountId, null)) {
                        // 物料生成凭证
                        if (this.checkMaterialCalInfoHasGenVoucher(materialCalInfo, costAccountId, null)) {
                            // Records are added by id, so repeats across accounts collapse within
                            // each set.
                            dataEntityHasVoucherDataSetCache.add(materialCalInfo.getLong("id"));
                        } else {
                            refresh_inventory_category.add(materialCalInfo.getLong("id"));
                        }
                    }
                }
            }
        }
        // The result holds a single entry: the key is the refresh set and the value is the voucher
        // set. Both sets are empty when no input record matches a known strategy value.
        Map<Set<Long>, Set<Long>> result = new HashMap<>(16);
        // 需要刷新的
        result.put(refresh_inventory_category, dataEntityHasVoucherDataSetCache);
        return result;
    }

    /**
     * Collects the ids of all enabled cost accounts, with no organization restriction.
     */
    private Set<Long> initPubCalOrgSet() {
        Set<Long> accountIdSet = new HashSet<>();
        // 启用的成本账簿
        try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#validate#initPubCalOrgSet",
                "cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("enable", "=", true)}, null)) {
            while (costAccountDataSet.hasNext()) {
                accountIdSet.add(costAccountDataSet.next().getLong("id"));
            }
        }
        return accountIdSet;
    }


    /**
     * 计算组织id -> 成本账簿id
     *
     * @param asCalOrgSet 计算组织
     */
    private Map<Long, Long> initPriCalOrgSet(Set<Long> asCalOrgSet) {
        // Maps calculation org id to an enabled cost account id. When an org has several enabled
        // accounts, each row overwrites the previous one, so the kept account depends on row
        // order. Orgs without an enabled account are absent from the map.
        Map<Long, Long> asCalOrgAccountMap = new HashMap<>(asCalOrgSet.size());
        // Only enabled accounts whose calorg is in the given set are read.
        try (DataSet costAccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#validate#initPriCalOrgSet",
                "cal_bd_costaccount", "id,calorg.id",
                new QFilter[]{new QFilter("calorg.id", "in", asCalOrgSet), new QFilter("enable", "=", true)}, null)) {
            while (costAccountDataSet.hasNext()) {
                Row next = costAccountDataSet.next();
                asCalOrgAccountMap.put(next.getLong("calorg.id"), next.getLong("id"));
            }
        }
        return asCalOrgAccountMap;
    }

    /**
     * Asks whether any voucher-flagged document exists for the record in the account's current
     * period. Checks run in a fixed order and stop at the first hit; with no current period the
     * answer is false without querying. The two difference-bill checks run only when isNewBalance
     * is true. The price bills come last and are matched through ai_daptracker rather than an
     * isvoucher flag.
     */
    private boolean checkMaterialCalInfoHasGenVoucher(DynamicObject materialCalInfo, Long costAccount, MaterialCalRoleEnum roleType) {
        // Each call looks up the current period anew, so validate fetches it once here and once in
        // the data check for every record and account pair that has data.
        DynamicObject currentPeriod = CalPeriodHelper.getCurrentPeriod(costAccount);
        if (currentPeriod == null) {
            return false;
        }
        // 成本记录单
        if (QueryServiceHelper.exists("cal_costrecord_subentity",
                new QFilter[]{this.getCalCostRecordSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }
        // 成本调整单
        if (QueryServiceHelper.exists("cal_costadjust_subentity",
                new QFilter[]{this.getCalCostAdjustSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }
        // 标准成本差异分摊单
        if (isNewBalance && QueryServiceHelper.exists("cal_stdcostdiffbill",
                new QFilter[]{this.getCalStdCostdiffBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }
        // 分组均摊差异单
        if (isNewBalance && QueryServiceHelper.exists("cal_costdiffgroupbill",
                new QFilter[]{this.getCalDiffGroupBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, true)})) {
            return true;
        }
        // 价格维护-计划价
        if (this.queryCalPriceProvBillHasVoucher(materialCalInfo, currentPeriod, costAccount, roleType)) {
            return true;
        }
        // 价格维护-计划成本价
        if (this.queryCalPriceRevBillHasVoucher(materialCalInfo, currentPeriod, costAccount, roleType)) {
            return true;
        }
        // Reached only when every enabled check found nothing.
        return false;
    }

    /**
     * Streams matching price-provision bill ids and checks them against ai_daptracker sourcebillid
     * in batches of inBatchSize, returning true at the first batch with a match. Example with a
     * batch size of 500 and 1200 ids and no match in the first two batches: two full batches are
     * queried inside the loop, then the remaining 200 after it. With no ids, no tracker query
     * runs. The try-with-resources closes the DataSet on every return path.
     */
    private boolean queryCalPriceProvBillHasVoucher(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));
        // The organization condition applies only to the private strategy value, and the role
        // picks the field. CalOrg uses the header org, Owner the entry owner, StorageOrg the entry
        // storage org; a null role adds nothing.
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        DataSet dys = QueryServiceHelper.queryDataSet(
                "kd.bd.assistant.cal.MaterialCalUpdateHelper#queryCalPriceProvBillHasVoucher", "cal_price_provbill",
                "id", new QFilter[]{qFilter}, null);
        try (dys) {
            // Sized to the batch size, since the set is cleared whenever it reaches that size.
            Set<Long> idset = new HashSet<>(inBatchSize);
            while (dys.hasNext()) {
                idset.add(dys.next().getLong("id"));
                if (idset.size() == inBatchSize) {
                    boolean exists = QueryServiceHelper.exists("ai_daptracker",
                            new QFilter[]{new QFilter("sourcebillid", "in", idset)});
                    if (exists) {
                        return true;
                    } else {
                        // Clearing lets the set be reused for the next batch, so each query
                        // carries at most inBatchSize ids.
                        idset.clear();
                    }
                }
            }
            // Handles the ids left over from a final partial batch; without this step a voucher on
            // any of the last ids would be missed.
            if (!idset.isEmpty()) {
                QFilter filter = new QFilter("sourcebillid", "in", idset);
                return QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
            }
            return false;
        }
    }

    /**
     * Same batched tracker lookup as queryCalPriceProvBillHasVoucher, run against
     * cal_price_revbill.
     */
    private boolean queryCalPriceRevBillHasVoucher(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        DataSet dys = QueryServiceHelper.queryDataSet(
                "kd.bd.assistant.cal.MaterialCalUpdateHelper#queryCalPriceRevBillHasVoucher", "cal_price_revbill",
                "id", new QFilter[]{qFilter}, null);
        try (dys) {
            Set<Long> idset = new HashSet<>(inBatchSize);
            while (dys.hasNext()) {
                idset.add(dys.next().getLong("id"));
                if (idset.size() == inBatchSize) {
                    boolean exists = QueryServiceHelper.exists("ai_daptracker",
                            new QFilter[]{new QFilter("sourcebillid", "in", idset)});
                    if (exists) {
                        return true;
                    } else {
                        idset.clear();
                    }
                }
            }
            if (!idset.isEmpty()) {
                QFilter filter = new QFilter("sourcebillid", "in", idset);
                return QueryServiceHelper.exists("ai_daptracker", new QFilter[]{filter});
            }
            return false;
        }
    }

    /**
     * 获取成本记录单的条件
     *
     * @param roleType        角色枚举类型
     * @param checkVoucher    true:校验凭证
     */
    private QFilter getCalCostRecordSubentityQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean checkVoucher) {
        // Filter for cost record entries: the account, a bookdate on or after the current period's
        // start with no upper bound, and the record's masterid as entry material. The organization
        // fields are the header calorg and storageorgunit, but the entry owner.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        // With checkVoucher true, only rows whose isvoucher value is at least 1 match. False gives
        // the plain business-data filter used by checkMaterialCalInfoHasBizData.
        if (checkVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }
        return qFilter;
    }

    /**
     * 获取成本调整单的条件
     *
     * @param roleType          角色枚举类型
     * @param isCheckGenVoucher true:校验凭证
     */
    private QFilter getCalCostAdjustSubentityQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean isCheckGenVoucher) {
        // Same shape as the cost record filter, except that material, owner and storage org all
        // sit under entryentity while calorg stays on the header.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entryentity.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entryentity.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entryentity.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        // Same voucher condition as the cost record filter.
        if (isCheckGenVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }
        return qFilter;
    }

    /**
     * 标准成本差异分摊
     *
     * @param roleType          角色枚举类型
     * @param isCheckGenVoucher true:校验凭证
     */
    private QFilter getCalStdCostdiffBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean isCheckGenVoucher) {
        // Filter for standard cost difference allocation bills; its field paths match the cost
        // adjust filter.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entryentity.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entryentity.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entryentity.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        if (isCheckGenVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }
        return qFilter;
    }

    /**
     * 分组均摊差异
     *
     * @param roleType          角色枚举类型
     * @param isCheckGenVoucher true:校验凭证
     */
    private QFilter getCalDiffGroupBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean isCheckGenVoucher) {
        // Filter for group difference bills, where material, owner and storage org are header
        // fields rather than entry fields.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        if (isCheckGenVoucher) {
            qFilter.and(new QFilter("isvoucher", ">=", "1"));
        }
        return qFilter;
    }

    /**
     * 价格维护
     *
     * @param roleType        角色枚举类型
     */
    private QFilter getCalPriceProvBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        // Price-provision bill filter without a voucher condition, used by the business-data
        // check; queryCalPriceProvBillHasVoucher builds the same conditions inline.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        return qFilter;
    }

    /**
     * 价格维护
     *
     * @param roleType        角色枚举类型
     */
    private QFilter getCalPriceRevBillQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType) {
        // Same conditions as getCalPriceProvBillQFilter, applied to price revision bills.
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("bookdate", ">=", currentPeriod.getDate("begindate")));
        qFilter.and(new QFilter("entry.material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("org.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("entry.owner", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("entry.storageorgunit", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        return qFilter;
    }

    /**
     * Balance filter for cal_bal. It matches the current period by id instead of a bookdate range,
     * and reads material, owner and storage org as header fields.
     */
    private QFilter getCalBalQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean isCheckGenVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("periodid", "=", currentPeriod.getLong("id")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        return qFilter;
    }

    /**
     * Same conditions as getCalBalQFilter, used for cal_balance when isNewBalance is false.
     */
    private QFilter getCalBalanceQFilter(DynamicObject materialCalInfo, DynamicObject currentPeriod, Long costAccount, MaterialCalRoleEnum roleType, boolean isCheckGenVoucher) {
        QFilter qFilter = new QFilter("costaccount.id", "=", costAccount);
        qFilter.and(new QFilter("periodid", "=", currentPeriod.getLong("id")));
        qFilter.and(new QFilter("material", "=", materialCalInfo.getLong("masterid.id")));
        if (CTRL_STRATEGY_PRIVATE.equals(materialCalInfo.getString("ctrlstrategy"))) {
            if (MaterialCalRoleEnum.CalOrg == roleType) {
                qFilter.and(new QFilter("calorg.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.Owner == roleType) {
                qFilter.and(new QFilter("owner.id", "=", materialCalInfo.getLong("createorg.id")));
            } else if (MaterialCalRoleEnum.StorageOrg == roleType) {
                qFilter.and(new QFilter("storageorgunit.id", "=", materialCalInfo.getLong("createorg.id")));
            }
        }
        return qFilter;
    }

    /**
     * 校验物料是否存在业务数据
     *
     * @param materialCalInfo 物料成本信息
     * @param costAccount     成本账簿id
     * @param roleType        角色枚举类型
     * @return true：当前物料在当前账簿当前期间存在业务数据
     */
    private boolean checkMaterialCalInfoHasBizData(DynamicObject materialCalInfo, Long costAccount, MaterialCalRoleEnum roleType) {
        // Checks each entity in a fixed order and stops at the first one holding a matching row;
        // no current period means false. The difference bills are checked only when isNewBalance
        // is true, and exactly one balance table is consulted, chosen by that same flag.
        DynamicObject currentPeriod = CalPeriodHelper.getCurrentPeriod(costAccount);
        if (currentPeriod == null) {
            return false;
        }
        // 成本记录单
        if (QueryServiceHelper.exists("cal_costrecord_subentity",
                new QFilter[]{this.getCalCostRecordSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // 成本调整单
        if (QueryServiceHelper.exists("cal_costadjust_subentity",
                new QFilter[]{this.getCalCostAdjustSubentityQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // 标准成本差异分摊单
        if (isNewBalance && QueryServiceHelper.exists("cal_stdcostdiffbill",
                new QFilter[]{this.getCalStdCostdiffBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // 分组均摊差异单
        if (isNewBalance && QueryServiceHelper.exists("cal_costdiffgroupbill",
                new QFilter[]{this.getCalDiffGroupBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // 价格维护-计划价
        if (QueryServiceHelper.exists("cal_price_provbill",
                new QFilter[]{this.getCalPriceProvBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType)})) {
            return true;
        }
        // 价格维护-计划成本价
        if (QueryServiceHelper.exists("cal_price_revbill",
                new QFilter[]{this.getCalPriceRevBillQFilter(materialCalInfo, currentPeriod, costAccount, roleType)})) {
            return true;
        }
        // 新平衡表
        if (isNewBalance && QueryServiceHelper.exists("cal_bal",
                new QFilter[]{this.getCalBalQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // 平衡表
        if (!isNewBalance && QueryServiceHelper.exists("cal_balance",
                new QFilter[]{this.getCalBalanceQFilter(materialCalInfo, currentPeriod, costAccount, roleType, false)})) {
            return true;
        }
        // False only after every applicable entity has been queried with no match.
        return false;
    }
}
