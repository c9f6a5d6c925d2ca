package kd.bd.assistant.cal;

/**
 * 成本核算账簿类型
 */
public class CalCostAccountType {


    /**
     * 公司
     */
    public static final String COMPANY = "A";
    /**
     * 集团
     */
    public static final String GROUP = "B";

    /**
     * 利润中心
     */
    public static final String PROFIT_CENTER = "C";

    /**
     * 法人
     */
    public static final String LEGAL_GROUP = "D";

}
