/*
 * Builders for the cal tests, each adding rows to DataStore with fixed conventions. Org numbers
 * are ORG plus the id. Books are enabled, have group cost type "A" and have no profit-center rows.
 * Materials carry a master id of their id plus 1000. Cost documents reference the master id, while
 * validate reports material ids.
 */
package kd.bd.assistant.cal;

import static standin.DataStore.add;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.sql.Date;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核算测试用的记录
 */
final class CalRecords {

    /**
     * Used both as the begin date of every current period and as the book date of every cost
     * record, so records fall in the current period.
     */
    static final String CURRENT_BEGIN = "2026-12-01";

    private CalRecords() {
    }

    static DynamicObject org(long id) {
        // Tests assert numbers such as ORG100 that are built here.
        return add("bos_org", "id", id, "number", "ORG" + id, "name", "组织" + id);
    }

    static void param(String key, String value) {
        add("cal_dbparam", "key", key, "value", value);
    }

    /** 核算体系：货主由核算组织核算 */
    static DynamicObject system(long id, String number, DynamicObject owner, DynamicObject calOrg) {
        return add("bd_accountingsys", "id", id, "number", number, "name", "体系" + number,
                "bizorgentry", rows(record("bizorg", owner, "bizacctorg", calOrg)));
    }

    /** 启用的公司类成本账簿，组织分录为给出的货主 */
    static DynamicObject book(long id, DynamicObject system, DynamicObject calOrg, DynamicObject... owners) {
        // Owners go into a fresh collection, so a book can list any number of them, or none.
        DynamicObjectCollection orgEntry = new DynamicObjectCollection();
        Arrays.stream(owners).forEach(owner -> orgEntry.add(record("org", owner)));
        return add("cal_bd_costaccount", "id", id, "number", "CA" + id, "enable", true, "calsystem", system,
                "calorg", calOrg, "booktype", record("id", 1L, "groupcosttype", "A"),
                "orgentry", orgEntry, "profitcenterentry", rows());
    }

    /** 账簿的当前期间从 CURRENT_BEGIN 开始 */
    static DynamicObject currentPeriod(DynamicObject book) {
        // The period id is 500 plus the book id, for example 1501 for book 1001, which the balance
        // test relies on. The control entity reuses the book's id, and the cast requires a Long
        // key.
        DynamicObject period = add("bd_period", "id", 500L + (Long) book.getPkValue(), "begindate", Date.valueOf(CURRENT_BEGIN));
        add("cal_sysctrlentity", "id", book.getPkValue(), "entry", rows(record("costaccount", book, "currentperiod", period)));
        return period;
    }

    static DynamicObject material(long id, String ctrlStrategy, DynamicObject createOrg) {
        // Master id is id + 1000, so material 1 has master 1001.
        return record("id", id, "ctrlstrategy", ctrlStrategy, "createorg", createOrg, "masterid", record("id", id + 1000));
    }

    /** 成本记录单：表头核算组织、库存组织，分录物料与货主 */
    static void costRecord(DynamicObject book, DynamicObject material, DynamicObject calOrg, DynamicObject storageOrg,
                           DynamicObject owner, String isVoucher) {
        // No id is given to the record; entry rows carry only the master id and the owner.
        add("cal_costrecord_subentity", "costaccount", book, "calorg", calOrg, "storageorgunit", storageOrg,
                "bookdate", Date.valueOf(CURRENT_BEGIN), "isvoucher", isVoucher,
                "entry", rows(record("material", material.get("masterid"), "owner", owner)));
    }
}
