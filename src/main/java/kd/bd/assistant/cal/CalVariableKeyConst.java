/*
 * Holds one shared string key constant and has no behavior.
 */
package kd.bd.assistant.cal;

public class CalVariableKeyConst {

    /**
     * 物料计算信息（按库存类别） 刷新范围 key
     *
     */
    public static final String REFRESH_INVENTORY_CATEGORY = "refresh_inventory_category";

}
