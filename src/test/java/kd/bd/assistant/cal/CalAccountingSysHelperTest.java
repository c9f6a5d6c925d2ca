/*
 * Tests CalAccountingSysHelper in both of its modes. In accounting-system mode, a book belongs to
 * an owner only when the book's system pairs that owner with the book's costing org. In
 * profit-center mode, turned on by storing accountrange_enable before the helper is built, books
 * are found through their org and profit-center entries. Each test starts from an empty store with
 * orgs 100, 200 and 300.
 */
package kd.bd.assistant.cal;

import static kd.bd.assistant.cal.CalRecords.book;
import static kd.bd.assistant.cal.CalRecords.org;
import static kd.bd.assistant.cal.CalRecords.param;
import static kd.bd.assistant.cal.CalRecords.system;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.DataStore;

class CalAccountingSysHelperTest {

    private DynamicObject owner;
    private DynamicObject calOrg;
    private DynamicObject otherOrg;

    @BeforeEach
    void orgs() {
        // DataStore is reached through static calls, so it is cleared before every test to keep
        // rows from carrying over.
        DataStore.clear();
        owner = org(100L);
        calOrg = org(200L);
        otherOrg = org(300L);
    }

    @Test
    void findsCostBooksAndCostingOrgsOfAnOwner() {
        DynamicObject system = system(10L, "SYS01", owner, calOrg);
        book(1001L, system, calOrg, owner);

        CalAccountingSysHelper helper = new CalAccountingSysHelper();
        assertEquals(Set.of(1001L), helper.getCostAccounts(100L));
        assertEquals(Set.of(200L), helper.getCalOrgIds(100L));
    }

    @Test
    void accountingSystemModeMatchesOnlyTheListedPairs() {
        DynamicObject system = system(10L, "SYS01", owner, calOrg);
        DynamicObject otherSystem = system(20L, "SYS02", otherOrg, otherOrg);
        book(1001L, system, calOrg, owner);
        // 1002's costing org 300 is not the org paired with owner 100, and 1003's system lists
        // only org 300. 1004 matches through its system and costing org although its org entry
        // names only 500. So owner 100 gets 1001 and 1004.
        book(1002L, system, otherOrg, owner);
        book(1003L, otherSystem, calOrg, owner);
        book(1004L, system, calOrg, org(500L));

        CalAccountingSysHelper helper = new CalAccountingSysHelper();
        assertEquals(Set.of(1001L, 1004L), helper.getCostAccounts(100L));
        // 没有核算体系的货主找不到账簿，即使账簿的组织分录有它
        assertTrue(helper.getCostAccounts(500L).isEmpty());
        assertTrue(helper.getCalOrgIds(null).isEmpty());
        // A null or zero org id gives an empty set rather than failing.
        assertTrue(helper.getCalOrgIds(0L).isEmpty());
    }

    @Test
    void profitCenterModeMatchesLegalOrgFirst() {
        param("accountrange_enable", "true");
        // No system is needed in this mode; 1001 lists owner 100 in its org entry.
        book(1001L, null, calOrg, owner);
        DynamicObject profitBook = book(1002L, null, otherOrg);
        profitBook.set("profitcenterentry", rows(record("profitcenter", owner), record("profitcenter", otherOrg)));

        CalAccountingSysHelper helper = new CalAccountingSysHelper();
        // Owner 100 is also in 1002's profit-center entry, yet only 1001 comes back, so a match in
        // the org entry takes precedence.
        assertEquals(Set.of(1001L), helper.getCostAccounts(100L));
        assertEquals(Set.of(1002L), helper.getCostAccounts(300L));
        // 300 is found only through 1002's profit-center entry, and 300 is also that book's
        // costing org.
        assertEquals(Set.of(300L), helper.getCalOrgIds(300L));
    }

    @Test
    void listsAccountingSystemsOfAnOwnerInBothModes() {
        DynamicObject second = system(20L, "SYS02", owner, otherOrg);
        // SYS02 is added first, yet the result comes back ordered by number, SYS01 then SYS02.
        DynamicObject first = system(10L, "SYS01", owner, calOrg);
        DynamicObject groupBook = book(1002L, second, otherOrg, owner);
        // Group cost type "B" keeps this book out of the profit-center result below.
        groupBook.set("booktype", record("id", 2L, "groupcosttype", "B"));
        book(1001L, first, calOrg, owner);

        DynamicObjectCollection systems = new CalAccountingSysHelper().getAccountingSysCollsByOwner(100L, null);
        assertEquals(List.of("SYS01", "SYS02"), systems.stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        // calorgid is the bizacctorg of the owner's row, 200 for SYS01.
        assertEquals(200L, systems.get(0).getLong("calorgid"));
        assertEquals("ORG100", systems.get(0).getString("bizorgentry.bizorg.number"));

        param("accountrange_enable", "true");
        // Columns naming the system's owner rows are answered from the book's org entry, so
        // ownerid is 100 and the number is ORG100.
        DynamicObjectCollection books = new CalAccountingSysHelper()
                .getAccountingSysCollsByOwner(100L, "id,calorg,bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number");
        // 只取公司类账簿，核算体系的列改为账簿组织分录的列
        assertEquals(1, books.size());
        assertEquals(200L, books.get(0).getLong("calorg"));
        assertEquals(100L, books.get(0).getLong("ownerid"));
        assertEquals("ORG100", books.get(0).getString("bizorgentry.bizorg.number"));
    }

    @Test
    void translatesOnlyExactAccountingSystemFields() {
        CalAccountingSysHelper helper = new CalAccountingSysHelper();
        // Only exact field names are rewritten; the last column keeps its leading space and is
        // left as it was.
        assertEquals("id,orgentry.org as bizorgentry.bizorg,orgentry.org.number as bizorgentry.bizacctorg.number, bizorgentry.bizorg",
                helper.getTranslateField("id,bizorgentry.bizorg,bizorgentry.bizacctorg.number, bizorgentry.bizorg"));
        // Empty input returns empty, and null returns null.
        assertEquals("", helper.getTranslateField(""));
        assertNull(helper.getTranslateField(null));
    }
}
