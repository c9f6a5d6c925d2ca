/*
 * Reads cost-account control settings from cal_sysctrlentity, where each record holds entry rows
 * that each name a cost account and carry its current and start periods. getSysCtrlEntity loads
 * the record holding a given account and returns that account's entry row, and getCurrentPeriod
 * reads currentperiod from it. getSysPeriods loads every record holding any account in a set and
 * builds a map from account id to current period.
 */
package kd.bd.assistant.cal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间工具类
 *
 **/
public class CalPeriodHelper {
    private static final Log logger = LogFactory.getLog(CalPeriodHelper.class);
    /***
     * 根据账簿获取当前期间信息
     *
     * **/
    public static DynamicObject getCurrentPeriod(Long costAccountID)
    {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        // A null result means no entry row exists for the account, and the caller gets null too.
        if(sysCtrl != null){
            return sysCtrl.getDynamicObject("currentperiod");
        }
        return null;
    }

    public static DynamicObject getSysCtrlEntity(Long costAccountID)
    {
        DynamicObject retValue = null;
        // The filter matches whole records that have at least one entry for this account, so the
        // record's other entries are loaded as well and the loop below must pick out the right
        // one.
        QFilter filter = new QFilter("entry.costaccount.id","=",costAccountID);
        String fields = "org,"
                + "entry.currentperiod,"
                + "entry.startperiod,"
                + "entry.costaccount,"
                + "entry.currentperiod.begindate,"
                + "entry.currentperiod.enddate,"
                + "entry.currentperiod.periodyear,"
                + "entry.currentperiod.periodnumber,"
                + "entry.startperiod.id,"
                + "entry.startperiod.begindate,"
                + "entry.startperiod.enddate,"
                + "entry.calpolicy,"
                + "entry.calpolicy.periodtype,"
                + "entry.isenabled";

        DynamicObject sysPeriod =  BusinessDataServiceHelper.loadSingle("cal_sysctrlentity",fields,new QFilter[]{filter});


        if(sysPeriod == null)
        {

            return null;
        }
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");

        for (int i = 0; i < entrys.size(); i++)
        {
            DynamicObject entryInfo = entrys.get(i);
            long recordCostAccountID =  entryInfo.getLong("costaccount.id");
            // costAccountID is unboxed here, so it must not be null. The first matching entry
            // wins.
            if(costAccountID == recordCostAccountID){
                retValue = entryInfo;
                break;
            }
        }
        // Stays null if the loaded record has no entry for the account.
        return retValue;
    }

    public static Map<Long,DynamicObject> getSysPeriods(Set<Long> costAccountIdSet)
    {

        DynamicObject[] sysPeriod =  loadSysPeriods(costAccountIdSet);
        Map<Long,DynamicObject> periodMap = new HashMap<Long, DynamicObject>();

        // The records may hold entries for accounts outside the set, so each entry is checked
        // against the set again.
        for(DynamicObject period :  sysPeriod) {
            DynamicObjectCollection entrys = period.getDynamicObjectCollection("entry");

            for (DynamicObject entryInfo : entrys) {
                Long recordCostAccountID = entryInfo.getLong("costaccount.id");
                if (costAccountIdSet.contains(recordCostAccountID)) {
                    // If one account appears in more than one entry, the entry read last
                    // overwrites the earlier one. Accounts with no entry are simply absent from
                    // the map.
                    periodMap.put(recordCostAccountID, entryInfo.getDynamicObject("currentperiod"));
                }
            }
        }
        return periodMap;
    }

    private static DynamicObject[] loadSysPeriods(Set<Long> costAccountIdSet)
    {
        // The "in" filter selects every record with an entry for any of the given account ids.
        QFilter filter = new QFilter("entry.costaccount.id","in",costAccountIdSet);
        String fields = "org,"
                +"entry.currentperiod,"
                +"entry.startperiod,"
                +"entry.costaccount,"
                +"entry.currentperiod.begindate,"
                +"entry.currentperiod.enddate,"
                +"entry.startperiod.begindate,"
                +"entry.startperiod.enddate,"
                +"entry.startperiod.periodyear,"
                +"entry.startperiod.periodnumber,"
                +"entry.calpolicy,"
                +"entry.calpolicy.periodtype,"
                +"entry.isenabled";

        return BusinessDataServiceHelper.load("cal_sysctrlentity",fields,new QFilter[]{filter});
    }

}
