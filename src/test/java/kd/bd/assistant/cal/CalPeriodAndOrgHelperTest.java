/*
 * Tests CalPeriodHelper against one control entity whose rows give each book a current period and
 * a start period, and tests CalOrgHelper against org_relation rows. Book 1001 is current in
 * December and 1002 in November, and both start in November, so the current and start periods can
 * be told apart.
 */
package kd.bd.assistant.cal;

import static kd.bd.assistant.cal.CalRecords.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.DataStore.add;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

class CalPeriodAndOrgHelperTest {

    private DynamicObject november;
    private DynamicObject december;

    @BeforeEach
    void periods() {
        DataStore.clear();
        DynamicObject book1 = add("cal_bd_costaccount", "id", 1001L);
        DynamicObject book2 = add("cal_bd_costaccount", "id", 1002L);
        november = add("bd_period", "id", 511L, "name", "2026年11期");
        december = add("bd_period", "id", 512L, "name", "2026年12期");
        // No org is set on this entity; the helpers are asked by book id only.
        add("cal_sysctrlentity", "id", 1L, "entry", rows(
                record("costaccount", book1, "currentperiod", december, "startperiod", november),
                record("costaccount", book2, "currentperiod", november, "startperiod", november)));
    }

    @Test
    void findsTheCurrentPeriodOfCostBooks() {
        assertEquals(december, CalPeriodHelper.getCurrentPeriod(1001L));
        // getSysCtrlEntity returns the book's row, and the current period is read from that row.
        assertEquals(november, CalPeriodHelper.getSysCtrlEntity(1002L).getDynamicObject("currentperiod"));
        // A book with no row gives null.
        assertNull(CalPeriodHelper.getCurrentPeriod(1003L));
        assertEquals(Map.of(1001L, december, 1002L, november), CalPeriodHelper.getSysPeriods(Set.of(1001L, 1002L)));
    }

    @Test
    void sysPeriodsLeaveOutBooksNotAskedFor() {
        // Book 1001 is left out even though it has a row.
        assertEquals(Map.of(1002L, november), CalPeriodHelper.getSysPeriods(Set.of(1002L)));
    }

    @Test
    void findsTheCostingOrgsOfAStorageOrg() {
        DynamicObject storage = org(100L);
        add("org_relation", "fromviewtype", "05", "fromorg", storage, "toviewtype", "10", "toorg", org(200L));
        add("org_relation", "fromviewtype", "05", "fromorg", storage, "toviewtype", "10", "toorg", org(300L));
        // The "01" row is ignored, and the two "10" targets come back in insertion order.
        add("org_relation", "fromviewtype", "05", "fromorg", storage, "toviewtype", "01", "toorg", org(400L));

        assertEquals(List.of(200L, 300L), CalOrgHelper.getCalOrgByStorageOrgUnit(100L));
    }
}
