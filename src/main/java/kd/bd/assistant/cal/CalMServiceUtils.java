/*
 * Reads settings from the cal_dbparam parameter table, one key per method, using a single
 * key,value query each time; nothing is held between calls. The boolean methods return true only
 * when the stored value is exactly the string "true", so a missing row, a null value or text such
 * as "TRUE" or "1" gives false. getInBatchSize parses the stored value as an integer and falls
 * back to 4999 when the row is missing or the text cannot be parsed.
 */
package kd.bd.assistant.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalMServiceUtils {
    private static final String REFRESH_CAL_INVENTORY_CATEGORY = "refresh_cal_inventory_category";

    public static boolean refreshCalInventoryCategory() {
        QFilter qFilter = new QFilter("key", "=", REFRESH_CAL_INVENTORY_CATEGORY);
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("cal_dbparam", "key,value", qFilters);
        if (dynamicObject != null) {
            // The literal is on the left, so a null value is simply not equal, and the match is
            // case-sensitive: "True" returns false.
            if ("true".equals(dynamicObject.getString("value"))) {
                return true;
            }
        }
        return false;
    }

    private static String ACCOUNTRANGE_ENABLE = "accountrange_enable";

    public static boolean enableProfitCenterAccount() {
        QFilter qFilter = new QFilter("key", "=", ACCOUNTRANGE_ENABLE);
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("cal_dbparam", "key,value", qFilters);
        if (dynamicObject != null) {
            if ("true".equals(dynamicObject.getString("value"))) {
                return true;
            }
        }
        return false;
    }

    private static String MATERIALCALINFO_MODEL = "materialcalinfo_model";

    public static boolean check_materialCalInfo_mode() {
        QFilter qFilter = new QFilter("key", "=", MATERIALCALINFO_MODEL);
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("cal_dbparam", "key,value", qFilters);
        if (dynamicObject != null) {
            if ("true".equals(dynamicObject.getString("value"))) {
                return true;
            }
        }
        return false;
    }

    private static String HUGE_IN_BATCH_SIZE = "huge_in_batch_size";

    /**
     * Any parsed integer is returned as is, so a stored "0" or "-5" comes back as 0 or -5 and only
     * unparsable text uses the default.
     */
    public static Integer getInBatchSize() {
        QFilter qFilter = new QFilter("key", "=", HUGE_IN_BATCH_SIZE);
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("cal_dbparam", "key,value", qFilters);
        try {
            if (dynamicObject != null) {
                // A null or non-numeric value makes parseInt throw NumberFormatException, which
                // the catch swallows. For example "abc" falls through to return 4999.
                return Integer.parseInt(dynamicObject.getString("value"));
            }
        } catch (Exception e) {
            // 参数值无法解析时使用默认批量大小
        }
        // Reached when no row exists for the key or parsing failed.
        return 4999;
    }

    private static String NEW_BALANCE = "new_balance";

    /**
     * Same pattern: only the stored value "true" enables the new balance (cal_bal), and anything
     * else gives false.
     */
    public static boolean isNewBalance() {
        QFilter qFilter = new QFilter("key", "=", NEW_BALANCE);
        QFilter[] qFilters = new QFilter[] { qFilter };
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("cal_dbparam", "key,value", qFilters);
        if (dynamicObject != null) {
            if ("true".equals(dynamicObject.getString("value"))) {
                return true;
            }
        }
        return false;
    }

}
