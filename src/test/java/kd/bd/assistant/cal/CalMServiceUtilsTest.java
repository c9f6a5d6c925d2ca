/*
 * Checks that each CalMServiceUtils getter reads its own cal_dbparam key, with the store cleared
 * before every test.
 */
package kd.bd.assistant.cal;

import static kd.bd.assistant.cal.CalRecords.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;

class CalMServiceUtilsTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void readsEachParameterFromItsRow() {
        param("refresh_cal_inventory_category", "true");
        param("accountrange_enable", "true");
        param("materialcalinfo_model", "true");
        param("huge_in_batch_size", "200");
        param("new_balance", "true");

        assertTrue(CalMServiceUtils.refreshCalInventoryCategory());
        assertTrue(CalMServiceUtils.enableProfitCenterAccount());
        assertTrue(CalMServiceUtils.check_materialCalInfo_mode());
        assertEquals(200, CalMServiceUtils.getInBatchSize());
        assertTrue(CalMServiceUtils.isNewBalance());
    }

    @Test
    void onlyTheStoredTrueEnablesAFlag() {
        // Only the exact text "true" enables a flag: "TRUE", "1" and a missing row such as
        // new_balance all read false.
        param("refresh_cal_inventory_category", "TRUE");
        param("accountrange_enable", "1");

        assertFalse(CalMServiceUtils.refreshCalInventoryCategory());
        assertFalse(CalMServiceUtils.enableProfitCenterAccount());
        assertFalse(CalMServiceUtils.isNewBalance());
    }

    @Test
    void batchSizeFallsBackWhenNotANumber() {
        // With no row, or with a value that is not a number, the batch size falls back to 4999.
        assertEquals(4999, CalMServiceUtils.getInBatchSize());
        param("huge_in_batch_size", "many");
        assertEquals(4999, CalMServiceUtils.getInBatchSize());
    }
}
