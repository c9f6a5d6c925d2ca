/*
 * Tests MaterialCalUpdateHelper.validate, which splits materials into those whose cost data needs
 * a refresh and those with vouchered data. The setup gives book 1001 a current period and links
 * storage org 300 to costing org 200. Each test then adds cost records, price bills or balance
 * rows for that book and checks the single-entry result map.
 */
package kd.bd.assistant.cal;

import static kd.bd.assistant.cal.CalRecords.book;
import static kd.bd.assistant.cal.CalRecords.costRecord;
import static kd.bd.assistant.cal.CalRecords.currentPeriod;
import static kd.bd.assistant.cal.CalRecords.material;
import static kd.bd.assistant.cal.CalRecords.org;
import static kd.bd.assistant.cal.CalRecords.param;
import static kd.bd.assistant.cal.CalRecords.system;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.DataStore.add;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.sql.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

class MaterialCalUpdateHelperTest {

    private DynamicObject owner;
    private DynamicObject calOrg;
    private DynamicObject storageOrg;
    private DynamicObject book;

    /** 货主 100 由核算组织 200 在账簿 1001 核算；300 是只与核算组织有关联的库存组织 */
    @BeforeEach
    void books() {
        DataStore.clear();
        owner = org(100L);
        calOrg = org(200L);
        storageOrg = org(300L);
        book = book(1001L, system(10L, "SYS01", owner, calOrg), calOrg, owner);
        currentPeriod(book);
        add("org_relation", "fromviewtype", "05", "fromorg", storageOrg, "toviewtype", "10", "toorg", calOrg);
    }

    /**
     * Comparing with Map.of requires validate to return exactly one entry, from the refresh set to
     * the vouchered set.
     */
    private static void assertResult(Set<Long> refresh, Set<Long> vouchered, DynamicObject... materials) {
        Map<Set<Long>, Set<Long>> result = new MaterialCalUpdateHelper().validate(materials);
        assertEquals(Map.of(refresh, vouchered), result);
    }

    @Test
    void separatesMaterialsToRefreshFromVoucheredOnes() {
        DynamicObject dataOnly = material(1L, "7", owner);
        DynamicObject vouchered = material(2L, "5", calOrg);
        // Both records are in the same book and period and differ only in isvoucher, so material 1
        // goes to refresh and material 2 to vouchered.
        costRecord(book, dataOnly, calOrg, owner, owner, "0");
        costRecord(book, vouchered, calOrg, owner, owner, "1");

        assertResult(Set.of(1L), Set.of(2L), dataOnly, vouchered);
    }

    @Test
    void eachRoleFindsPrivateData() {
        DynamicObject byCalOrg = material(1L, "7", calOrg);
        DynamicObject byOwner = material(2L, "7", owner);
        DynamicObject byStorageOrg = material(3L, "7", storageOrg);
        DynamicObject nobody = org(999L);
        // Each record shares one org with the setup: material 1 through the header costing org,
        // material 2 through the entry owner, and material 3, created by 300, through the header
        // storage org. 300 is tied to costing org 200 only by the org_relation row.
        costRecord(book, byCalOrg, calOrg, nobody, nobody, "0");
        costRecord(book, byOwner, nobody, nobody, owner, "0");
        // isvoucher "1" sends material 3 to the vouchered set although it is private.
        costRecord(book, byStorageOrg, nobody, storageOrg, nobody, "1");

        assertResult(Set.of(1L, 2L), Set.of(3L), byCalOrg, byOwner, byStorageOrg);
    }

    @Test
    void sharedMaterialCountsInEachBookOnItsOwn() {
        // This second book has no system, and it still needs its own current period.
        DynamicObject otherBook = book(1002L, null, calOrg);
        currentPeriod(otherBook);
        DynamicObject shared = material(1L, "5", owner);
        costRecord(book, shared, calOrg, owner, owner, "1");
        costRecord(otherBook, shared, calOrg, owner, owner, "0");

        // The shared material is vouchered in one book and not in the other, so it lands in both
        // sets.
        assertResult(Set.of(1L), Set.of(1L), shared);
    }

    @Test
    void priceBillIsVoucheredOnlyThroughTheTrackerInBatches() {
        // A batch size of 2 splits the tracker lookup over several batches; per the note below,
        // bill 13 falls in the second.
        param("huge_in_batch_size", "2");
        DynamicObject tracked = material(1L, "5", owner);
        DynamicObject untracked = material(2L, "5", owner);
        // Bills 11 to 13 hold the tracked material and bills 21 to 23 the other one. Price bills
        // carry no isvoucher, so only a tracker row marks them vouchered.
        for (long id = 1; id <= 3; id++) {
            priceBill(10 + id, tracked);
            priceBill(20 + id, untracked);
        }
        // 第三张单据落在第二批
        add("ai_daptracker", "sourcebillid", 13L);

        // One tracked bill makes material 1 vouchered, while material 2 only needs a refresh.
        assertResult(Set.of(2L), Set.of(1L), tracked, untracked);
    }

    private void priceBill(long id, DynamicObject material) {
        add("cal_price_provbill", "id", id, "costaccount", book, "org", calOrg, "bookdate", Date.valueOf(CalRecords.CURRENT_BEGIN),
                "entry", rows(record("material", material.get("masterid"), "owner", owner)));
    }

    @Test
    void newBalanceFlagChoosesTheBalanceTable() {
        DynamicObject inNewBalance = material(1L, "5", owner);
        DynamicObject inOldBalance = material(2L, "5", owner);
        // 1501 equals the period currentPeriod created for book 1001 (500 + 1001), so both balance
        // rows are in the current period.
        DynamicObject period = DataStore.record("id", 1501L);
        add("cal_bal", "costaccount", book, "periodid", period, "material", inNewBalance.get("masterid"));
        add("cal_balance", "costaccount", book, "periodid", period, "material", inOldBalance.get("masterid"));

        // Without new_balance, cal_balance is read and finds material 2; storing the flag switches
        // to cal_bal and finds material 1. In neither case does a balance row mark a material
        // vouchered.
        assertResult(Set.of(2L), Set.of(), inNewBalance, inOldBalance);
        param("new_balance", "true");
        assertResult(Set.of(1L), Set.of(), inNewBalance, inOldBalance);
    }

    @Test
    void findsNothingWithoutPeriodOrKnownStrategy() {
        DynamicObject bookWithoutPeriod = book(1002L, null, calOrg);
        DynamicObject shared = material(1L, "5", owner);
        DynamicObject otherStrategy = material(2L, "6", owner);
        costRecord(bookWithoutPeriod, shared, calOrg, owner, owner, "0");
        // Book 1002 has no current period, so its record is ignored. Strategy "6" is not handled,
        // so material 2 is skipped despite a matching record.
        costRecord(book, otherStrategy, calOrg, owner, owner, "0");

        assertResult(Set.of(), Set.of(), shared, otherStrategy);
    }
}
