/*
 * Loads a small, linked set of rows into DataStore, then calls each assistant helper in turn and
 * prints what it returns. Each section adds the rows its helper reads just before the call. Later
 * sections reuse earlier rows: the three orgs feed the accounting system and the books, the books
 * feed the control entry and the cost documents, and the project kinds feed the status flow and
 * the tree. Order matters in two places. The profit-center flag is stored between building the two
 * CalAccountingSysHelper instances. The control entry must exist before material validation,
 * because a book without a current period yields nothing.
 */
package kd.bd.assistant.example;

import static standin.DataStore.add;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.sql.Date;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.cal.CalAccountingSysHelper;
import kd.bd.assistant.cal.CalMServiceUtils;
import kd.bd.assistant.cal.CalOrgHelper;
import kd.bd.assistant.cal.CalPeriodHelper;
import kd.bd.assistant.cal.MaterialCalUpdateHelper;
import kd.bd.assistant.project.sdk.impl.ProLimitAddOnDetailPlugin;
import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;
import kd.bd.assistant.project.statusflow.helper.StatusFlowDataBuilder;
import kd.bd.assistant.project.statusflow.model.CategoryModel;
import kd.bd.assistant.project.statusflow.model.FlowDataModel;
import kd.bd.assistant.project.statusflow.model.NodeModel;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel;
import kd.bd.assistant.project.statusflow.model.RuleModel;
import kd.bd.assistant.projectkind.ProjectKindTreeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 示例：向平台替身的内存数据中放入一小套数据，依次调用各业务助手并打印结果
 */
public class AssistantExample {

    public static void main(String[] args) {
        // 组织：华东公司（货主、库存组织）、华东成本中心（核算组织）、华南公司
        DynamicObject east = add("bos_org", "id", 100L, "number", "HD", "name", "华东公司");
        DynamicObject costCenter = add("bos_org", "id", 200L, "number", "HDCB", "name", "华东成本中心");
        DynamicObject south = add("bos_org", "id", 300L, "number", "HN", "name", "华南公司");

        System.out.println("== 1. 核算参数 ==");
        add("cal_dbparam", "key", "refresh_cal_inventory_category", "value", "true");
        add("cal_dbparam", "key", "materialcalinfo_model", "value", "false");
        add("cal_dbparam", "key", "huge_in_batch_size", "value", "500");
        add("cal_dbparam", "key", "new_balance", "value", "true");
        // Only an exact stored "true" turns a flag on, and accountrange_enable is not stored yet,
        // so the profit-center flag prints false here. The batch size reads 500 instead of its
        // fallback of 4999.
        System.out.println("刷新库存类别=" + CalMServiceUtils.refreshCalInventoryCategory()
                + " 利润中心核算=" + CalMServiceUtils.enableProfitCenterAccount()
                + " 物料核算信息模式=" + CalMServiceUtils.check_materialCalInfo_mode()
                + " IN批量=" + CalMServiceUtils.getInBatchSize()
                + " 新平衡表=" + CalMServiceUtils.isNewBalance());

        // 核算体系：华东公司由华东成本中心核算
        DynamicObject system = add("bd_accountingsys", "id", 10L, "number", "SYS01", "name", "主核算体系",
                "bizorgentry", rows(record("bizorg", east, "bizacctorg", costCenter)));
        // 成本账簿：CA01 属于核算体系的组合；CA02 由华南公司核算，且为集团账簿
        DynamicObject book1 = add("cal_bd_costaccount", "id", 1001L, "number", "CA01", "enable", true,
                "calsystem", system, "calorg", costCenter, "booktype", record("id", 1L, "groupcosttype", "A"),
                "orgentry", rows(record("org", east)), "profitcenterentry", rows());
        // CA02 is costed by south (300), which is not the org paired with east in the system, so
        // accounting-system mode leaves it out even though its org entry lists east. Its group
        // cost type "B" also keeps it out of the profit-center book queries, which keep type "A"
        // books.
        DynamicObject book2 = add("cal_bd_costaccount", "id", 1002L, "number", "CA02", "enable", true,
                "calsystem", system, "calorg", south, "booktype", record("id", 2L, "groupcosttype", "B"),
                "orgentry", rows(record("org", east)), "profitcenterentry", rows());

        System.out.println("== 2. 货主的成本账簿与核算组织 ==");
        // Built before accountrange_enable is stored. It is still printed as accounting-system
        // mode below, so the example relies on a helper keeping the mode it saw when it was
        // constructed.
        CalAccountingSysHelper sysHelper = new CalAccountingSysHelper();
        System.out.println("核算体系模式：账簿=" + sysHelper.getCostAccounts(100L) + " 核算组织=" + sysHelper.getCalOrgIds(100L));
        // Stored only after sysHelper exists, so a fresh helper is needed to pick it up.
        add("cal_dbparam", "key", "accountrange_enable", "value", "true");
        CalAccountingSysHelper profitHelper = new CalAccountingSysHelper();
        System.out.println("利润中心模式：账簿=" + profitHelper.getCostAccounts(100L) + " 核算组织=" + profitHelper.getCalOrgIds(100L));

        System.out.println("== 3. 货主的核算体系 ==");
        // A null column list makes the helper use its default columns, which per its tests include
        // calorgid and bizorgentry.bizorg.number.
        System.out.println("核算体系模式，默认列：" + sysHelper.getAccountingSysCollsByOwner(100L, null));
        System.out.println("利润中心模式，默认列：" + profitHelper.getAccountingSysCollsByOwner(100L, null));
        // getTranslateField rewrites only columns that exactly match an accounting-system field,
        // mapping them onto the book's orgentry, so the printed string shows which of these four
        // were matched.
        String columns = "id,number,bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number";
        System.out.println("利润中心模式，列 " + columns + " 转为 " + profitHelper.getTranslateField(columns) + "：");
        System.out.println("  " + profitHelper.getAccountingSysCollsByOwner(100L, columns));

        System.out.println("== 4. 成本账簿当前期间 ==");
        DynamicObject start = add("bd_period", "id", 511L, "name", "2026年11期", "begindate", Date.valueOf("2026-11-01"),
                "enddate", Date.valueOf("2026-11-30"), "periodyear", 2026, "periodnumber", 11);
        DynamicObject current = add("bd_period", "id", 512L, "name", "2026年12期", "begindate", Date.valueOf("2026-12-01"),
                "enddate", Date.valueOf("2026-12-31"), "periodyear", 2026, "periodnumber", 12);
        // One control entry for costCenter has a row per book. CA01's current period is December
        // and CA02's is November, and both start in November; material validation below depends on
        // these current periods.
        add("cal_sysctrlentity", "id", 1L, "org", costCenter, "entry", rows(
                record("costaccount", book1, "currentperiod", current, "startperiod", start, "isenabled", true),
                record("costaccount", book2, "currentperiod", start, "startperiod", start, "isenabled", true)));
        // getCurrentPeriod gives null for a book without a control row, so the chained getString
        // relies on the row added above.
        System.out.println("CA01 当前期间：" + CalPeriodHelper.getCurrentPeriod(1001L).getString("name"));
        System.out.println("CA02 启用分录的起始期间：" + CalPeriodHelper.getSysCtrlEntity(1002L).getDynamicObject("startperiod").getString("name"));
        // Only the books in the set become keys, and each maps to its current period rather than
        // its start period: CA01 to December, CA02 to November.
        Map<Long, DynamicObject> periods = CalPeriodHelper.getSysPeriods(Set.of(1001L, 1002L));
        periods.forEach((book, period) -> System.out.println("账簿 " + book + " 当前期间：" + period.getString("name")));

        System.out.println("== 5. 库存组织对应的核算组织 ==");
        // Only relations whose target view type is "10" count; the helper's test ignores a "01"
        // row. This row ties east to costCenter.
        add("org_relation", "fromviewtype", "05", "fromorg", east, "toviewtype", "10", "toorg", costCenter);
        // Returns a list of costing org ids, here one entry, 200.
        System.out.println("华东公司 -> " + CalOrgHelper.getCalOrgByStorageOrgUnit(100L));

        System.out.println("== 6. 物料变更校验 ==");
        // 私有物料：华东公司创建，CA01 有未生成凭证的成本记录
        DynamicObject privateMaterial = record("id", 9001L, "number", "M001", "ctrlstrategy", "7",
                "createorg", east, "masterid", record("id", 7001L));
        // Rows reference master id 7001, not material id 9001, while validate reports material
        // ids. The 5 December book date lies in CA01's December period, and isvoucher "0" leaves
        // the record unvouchered.
        add("cal_costrecord_subentity", "id", 1L, "costaccount", book1, "calorg", costCenter, "storageorgunit", east,
                "bookdate", Date.valueOf("2026-12-05"), "isvoucher", "0",
                "entry", rows(record("material", record("id", 7001L), "owner", east, "storageorgunit", east)));
        // 共享物料：CA02 的成本调整单已生成凭证
        DynamicObject sharedMaterial = record("id", 9002L, "number", "M002", "ctrlstrategy", "5",
                "createorg", south, "masterid", record("id", 7002L));
        // Cost adjustments keep their rows under entryentity, not entry. The 20 November book date
        // lies in CA02's November current period, and isvoucher "1" marks it vouchered.
        add("cal_costadjust_subentity", "id", 2L, "costaccount", book2, "calorg", south,
                "bookdate", Date.valueOf("2026-11-20"), "isvoucher", "1",
                "entryentity", rows(record("material", record("id", 7002L), "owner", south, "storageorgunit", south)));
        // The helper's tests expect a single-entry map: the key holds material ids whose cost data
        // needs a refresh, and the value holds ids with vouchered data. A material can appear in
        // both.
        Map<Set<Long>, Set<Long>> checked = new MaterialCalUpdateHelper().validate(new DynamicObject[]{privateMaterial, sharedMaterial});
        checked.forEach((refresh, vouchered) -> System.out.println("需要刷新=" + refresh + " 已生成凭证=" + vouchered));

        // 项目分类：建造类 > 房建（华东公司私有）、研发类（共享）、建造类 > 市政（华南公司私有）
        DynamicObject build = add("bd_projectkind", "id", 1L, "number", "JZ", "name", "建造类", "longnumber", "JZ",
                "enable", "1", "status", "C", "createorg", east, "ctrlstrategy", "7", "createtime", Date.valueOf("2026-01-01"));
        // longnumber joins the parent's number and the own number with "!", and parent points at
        // the JZ row.
        add("bd_projectkind", "id", 2L, "number", "JZ01", "name", "房建", "longnumber", "JZ!JZ01", "parent", build,
                "enable", "1", "status", "C", "createorg", east, "ctrlstrategy", "7", "createtime", Date.valueOf("2026-02-01"));
        add("bd_projectkind", "id", 3L, "number", "YF", "name", "研发类", "longnumber", "YF",
                "enable", "1", "status", "C", "createorg", south, "ctrlstrategy", "5", "createtime", Date.valueOf("2026-03-01"));
        // Private to south, yet placed under a kind created by east; section 8 prints which kinds
        // each org gets.
        add("bd_projectkind", "id", 4L, "number", "JZ02", "name", "市政", "longnumber", "JZ!JZ02", "parent", build,
                "enable", "1", "status", "C", "createorg", south, "ctrlstrategy", "7", "createtime", Date.valueOf("2026-04-01"));

        System.out.println("== 7. 项目状态流转 ==");
        // Statuses with no project kind make up the general category.
        DynamicObject approve = status(11L, "S01", "立项", true, null);
        DynamicObject running = status(12L, "S02", "执行中", true, null);
        DynamicObject done = status(13L, "S03", "完工", true, null);
        DynamicObject closed = status(14L, "S04", "关闭", true, null);
        // S05 is reached only as a second target below, so, as in the builder's general-flow test,
        // it sits off the main path as a branch node.
        DynamicObject paused = status(15L, "S05", "暂停", false, null);
        DynamicObject design = status(21L, "K01", "设计", false, build);
        DynamicObject construct = status(22L, "K02", "施工", false, build);
        // set returns the same object, so the status is stored and disabled in one expression.
        DynamicObject check = status(23L, "K03", "验收", false, build).set("enable", "0");
        // The first target of each status is the step the main path follows in the builder's
        // tests; the other targets become branch or backward edges.
        next(approve, running, paused);
        next(running, done, paused);
        next(done, closed, running);
        next(paused, running);
        next(design, construct);
        // K02's first target is the general 关闭, so the 建造类 main path ends in a general status, as
        // in the category-tab test.
        next(construct, closed, check);
        // A null category falls back to the general tab, as a blank one does in the tests.
        print(StatusFlowDataBuilder.buildInitData(null));
        // "1" is the id of 建造类, so that tab is marked active and its statuses are drawn.
        print(StatusFlowDataBuilder.buildSwitchTabData("1"));

        System.out.println("== 8. 项目分类树 ==");
        ProjectKindTreeService treeService = new ProjectKindTreeService();
        System.out.println("华东公司（显示编码）：");
        // The label above treats true as showing numbers in the node text; each root is printed
        // with its subtree indented.
        treeService.getChildNode(100L, true).forEach(node -> print(node, "  "));
        System.out.println("华东公司与华南公司：");
        treeService.getChildNodeByOrgList(Arrays.asList(100L, 300L), false).forEach(node -> print(node, "  "));

        System.out.println("== 9. 项目 SDK 增行限制 ==");
        IProLimitAddOnDetailPlugin plugin = new ProLimitAddOnDetailPlugin();
        System.out.println("仅允许在明细上增行：" + plugin.limitOnlyAddOnDetail());
    }

    /**
     * Direction "1" reads nextstatus as allowed targets, while the builder's tests show "0"
     * turning it into a deny list. nextstatus starts empty so that next can append to it.
     */
    private static DynamicObject status(long id, String number, String name, boolean preset, DynamicObject kind) {
        return add("bd_projectstatus", "id", id, "number", number, "name", name, "issys", preset,
                "direction", "1", "enable", "1", "projectkind", kind, "nextstatus", rows());
    }

    /**
     * Each target is wrapped in a row under fbasedataid and appended in argument order, and that
     * order decides the main path.
     */
    private static void next(DynamicObject status, DynamicObject... targets) {
        for (DynamicObject target : targets) {
            status.getDynamicObjectCollection("nextstatus").add(record("fbasedataid", target));
        }
    }

    private static void print(ProjectStatusFlowModel model) {
        StringBuilder tabs = new StringBuilder();
        for (CategoryModel category : model.getCategories()) {
            // The active tab is shown in brackets.
            tabs.append(category.isActive() ? " [" + category.getName() + "]" : " " + category.getName());
        }
        System.out.println(model.getOperate() + " 分类:" + tabs);
        FlowDataModel flow = model.getFlowData();
        for (NodeModel node : flow.getNodes()) {
            System.out.println("  节点 " + node.getName() + " order=" + node.getOrder() + " type=" + node.getType());
        }
        System.out.println("  流转 " + flow.getTransitions());
        for (RuleModel rule : flow.getRules()) {
            System.out.println("  规则 " + rule.getText());
        }
        System.out.println("  提示 " + flow.getNote());
    }

    /**
     * Prints depth-first, adding two spaces of indent per level.
     */
    private static void print(TreeNode node, String indent) {
        System.out.println(indent + node.getText() + " (" + node.getLongNumber() + ")");
        // A null child list is treated as a leaf.
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> print(child, indent + "  "));
        }
    }
}
