/*
 * Builds the server-side data for a project-status flow chart. It produces a tab list of project
 * categories and, for one selected category, the nodes, transitions, rule texts and a note. Both
 * public builders turn a blank category id into the general one and then call buildCategories and
 * buildFlowData. buildFlowData runs a fixed pipeline: queryStatusData loads statuses and their
 * next-status numbers, buildAllNodes wraps them as NodeModel objects, and topoSortAssignOrder
 * mutates those same node objects (order, isBranch, isEnd, type). buildTransitions then classifies
 * edges from those fields, and buildRules summarises the edges. Query failures are caught and
 * logged, and the result becomes shorter or empty instead of an exception reaching the caller.
 */
package kd.bd.assistant.project.statusflow.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.project.statusflow.model.CategoryModel;
import kd.bd.assistant.project.statusflow.model.FlowDataModel;
import kd.bd.assistant.project.statusflow.model.NodeModel;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel;
import kd.bd.assistant.project.statusflow.model.RuleModel;
import kd.bd.assistant.project.statusflow.model.TransitionModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目状态流转 - 服务端数据构建器
 *
 * <p>核心功能：
 * <ul>
 *   <li>从数据库查询各项目分类的状态和流转配置数据</li>
 *   <li>识别起点、终点和主流程节点（分配 order 顺序值）与分支节点</li>
 *   <li>生成流转关系数据（forward / backward / branch / isolated）</li>
 *   <li>自动生成业务规则描述（主流程、分支、回退操作、终点状态）</li>
 * </ul>
 *
 * <p>数据来源：
 * <ul>
 *   <li>实体 bd_projectstatus — 项目状态配置（名称、编码、是否预设、项目分类、方向）</li>
 *   <li>每个状态的 `nextstatus` 字段 — 可流转到的下一状态列表</li>
 *   <li>实体 bd_projectkind — 项目分类（用于构建 Tab 切换）</li>
 * </ul>
 */
public class StatusFlowDataBuilder {

    /**
     * Used for info-level tracing of each build step and for warnings when one status's
     * next-status list cannot be read.
     */
    private static final Log logger = LogFactory.getLog(StatusFlowDataBuilder.class);

    /** 项目状态实体编码 */
    private static final String ENTITY_PROJ_STATUS = "bd_projectstatus";

    /** 项目分类实体编码 */
    private static final String ENTITY_PROJ_CATEGORY = "bd_projectkind";

    /** 字段：项目分类 */
    private static final String FIELD_CATEGORY = "projectkind";

    /** 字段：可流转到的下一状态 */
    private static final String FIELD_NEXT_STATUS = "nextstatus";

    /** 字段：是否系统预设 */
    private static final String FIELD_IS_PRESET = "issys";

    /** 通用分类标识（项目分类=0 的状态属于"通用"分类） */
    private static final String GENERAL_CATEGORY_ID = "general";

    /**
     * Looked up on every call rather than stored in a constant, so the label comes from the
     * resource lookup at call time and not at class initialisation.
     */
    private static String getGeneralCategoryName() {
        return ResManager.loadKDString("通用", "StatusFlowDataBuilder_0", "bd-assistant-business");
    }

    /** 失败状态编码（不参与流程图展示） */
    private static final String STATUS_FAILED_S = "FAILED_S";

    // ==================== 内部数据结构 ====================

    /**
     * 状态项内部模型
     */
    private static class StatusItem {
        /** 状态记录ID */
        private final String id;
        /** 状态编码 */
        private final String number;
        /** 状态名称 */
        private final String name;
        /** 是否系统预设（true=系统内置状态，false=用户自定义状态） */
        private final boolean isPreset;
        /** 方向标记（"0" 表示 nextstatus 为禁止流转列表，该节点不参与出边连线） */
        private String direction;
        /** 此状态可流转到的下一个状态列表（存储目标状态的编码） */
        private List<String> nextStatuses;
        /** 是否为跨分类引用补全的节点 */
        private boolean crossCategory;

        /**
         * nextStatuses starts as an empty mutable list that queryStatusData fills in place through
         * getNextStatuses(). It may later be replaced whole by setNextStatuses for direction "0".
         * crossCategory starts false and only the cross-category fill step sets it.
         */
        StatusItem(String id, String number, String name, boolean isPreset, String direction) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.isPreset = isPreset;
            this.direction = direction;
            this.nextStatuses = new ArrayList<>();
            this.crossCategory = false;
        }

        /**
         * getNextStatuses hands out the live list, so the add and iterator-remove steps in
         * queryStatusData change the item itself.
         */
        String getId() { return id; }
        String getNumber() { return number; }
        String getName() { return name; }
        boolean getIsPreset() { return isPreset; }
        String getDirection() { return direction; }
        List<String> getNextStatuses() { return nextStatuses; }
        boolean isCrossCategory() { return crossCategory; }

        void setDirection(String direction) { this.direction = direction; }
        void setNextStatuses(List<String> nextStatuses) { this.nextStatuses = nextStatuses; }
        void setCrossCategory(boolean crossCategory) { this.crossCategory = crossCategory; }
    }

    /**
     * 构建初始化数据（首次加载时调用）
     * <p>依次调用内部方法构建分类列表和流程图数据，最终组装为完整模型返回</p>
     *
     * @param categoryId 当前选中的分类ID（为空时默认使用"通用"分类）
     * @return ProjectStatusFlowModel 包含分类列表、流程图数据的完整模型
     */
    public static ProjectStatusFlowModel buildInitData(String categoryId) {
        // A null or blank id becomes "general". Any other value is passed on unchecked, and a
        // non-numeric id later fails Long.parseLong inside queryStatusData; that failure is caught
        // there and yields an empty chart.
        String activeCategoryId = StringUtils.isBlank(categoryId) ? GENERAL_CATEGORY_ID : categoryId;

        ProjectStatusFlowModel model = new ProjectStatusFlowModel();
        // The "initData" tag is the only difference from buildSwitchTabData, which sets
        // "switchTab" and otherwise builds the same categories and flow data.
        model.setOperate("initData");
        model.setCategories(buildCategories(activeCategoryId));
        model.setFlowData(buildFlowData(activeCategoryId));
        return model;
    }

    /**
     * 构建切换分类Tab的数据
     * <p>用户切换分类Tab时调用，构建分类列表和指定分类的流程图数据</p>
     *
     * @param categoryId 目标分类ID（为空时默认使用"通用"分类）
     * @return ProjectStatusFlowModel 包含分类列表和目标分类对应流程图数据的模型
     */
    public static ProjectStatusFlowModel buildSwitchTabData(String categoryId) {
        // Same blank-to-general rule as buildInitData, so both entry points resolve an empty id
        // identically.
        String activeCategoryId = StringUtils.isBlank(categoryId) ? GENERAL_CATEGORY_ID : categoryId;

        ProjectStatusFlowModel model = new ProjectStatusFlowModel();
        model.setOperate("switchTab");
        model.setCategories(buildCategories(activeCategoryId));
        model.setFlowData(buildFlowData(activeCategoryId));
        return model;
    }

    // ==================== 分类数据构建 ====================

    /**
     * 构建分类列表
     * <p>查询 bd_projectkind 实体中已启用且已审核的项目分类，前端渲染为 Tab 导航项</p>
     *
     * @param activeCategoryId 当前激活的分类ID
     * @return 分类列表（"通用"分类置首，其余按创建时间倒序追加）
     */
    private static List<CategoryModel> buildCategories(String activeCategoryId) {
        List<CategoryModel> categories = new ArrayList<>();
        // The general tab is added first and unconditionally, and marked active only when the
        // resolved id is "general". The returned list therefore holds at least one entry even when
        // both queries below fail.
        categories.add(new CategoryModel(GENERAL_CATEGORY_ID, getGeneralCategoryName(), GENERAL_CATEGORY_ID.equals(activeCategoryId)));

        // 预查询：获取配置了项目状态的分类ID集合（用于 Tab 过滤，仅展示有关联状态的分类）
        Set<String> categoriesWithStatus = null; // null=不过滤
        // The pre-query collects the category id of every enabled status. If it throws, the set is
        // reset to null, which the loop below reads as "no filtering", so a failure shows more
        // tabs instead of fewer.
        try {
            categoriesWithStatus = new HashSet<>();
            QFilter statusEnable = new QFilter("enable", "=", "1");
            try (DataSet statusDs = QueryServiceHelper.queryDataSet(
                    "StatusFlowDataBuilder_categoriesWithStatus",
                    ENTITY_PROJ_STATUS, "projectkind.id",
                    new QFilter[]{statusEnable}, null)) {
                for (Row row : statusDs) {
                    String catId = row.getString("projectkind.id");
                    // Blank category ids are not added, so such rows never make a tab visible.
                    if (StringUtils.isNotBlank(catId)) {
                        categoriesWithStatus.add(catId);
                    }
                }
            }
            logger.info("buildCategories 有已启用项目状态的分类数: {}", categoriesWithStatus.size());
        } catch (Exception ex) {
            logger.info("预查询分类关联状态失败，不做过滤", ex);
            categoriesWithStatus = null; // 不过滤，保留所有分类
        }

        try {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 仅查询已审核（status=C）的分类
            QFilter statusFilter = new QFilter("status", "=", "C");
            // Only enabled categories whose status is C are read, newest created first, and they
            // are appended after the general tab in that order.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "StatusFlowDataBuilder_buildCategories",
                    ENTITY_PROJ_CATEGORY, "id,number,name",
                    new QFilter[]{enableFilter, statusFilter}, "createtime desc")) {
                for (Row row : ds) {
                    String id = row.getString("id");
                    String name = row.getString("name");
                    // 过滤：跳过未配置项目状态的分类
                    if (categoriesWithStatus != null && !categoriesWithStatus.contains(id)) {
                        continue;
                    }
                    // The active flag is an exact string match between the row id and the
                    // requested id.
                    categories.add(new CategoryModel(id, name, id.equals(activeCategoryId)));
                }
            }
        } catch (Exception ex) {
            // 分类查询异常不阻断流程图展示，仅输出"通用"分类
            logger.info("查询项目分类失败，仅显示通用分类。entity=" + ENTITY_PROJ_CATEGORY, ex);
        }

        return categories;
    }

    // ==================== 流程图数据构建 ====================

    /**
     * 构建流程图数据
     * <p>从数据库查询状态和流转数据后，依次执行节点构建 → 起点终点识别与 order 分配
     * → 流转关系构建 → 业务规则构建</p>
     *
     * @param categoryId 分类ID（"general"表示通用分类，其他为 bd_projectkind 的记录ID）
     * @return FlowDataModel 包含状态节点、流转关系、业务规则的流程图完整数据
     */
    private static FlowDataModel buildFlowData(String categoryId) {
        // 1. 从数据库查询状态和流转数据
        List<StatusItem> statusList = queryStatusData(categoryId);
        // No statuses (including the case where the query failed) yields empty lists and a null
        // note rather than a null model, so the caller can still render an empty chart.
        if (statusList.isEmpty()) {
            FlowDataModel flowData = new FlowDataModel();
            flowData.setNodes(new ArrayList<>());
            flowData.setTransitions(new ArrayList<>());
            flowData.setRules(new ArrayList<>());
            flowData.setNote(null);
            return flowData;
        }

        // 2. 构建所有状态节点（type/order 待后续填充）
        List<NodeModel> nodes = buildAllNodes(statusList);

        // 3. 起点终点识别 + order 分配
        //    直接在 nodes 上设置 order、isBranch、isEnd 和 type，返回环路警告列表
        List<String> cycleWarnings = topoSortAssignOrder(nodes, statusList);

        // 4. 构建流转关系
        List<TransitionModel> transitions = buildTransitions(nodes, statusList);

        // 5. 构建业务规则
        boolean hasCustomNodes = nodes.stream().anyMatch(NodeModel::getIsCustom);
        // The order of steps matters. topoSortAssignOrder must run before buildTransitions because
        // inferTransitionType reads order and isBranch, and buildRules reads the transition types
        // produced there. hasCustomNodes is true when any status is not preset.
        List<RuleModel> rules = buildRules(transitions, nodes, hasCustomNodes);

        // 6. 将环路警告追加到规则描述区
        for (String warning : cycleWarnings) {
            // Each warning becomes a red rule placed after all generated rules.
            rules.add(new RuleModel(warning, "#ef4444"));
        }

        // 7. 提示语
        String note = hasCustomNodes
                ? ResManager.loadKDString("* 自定义状态插入主流程，具体流转由状态配置决定", "StatusFlowDataBuilder_1", "bd-assistant-business")
                : null;
        if (!cycleWarnings.isEmpty()) {
            String cycleNote = ResManager.loadKDString("⚠ 检测到状态流转环路，已自动断开显示", "StatusFlowDataBuilder_2", "bd-assistant-business");
            // When both notes apply they are joined with a newline, the custom-status note first
            // and the cycle note second.
            note = (note != null) ? note + "\n" + cycleNote : cycleNote;
        }

        FlowDataModel flowData = new FlowDataModel();
        flowData.setNodes(nodes);
        flowData.setTransitions(transitions);
        flowData.setRules(rules);
        flowData.setNote(note);

        // Logs the full transition list for the category at info level.
        logger.info("buildFlowData 分类={} 生成 transitions: {}", categoryId, transitions);
        return flowData;
    }

    /**
     * 从数据库查询项目状态及流转数据
     * <p>按项目分类过滤，查询所有启用状态及其"可流转到的下一状态"，并补全跨分类引用的状态</p>
     *
     * @param categoryId 分类ID（"general"表示通用分类，其他为具体分类的记录ID）
     * @return StatusItem 列表（本分类状态按编码排序，跨分类补全的状态追加在后）
     */
    private static List<StatusItem> queryStatusData(String categoryId) {
        // result is filled only by the final addAll inside the try. A failure at any step,
        // including the cross-category steps, therefore returns no statuses at all rather than a
        // partial list.
        List<StatusItem> result = new ArrayList<>();

        try {
            // FAILED_S is excluded here as a node and is dropped again wherever it appears as a
            // next status below, so it never enters the chart.
            QFilter notFailed = new QFilter("number", "!=", STATUS_FAILED_S);
            QFilter enableFilter = new QFilter("enable", "=", "1");

            // 查询项目状态：名称、编码、是否系统预设、方向（排除失败状态）
            // 分类Tab：仅查询当前分类的状态，跨分类引用在后续补全
            List<QFilter> filters = new ArrayList<>(Arrays.asList(notFailed, enableFilter));
            // A specific category id must parse as a Long; otherwise the outer catch returns an
            // empty list. "general" selects only statuses whose category is 0.
            if (!GENERAL_CATEGORY_ID.equals(categoryId)) {
                filters.add(new QFilter(FIELD_CATEGORY, "=", Long.parseLong(categoryId)));
            } else {
                // "通用"分类：仅显示分类=0 的状态
                filters.add(new QFilter(FIELD_CATEGORY, "=", 0L));
            }

            String selectFields = "id,number,name" +
                    ",issys,direction";

            // 使用 LinkedHashMap 保持结果顺序（按 number 排序）
            Map<String, StatusItem> statusMap = new LinkedHashMap<>();
            // Rows come ordered by number, and the map keeps that order. Because the map is keyed
            // by number, only the first row of a repeated number is kept, and rows with a blank
            // number are skipped.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "StatusFlowDataBuilder_queryStatusData",
                    ENTITY_PROJ_STATUS, selectFields,
                    filters.toArray(new QFilter[0]), "number")) {
                for (Row row : ds) {
                    String number = row.getString("number");
                    if (StringUtils.isBlank(number) || statusMap.containsKey(number)) {
                        continue;
                    }
                    statusMap.put(number, new StatusItem(
                            row.getString("id"),
                            number,
                            row.getString("name"),
                            row.getBoolean("issys"),
                            row.getString("direction")));
                }
            }

            // 批量查询每个状态的"可流转到的下一状态"
            // 提取所有状态ID，使用 QFilter(in) 一次性加载
            List<Long> statusIds = new ArrayList<>();
            // An id that cannot be parsed as a Long is logged and skipped, so that status keeps an
            // empty next-status list.
            for (StatusItem item : statusMap.values()) {
                if (StringUtils.isNotBlank(item.getId())) {
                    try {
                        statusIds.add(Long.parseLong(item.getId()));
                    } catch (NumberFormatException nfe) {
                        logger.info("状态 ID 无法解析为 Long: id={}", item.getId());
                    }
                }
            }

            if (!statusIds.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", statusIds);
                // One load fetches every listed status with only its number and the next-status
                // collection. Each loaded object is matched back to statusMap by number, and
                // objects with no match are ignored.
                DynamicObject[] statusObjects = BusinessDataServiceHelper.load(
                        ENTITY_PROJ_STATUS,
                        "number," + FIELD_NEXT_STATUS + "," + FIELD_NEXT_STATUS + ".number",
                        new QFilter[]{idFilter});

                for (DynamicObject obj : statusObjects) {
                    try {
                        if (obj == null) {
                            continue;
                        }
                        String number = obj.getString("number");
                        StatusItem item = statusMap.get(number);
                        if (item == null) {
                            continue;
                        }

                        List<String> nextList = item.getNextStatuses();
                        DynamicObjectCollection nextColl = obj.getDynamicObjectCollection(FIELD_NEXT_STATUS);
                        if (nextColl != null) {
                            for (DynamicObject next : nextColl) {
                                // 优先取 fbasedataid 引用的基础资料编码，取不到时读取行上的 number
                                DynamicObject refObj = next.getDynamicObject("fbasedataid");
                                String nextNumber = null;
                                if (refObj != null) {
                                    nextNumber = refObj.getString("number");
                                }
                                if (StringUtils.isBlank(nextNumber)) {
                                    nextNumber = next.getString("number");
                                }
                                if (StringUtils.isNotBlank(nextNumber)
                                        && !STATUS_FAILED_S.equals(nextNumber)
                                        && !nextList.contains(nextNumber)) {
                                    nextList.add(nextNumber);
                                }
                            }
                        }
                    } catch (Exception loadEx) {
                        // 单个状态的 nextstatus 加载失败，不影响其他状态的继续处理
                        String num = "unknown";
                        try { num = obj != null ? obj.getString("number") : "null"; } catch (Exception ignored) { }
                        logger.warn("加载状态[{}]的nextstatus失败，跳过该节点继续处理其他状态。", num, loadEx);
                    }
                }
            }

            // 过滤指向禁用/已删除状态的 nextstatus 关联：
            // 收集不在当前 statusMap 中的引用编码（排除 FAILED_S），查询其中仍启用的状态，其余引用移除
            Set<String> crossTargetNumbers = new LinkedHashSet<>();
            // Gathers referenced numbers that are not statuses of this category. These are either
            // statuses in other categories or statuses that are disabled or deleted.
            for (StatusItem item : statusMap.values()) {
                for (String num : item.getNextStatuses()) {
                    if (!statusMap.containsKey(num) && !STATUS_FAILED_S.equals(num)) {
                        crossTargetNumbers.add(num);
                    }
                }
            }
            if (!crossTargetNumbers.isEmpty()) {
                Set<String> enabledCrossTargets = new HashSet<>();
                QFilter crossNumberFilter = new QFilter("number", "in", crossTargetNumbers);
                QFilter crossEnableFilter = new QFilter("enable", "=", "1");
                // One query returns which of those numbers still belong to an enabled status, in
                // any category.
                try (DataSet dsCheck = QueryServiceHelper.queryDataSet(
                        "StatusFlowDataBuilder_filterDisabledNext",
                        ENTITY_PROJ_STATUS, "number",
                        new QFilter[]{crossNumberFilter, crossEnableFilter}, null)) {
                    for (Row row : dsCheck) {
                        String num = row.getString("number");
                        if (StringUtils.isNotBlank(num)) {
                            enabledCrossTargets.add(num);
                        }
                    }
                }
                // 从 nextStatuses 中移除指向禁用/已删除状态的引用
                for (StatusItem item : statusMap.values()) {
                    // An explicit iterator is used because entries are removed while the list is
                    // being walked.
                    Iterator<String> it = item.getNextStatuses().iterator();
                    while (it.hasNext()) {
                        String num = it.next();
                        if (!statusMap.containsKey(num)
                                && !STATUS_FAILED_S.equals(num)
                                && !enabledCrossTargets.contains(num)) {
                            it.remove();
                        }
                    }
                }
                logger.info("过滤指向禁用状态的 nextstatus 关联：待校验={}, 保留={}",
                        crossTargetNumbers, enabledCrossTargets);
            }

            // direction=0：nextstatus 配置的是禁止流转的状态，
            // 实际可流转状态 = 当前分类全部状态 - 禁止列表 - 自身 - FAILED_S
            Set<String> allStatusNumbers = new LinkedHashSet<>(statusMap.keySet());
            for (StatusItem item : statusMap.values()) {
                // direction is compared as the string "0"; any other value, including null, keeps
                // nextstatus as an allow list.
                if ("0".equals(item.getDirection())) {
                    Set<String> denySet = new HashSet<>(item.getNextStatuses());
                    List<String> actualNext = new ArrayList<>();
                    for (String num : allStatusNumbers) {
                        if (!num.equals(item.getNumber())
                                && !denySet.contains(num)
                                && !STATUS_FAILED_S.equals(num)) {
                            actualNext.add(num);
                        }
                    }
                    item.setNextStatuses(actualNext);
                }
            }

            // 跨分类引用补全：下一状态属于其他分类时，将其作为节点补入，避免出边丢失导致主链断裂
            Set<String> missingNumbers = new LinkedHashSet<>();
            // After inversion, direction "0" lists hold only local numbers, so every missing
            // number here comes from an ordinary allow list.
            for (StatusItem item : statusMap.values()) {
                for (String num : item.getNextStatuses()) {
                    if (!statusMap.containsKey(num) && !STATUS_FAILED_S.equals(num)) {
                        missingNumbers.add(num);
                    }
                }
            }
            if (!missingNumbers.isEmpty()) {
                logger.info("queryStatusData 跨分类引用补全：缺失状态编码={}", missingNumbers);
                QFilter numberFilter = new QFilter("number", "in", missingNumbers);
                QFilter enableFilterExt = new QFilter("enable", "=", "1");
                // The lookup is by number and enabled flag only, across all categories. Rows
                // arrive in number order, and a number already present is skipped, so for a
                // repeated number the first row wins.
                try (DataSet dsExt = QueryServiceHelper.queryDataSet(
                        "StatusFlowDataBuilder_crossCategoryFill",
                        ENTITY_PROJ_STATUS, "id,number,name,issys",
                        new QFilter[]{numberFilter, enableFilterExt}, "number")) {
                    for (Row row : dsExt) {
                        String number = row.getString("number");
                        if (StringUtils.isBlank(number) || statusMap.containsKey(number)) continue;
                        // Filled-in statuses get direction "1" and keep an empty next-status list,
                        // so they never have outgoing edges and become end nodes when something
                        // points at them. A referenced number still not found keeps no node, and
                        // later stages skip it through their node-map lookups.
                        StatusItem extItem = new StatusItem(
                                row.getString("id"),
                                number,
                                row.getString("name"),
                                row.getBoolean("issys"),
                                "1");
                        extItem.setCrossCategory(true);
                        statusMap.put(number, extItem);
                    }
                }
            }

            // Local statuses come first in number order, followed by the cross-category additions.
            result.addAll(statusMap.values());

        } catch (Exception ex) {
            // 读取状态数据异常不阻断流程图展示
            logger.error("查询项目状态数据失败。entity=" + ENTITY_PROJ_STATUS + ", categoryId=" + categoryId, ex);
        }

        logger.info("queryStatusData 最终返回 {} 条状态数据, categoryId={}", result.size(), categoryId);
        return result;
    }

    /**
     * 构建所有状态节点
     * <p>将状态数据列表转换为 NodeModel 列表，type 和 order 初始为默认值，
     * 由 topoSortAssignOrder() 填充</p>
     *
     * @param statusList 状态数据列表
     * @return NodeModel 列表（type 默认"process"，order 默认0.0）
     */
    private static List<NodeModel> buildAllNodes(List<StatusItem> statusList) {
        List<NodeModel> nodes = new ArrayList<>();
        for (StatusItem s : statusList) {
            // The node id is the lowercased status number. Every later stage lowercases numbers
            // the same way before looking nodes up, so ids and references must match
            // case-insensitively.
            String id = s.getNumber().toLowerCase();
            // isCustom is the inverse of isPreset. Order 0.0, type "process" and false
            // isBranch/isEnd are placeholders that topoSortAssignOrder overwrites.
            nodes.add(new NodeModel(id, s.getName(), 0.0, "process",
                    false, false, !s.getIsPreset()));
        }
        return nodes;
    }

    /**
     * 识别起点、终点和主链，并为节点分配 order / isBranch / isEnd / type
     *
     * <p>起点：按 净出流（出度 - 有效入度）、出度、可达节点数 依次取最大；
     * 未选出时退回预设子图中入度为 0 的第一个预设节点。</p>
     * <p>终点：无出边且有入边的节点为候选，多个候选时取离起点 BFS 距离最远者。</p>
     * <p>主链：纯环形（无终点且所有节点都有出边）时沿首选后继贪心构造，
     * 否则取起点到终点的最短路径；主链节点 order=1..N，其余节点为分支并另行排序编号。</p>
     *
     * @param nodes 所有状态节点列表（方法内部设置 order、isBranch、isEnd、type）
     * @param statusList 状态数据（含 number 和 nextStatuses）
     * @return 环路警告列表
     */
    private static List<String> topoSortAssignOrder(List<NodeModel> nodes, List<StatusItem> statusList) {
        // ===== 构建临时映射 & 邻接表 =====
        Map<String, NodeModel> nodeMap = new LinkedHashMap<>();
        // A repeated id keeps the later node in this map, while the nodes list still holds both.
        for (NodeModel node : nodes) {
            nodeMap.put(node.getId(), node);
        }

        // 临时邻接表：id → 后继节点id列表，以及入度（用于识别终点）
        Map<String, List<String>> adjList = new LinkedHashMap<>();
        Map<String, Integer> inDegree = new LinkedHashMap<>();
        for (NodeModel node : nodes) {
            adjList.put(node.getId(), new ArrayList<>());
            inDegree.put(node.getId(), 0);
        }

        // direction=0 的节点不参与出边连线
        Set<String> blacklistIds = new HashSet<>();
        // Statuses with direction "0" are collected so that none of their edges enter adjList,
        // even though queryStatusData gave them an inverted allow list.
        for (StatusItem s : statusList) {
            if ("0".equals(s.getDirection())) {
                blacklistIds.add(s.getNumber().toLowerCase());
            }
        }

        for (StatusItem status : statusList) {
            String fromId = status.getNumber().toLowerCase();
            NodeModel fromNode = nodeMap.get(fromId);
            if (fromNode == null || blacklistIds.contains(fromId)) continue;

            List<String> nextStatuses = status.getNextStatuses();
            if (nextStatuses == null) continue;

            // Targets without a node, such as unresolved numbers, are skipped, and a repeated
            // target is counted once. inDegree therefore counts distinct predecessors.
            for (String toNumber : nextStatuses) {
                String toId = toNumber.toLowerCase();
                NodeModel toNode = nodeMap.get(toId);
                if (toNode == null) continue;

                List<String> nextNodeIds = adjList.get(fromId);
                if (nextNodeIds != null && !nextNodeIds.contains(toId)) {
                    nextNodeIds.add(toId);
                    inDegree.put(toId, inDegree.get(toId) + 1);
                }
            }
        }

        // 终点：无出边且有入边的节点（无入边的孤立节点不视为终点）
        for (NodeModel node : nodes) {
            String nid = node.getId();
            int outDeg = adjList.getOrDefault(nid, Collections.emptyList()).size();
            int inDeg = inDegree.getOrDefault(nid, 0);
            // Example: with A→B only, B has in-degree 1 and no successors, so it is an end. An
            // unconnected node is not an end, and a direction "0" node becomes an end whenever
            // anything points at it.
            if (outDeg == 0 && inDeg > 0) {
                node.setIsEnd(true);
            } else {
                node.setIsEnd(false);
            }
        }

        List<String> cycleWarnings = new ArrayList<>();

        // ===== 选取起点 =====

        // 预设节点 ID 集合（用于起点兜底策略）
        Set<String> presetIds = new HashSet<>();
        // Preset ids feed the fallback start rule below.
        for (NodeModel node : nodes) {
            if (!node.getIsCustom()) {
                presetIds.add(node.getId());
            }
        }

        // 构建不含 direction=0 节点出边的邻接表
        Map<String, List<String>> wlAdjList = new LinkedHashMap<>(); // nodeId → allNextIds
        // Holds the same edges as adjList: direction "0" sources are skipped, and only targets
        // that have a node are kept, without repeats.
        for (NodeModel node : nodes) {
            wlAdjList.put(node.getId(), new ArrayList<>());
        }
        for (StatusItem status : statusList) {
            if ("0".equals(status.getDirection())) {
                continue;
            }
            String fromId = status.getNumber().toLowerCase();
            List<String> nextStatuses = status.getNextStatuses();
            if (nextStatuses == null) continue;
            for (String toNumber : nextStatuses) {
                String toId = toNumber.toLowerCase();
                if (wlAdjList.containsKey(toId)) {
                    List<String> wlNext = wlAdjList.get(fromId);
                    if (wlNext != null && !wlNext.contains(toId)) {
                        wlNext.add(toId);
                    }
                }
            }
        }

        // 有效入度：仅统计来自分支点（出度≥2）的入边
        Map<String, Integer> wlOutDegree = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : wlAdjList.entrySet()) {
            wlOutDegree.put(entry.getKey(), entry.getValue().size());
        }
        Map<String, Integer> wlEffectiveInDegree = new LinkedHashMap<>();
        for (NodeModel node : nodes) {
            wlEffectiveInDegree.put(node.getId(), 0);
        }
        for (Map.Entry<String, List<String>> entry : wlAdjList.entrySet()) {
            String fromId = entry.getKey();
            int fromOutDeg = wlOutDegree.getOrDefault(fromId, 0);
            if (fromOutDeg < 2) continue;
            for (String toId : entry.getValue()) {
                wlEffectiveInDegree.put(toId, wlEffectiveInDegree.getOrDefault(toId, 0) + 1);
            }
        }

        // 排序键：(1) netFlow↓；(2) outDeg↓；(3) reach↓
        String startId = null;
        int bestNetFlow = Integer.MIN_VALUE;
        int bestOutDeg = -1;
        int bestReach = -1;
        for (NodeModel node : nodes) {
            String nid = node.getId();
            int outDeg = wlOutDegree.getOrDefault(nid, 0);
            int effInDeg = wlEffectiveInDegree.getOrDefault(nid, 0);
            // Continuing the example, netFlow is A 2-0=2, B 1-1=0 and C 0-1=-1, so A is chosen as
            // the start.
            int netFlow = outDeg - effInDeg;

            // 只在"可能更优"时计算可达节点数
            int reach = 0;
            // Reach is computed only when the node can still win on the later keys. Otherwise
            // reach stays 0 and cannot affect the choice.
            if (netFlow > bestNetFlow
                || (netFlow == bestNetFlow && outDeg > bestOutDeg)
                || (netFlow == bestNetFlow && outDeg == bestOutDeg)) {
                Set<String> visited = new HashSet<>();
                LinkedList<String> q = new LinkedList<>();
                q.add(nid);
                visited.add(nid);
                while (!q.isEmpty()) {
                    String cur = q.removeFirst();
                    List<String> nexts = wlAdjList.get(cur);
                    if (nexts == null) continue;
                    for (String next : nexts) {
                        if (visited.add(next)) q.add(next);
                    }
                }
                // Reach is the number of nodes a breadth-first walk from this node visits,
                // excluding the node itself.
                reach = visited.size() - 1;
            }

            // Because the initial sentinels are the lowest values, the first node is always
            // accepted. A later node replaces it only if it is strictly better on netFlow, then
            // out-degree, then reach, so full ties keep the earlier node in number order.
            boolean better = false;
            if (netFlow > bestNetFlow) {
                better = true;
            } else if (netFlow == bestNetFlow) {
                if (outDeg > bestOutDeg) {
                    better = true;
                } else if (outDeg == bestOutDeg && reach > bestReach) {
                    better = true;
                }
            }
            if (better) {
                bestNetFlow = netFlow; bestOutDeg = outDeg; bestReach = reach; startId = nid;
            }
        }
        logger.info("起点选择(净出流策略): startId={}, netFlow={}, outDeg={}, reach={}",
            startId, bestNetFlow, bestOutDeg, bestReach);

        // 兜底：取预设子图中入度为 0 的第一个预设节点
        if (startId == null) {
            Map<String, Integer> presetInDegree = new LinkedHashMap<>();
            for (String pid : presetIds) {
                presetInDegree.put(pid, 0);
            }
            for (StatusItem status : statusList) {
                String fromId = status.getNumber().toLowerCase();
                if (!presetIds.contains(fromId)) continue;
                List<String> nextStatuses = status.getNextStatuses();
                if (nextStatuses == null) continue;
                for (String toNumber : nextStatuses) {
                    String toId = toNumber.toLowerCase();
                    if (presetIds.contains(toId)) {
                        presetInDegree.put(toId, presetInDegree.getOrDefault(toId, 0) + 1);
                    }
                }
            }
            for (NodeModel node : nodes) {
                if (presetIds.contains(node.getId())
                        && presetInDegree.getOrDefault(node.getId(), 0) == 0) {
                    startId = node.getId();
                    break;
                }
            }
            logger.info("起点选择(兜底-预设子图): startId={}", startId);
        }

        // ===== 选取终点 =====
        String endId = null;

        // 候选终点：收集所有终点节点
        List<String> endCandidates = new ArrayList<>();
        for (NodeModel node : nodes) {
            // Candidates are nodes marked as ends, in list order, with the lowercased failed id
            // excluded.
            if (node.getIsEnd() && !node.getId().equals(STATUS_FAILED_S.toLowerCase())) {
                endCandidates.add(node.getId());
            }
        }

        // 多个候选时，从 startId 做 BFS 找离起点距离最远的候选终点
        if (endCandidates.size() > 1 && startId != null) {
            Map<String, Integer> bfsDist = new LinkedHashMap<>();
            LinkedList<String> bfsQueue = new LinkedList<>();
            bfsQueue.add(startId);
            bfsDist.put(startId, 0);
            while (!bfsQueue.isEmpty()) {
                String cur = bfsQueue.removeFirst();
                List<String> nexts = adjList.get(cur);
                if (nexts == null) continue;
                for (String next : nexts) {
                    if (!bfsDist.containsKey(next)) {
                        bfsDist.put(next, bfsDist.get(cur) + 1);
                        bfsQueue.add(next);
                    }
                }
            }
            int maxDist = -1;
            for (String candidate : endCandidates) {
                int d = bfsDist.getOrDefault(candidate, -1);
                if (d > maxDist) {
                    maxDist = d;
                    endId = candidate;
                }
            }
        } else if (!endCandidates.isEmpty()) {
            endId = endCandidates.get(0);
        }

        // This fallback takes the first end node when no candidate is reachable from the start, or
        // when there is no start.
        if (endId == null) {
            // 候选终点均不可达时，退回第一个终点节点
            for (NodeModel node : nodes) {
                if (node.getIsEnd() && !node.getId().equals(STATUS_FAILED_S.toLowerCase())) {
                    endId = node.getId();
                    break;
                }
            }
        }

        // ===== 构建主链 =====

        // Step 1: 构建下游映射 id → 有序下游 id 列表（预设节点优先于自定义节点）
        Set<String> presetNodeIds = new HashSet<>();
        for (NodeModel node : nodes) {
            if (!node.getIsCustom()) {
                presetNodeIds.add(node.getId());
            }
        }
        // Built from the raw next-status numbers rather than adjList, so it includes edges of
        // direction "0" statuses and ids without a node. The stable sort moves preset ids ahead of
        // other ids and otherwise keeps the original order. Example: [c, b], where only b is
        // preset, becomes [b, c].
        Map<String, List<String>> orderedNextMap = new LinkedHashMap<>();
        for (StatusItem status : statusList) {
            String id = status.getNumber().toLowerCase();
            List<String> nextStatuses = status.getNextStatuses();
            if (nextStatuses != null) {
                List<String> nextIds = new ArrayList<>();
                for (String n : nextStatuses) {
                    nextIds.add(n.toLowerCase());
                }
                nextIds.sort((a, b) -> {
                    boolean aPreset = presetNodeIds.contains(a);
                    boolean bPreset = presetNodeIds.contains(b);
                    if (aPreset && !bPreset) return -1;
                    if (!aPreset && bPreset) return 1;
                    return 0;
                });
                orderedNextMap.put(id, nextIds);
            }
        }

        // Step 2: 纯环形（无终点且每个节点都有出边）时，从起点沿首选下游贪心构造主链
        List<String> mainChain = new ArrayList<>();
        // The greedy build runs only when no end was found and every node has a successor in
        // orderedNextMap or adjList.
        if (endId == null && startId != null && !nodes.isEmpty()) {
            boolean allHaveOutDegree = true;
            for (NodeModel node : nodes) {
                String nid = node.getId();
                List<String> nexts = orderedNextMap.get(nid);
                if (nexts == null || nexts.isEmpty()) {
                    nexts = adjList.get(nid);
                    if (nexts == null || nexts.isEmpty()) {
                        allHaveOutDegree = false;
                        break;
                    }
                }
            }
            if (allHaveOutDegree) {
                Set<String> visited = new LinkedHashSet<>();
                String current = startId;

                // 回到已访问节点时停止
                while (current != null && !visited.contains(current)) {
                    visited.add(current);
                    mainChain.add(current);
                    List<String> nexts = orderedNextMap.get(current);
                    if (nexts == null || nexts.isEmpty()) {
                        break;
                    }
                    current = nexts.get(0);
                }

                logger.info("检测到纯环形状态流转，使用贪心遍历构造主链，起点={}，主链节点数={}", startId, mainChain.size());
            }
        }

        // When the greedy build did not run or produced nothing, the chain is the shortest path
        // over orderedNextMap. Successor order, with presets first, decides between equally short
        // paths.
        if (mainChain.isEmpty()) {
            mainChain = findShortestPath(startId, endId, orderedNextMap);
        }

        // 没有任何连线时，全部节点放入主链
        boolean hasAnyEdge = false;
        for (List<String> nexts : adjList.values()) {
            if (!nexts.isEmpty()) {
                hasAnyEdge = true;
                break;
            }
        }
        // With no edges at all, every node joins the main chain in number order. buildRules then
        // prints no main-flow line, because no adjacent pair is joined by an edge.
        if (!hasAnyEdge && !nodes.isEmpty()) {
            mainChain = new ArrayList<>();
            for (NodeModel node : nodes) mainChain.add(node.getId());
        }

        Set<String> mainChainSet = new LinkedHashSet<>(mainChain);

        // Step 3: 主链节点 order=1,2,...
        int orderIndex = 1;
        // Ids on the chain that have no node are skipped, so orders stay consecutive from 1 over
        // the real nodes.
        for (String nodeId : mainChain) {
            NodeModel node = nodeMap.get(nodeId);
            if (node != null) {
                node.setOrder(orderIndex);
                node.setIsBranch(false);
                orderIndex++;
            }
        }

        // Step 4: 标记所有非主链节点为 isBranch=true
        for (NodeModel node : nodes) {
            if (!mainChainSet.contains(node.getId())) {
                node.setIsBranch(true);
            }
        }

        // Step 5: 记录每个分支节点最早被哪个主链节点指向（取该主链节点的 order）
        Map<String, Double> earliestSourceOrder = new LinkedHashMap<>();
        for (String mainId : mainChain) {
            NodeModel mainNode = nodeMap.get(mainId);
            if (mainNode == null) continue;
            List<String> nextIds = orderedNextMap.get(mainId);
            if (nextIds == null) continue;
            for (String nextId : nextIds) {
                NodeModel nextNode = nodeMap.get(nextId);
                if (nextNode != null && nextNode.getIsBranch()
                    && !earliestSourceOrder.containsKey(nextId)) {
                    earliestSourceOrder.put(nextId, mainNode.getOrder());
                }
            }
        }
        // 分支节点按 来源主链 order、非终点优先、名称 排序后依次分配 order=1,2,...
        List<NodeModel> branchList = new ArrayList<>();
        for (NodeModel node : nodes) {
            if (node.getIsBranch()) {
                branchList.add(node);
            }
        }
        // Branch order is the main order of that first source (999 when none), then non-end before
        // end, then name. Example: X reached from order 2, Y from order 1 and Z from none sort as
        // Y, X, Z. Branch orders restart at 1, so only isBranch tells branch and main orders
        // apart.
        branchList.sort((a, b) -> {
            double aSource = earliestSourceOrder.getOrDefault(a.getId(), 999.0);
            double bSource = earliestSourceOrder.getOrDefault(b.getId(), 999.0);
            if (aSource != bSource) return Double.compare(aSource, bSource);
            if (a.getIsEnd() != b.getIsEnd()) return a.getIsEnd() ? 1 : -1;
            return (a.getName() != null ? a.getName() : "").compareTo(b.getName() != null ? b.getName() : "");
        });
        int branchOrder  = 1;
        for (NodeModel bn : branchList) {
            bn.setOrder(branchOrder);
            branchOrder++;
        }

        // 重写 type 字段
        for (NodeModel node : nodes) {
            if (node.getIsBranch() && node.getIsEnd()) {
                node.setType("branch_end");
            } else if (node.getIsBranch()) {
                node.setType("branch_amber");
            } else if (node.getIsEnd()) {
                node.setType("end");
            }
        }

        logger.info("主链节点: {}", mainChain);
        return cycleWarnings;
    }

    /**
     * 用 BFS 找出从 startId 到 endId 的最短路径
     * <p>终点不可达时，从起点沿首个未访问的下游贪心延伸，直到无后继</p>
     *
     * @param startId 起点
     * @param endId   终点
     * @param adjMap  邻接表
     * @return 有序节点ID列表（起点或终点为空时返回空列表）
     */
    private static List<String> findShortestPath(String startId, String endId, Map<String, List<String>> adjMap) {
        // A missing start or end gives an empty list, and start equal to end gives a one-element
        // list.
        List<String> result = new ArrayList<>();
        if (startId == null || endId == null) return result;
        if (startId.equals(endId)) {
            result.add(startId);
            return result;
        }

        Map<String, String> parent = new LinkedHashMap<>(); // child → parent
        Set<String> visited = new LinkedHashSet<>();
        LinkedList<String> queue = new LinkedList<>();
        queue.add(startId);
        visited.add(startId);
        parent.put(startId, null);

        boolean found = false;
        // The search stops as soon as the end is first discovered, and the parent link recorded at
        // that moment gives a shortest route in edge count.
        while (!queue.isEmpty() && !found) {
            String current = queue.removeFirst();
            List<String> nexts = adjMap.get(current);
            if (nexts == null) continue;
            for (String next : nexts) {
                if (!visited.contains(next)) {
                    visited.add(next);
                    parent.put(next, current);
                    if (next.equals(endId)) {
                        found = true;
                        break;
                    }
                    queue.add(next);
                }
            }
        }
        if (found) {
            // 由终点沿 parent 回溯出有序链
            String cur = endId;
            // Walking back from the end and inserting each id at the front produces the path in
            // start-to-end order.
            while (cur != null) {
                result.add(0, cur);
                cur = parent.get(cur);
            }
            return result;
        } else {
            // 终点不可达：沿首选下游贪心走到无后继或只剩已访问节点
            result.add(startId);
            String cur = startId;
            Set<String> greedyVisited = new HashSet<>();
            greedyVisited.add(cur);
            // When the end is unreachable, the path follows the first not-yet-visited successor
            // until none is left. Example: A→[B] and B→[A, C] give A, B, C.
            while (cur != null) {
                List<String> nexts = adjMap.get(cur);
                if (nexts == null || nexts.isEmpty()) break;
                String next = null;
                for (String n : nexts) {
                    if (!greedyVisited.contains(n)) {
                        next = n;
                        break;
                    }
                }
                if (next == null) break;
                result.add(next);
                greedyVisited.add(next);
                cur = next;
            }
            return result;
        }
    }

    /**
     * 构建流转关系
     * <p>从 nextStatuses 构建 forward / backward / branch 边，
     * 并为没有任何连线的节点补充一条自环连线（type="isolated"）</p>
     *
     * <p>调用此方法前 nodes 的 order/isBranch 字段必须已计算完毕。</p>
     *
     * @param nodes 所有节点
     * @param statusList 状态数据（含 number 和 nextStatuses）
     * @return 转换关系列表
     */
    private static List<TransitionModel> buildTransitions(List<NodeModel> nodes, List<StatusItem> statusList) {
        // The map is presized to twice the node count to avoid rehashing while it is filled.
        Map<String, NodeModel> nodeMap = new LinkedHashMap<>(nodes.size() * 2);
        for (NodeModel n : nodes) nodeMap.put(n.getId(), n);

        List<TransitionModel> result = buildTransitionsFromDb(statusList, nodeMap);

        // 已有边覆盖的节点 ID 集合
        Set<String> referencedIds = new HashSet<>();
        // Any node named as the source or target of some edge counts as connected.
        for (TransitionModel t : result) {
            if (t.getFrom() != null) referencedIds.add(t.getFrom());
            if (t.getTo() != null) referencedIds.add(t.getTo());
        }

        // 未被任何边引用的孤立节点补充自环连线
        List<TransitionModel> isolatedTransitions = new ArrayList<>();
        for (NodeModel node : nodes) {
            // A node with no edges gets one self-edge typed "isolated" so it can still be drawn.
            // buildRules leaves these out of the main-flow check.
            if (!referencedIds.contains(node.getId())) {
                isolatedTransitions.add(new TransitionModel(node.getId(), node.getId(), "isolated"));
            }
        }
        if (!isolatedTransitions.isEmpty()) {
            logger.info("buildTransitions 补充孤立节点自环虚拟连线 {} 条: {}",
                isolatedTransitions.size(),
                isolatedTransitions.stream().map(TransitionModel::getFrom).collect(Collectors.toList()));
            result.addAll(isolatedTransitions);
        }
        return result;
    }

    /**
     * 直接从 StatusItem 的 nextStatuses 构建 transitions
     *
     * <p>对每个状态的每条流向，在 nodeMap 中查找目标节点，由 inferTransitionType() 推断类型；
     * direction=0 的节点不输出出边。</p>
     *
     * @param statusList 状态数据列表
     * @param nodeMap 所有节点的 ID→NodeModel 映射表（需已包含 order/isBranch）
     * @return 转换关系列表
     */
    private static List<TransitionModel> buildTransitionsFromDb(List<StatusItem> statusList, Map<String, NodeModel> nodeMap) {
        // Direction "0" sources are skipped here exactly as they were in topoSortAssignOrder, so
        // the drawn edges match the ones used to pick the chain.
        Set<String> blacklistNodeIds = new HashSet<>();
        for (StatusItem s : statusList) {
            if ("0".equals(s.getDirection())) {
                blacklistNodeIds.add(s.getNumber().toLowerCase());
            }
        }
        if (!blacklistNodeIds.isEmpty()) {
            logger.info("buildTransitionsFromDb 跳过黑名单节点的出边（direction=0）: {}", blacklistNodeIds);
        }

        List<TransitionModel> transitions = new ArrayList<>();
        for (StatusItem s : statusList) {
            String fromId = s.getNumber().toLowerCase();
            NodeModel fromNode = nodeMap.get(fromId);
            if (fromNode == null) continue;
            // 跳过黑名单节点的出边
            if (blacklistNodeIds.contains(fromId)) continue;

            List<String> nextStatuses = s.getNextStatuses();
            if (nextStatuses == null) continue;

            // One transition is emitted per target in list order. Repeats were removed in
            // queryStatusData, and targets without a node are skipped.
            for (String toNumber : nextStatuses) {
                String toId = toNumber.toLowerCase();
                NodeModel toNode = nodeMap.get(toId);
                if (toNode == null) continue;

                String type = inferTransitionType(fromNode, toNode);
                transitions.add(new TransitionModel(fromId, toId, type));
            }
        }
        return transitions;
    }

    /**
     * 推断转换关系类型（根据双方节点的 order 和 isBranch）
     *
     * <ul>
     *   <li>主链→主链：目标 order 更大=forward，否则=backward</li>
     *   <li>分支→主链：backward</li>
     *   <li>主链→分支、分支→分支：branch</li>
     * </ul>
     *
     * @param fromNode 起点节点
     * @param toNode   终点节点
     * @return 流转类型字符串（forward/backward/branch）
     */
    private static String inferTransitionType(NodeModel fromNode, NodeModel toNode) {
        // Needs the order and isBranch values set by topoSortAssignOrder. Between main nodes a
        // strictly higher target order is "forward", and anything else, including a main node's
        // self-edge, is "backward". Example: order 2 to 3 is forward, and 3 to 1 is backward. Any
        // edge into a branch node is "branch".
        boolean fromIsMain = !fromNode.getIsBranch();
        boolean toIsMain = !toNode.getIsBranch();

        if (fromIsMain && toIsMain) {
            // 双方均为主链 → 按 order 判断
            return toNode.getOrder() > fromNode.getOrder() ? "forward" : "backward";
        } else if (!fromIsMain && toIsMain) {
            // 分支 → 主流程
            return "backward";
        } else {
            // 主流程 → 分支，以及分支 ↔ 分支
            return "branch";
        }
    }

    /**
     * 构建规则描述列表
     *
     * <p>依次输出主流程、分支候选、回退操作和终点状态的描述</p>
     *
     * @param transitions 流转关系列表
     * @param nodes       节点列表
     * @param hasCustomNodes 是否存在自定义节点
     * @return 规则描述列表
     */
    private static List<RuleModel> buildRules(List<TransitionModel> transitions,
                                                List<NodeModel> nodes,
                                                boolean hasCustomNodes) {
        // The map lets the rule texts show node names instead of ids.
        List<RuleModel> rules = new ArrayList<>();

        // 建立 nodeMap 用于查名
        Map<String, NodeModel> nodeMap = new HashMap<>();
        for (NodeModel n : nodes) {
            nodeMap.put(n.getId(), n);
        }

        // ===== 规则1：按 order 顺序输出主流程 =====
        // 收集主链节点（isBranch=false 且 order>0），按 order 排序
        List<NodeModel> mainNodes = new ArrayList<>();
        // Branch nodes are excluded by isBranch, and the order greater than 0 check also leaves
        // out main nodes that never received an order.
        for (NodeModel n : nodes) {
            if (!n.getIsBranch() && n.getOrder() > 0) {
                mainNodes.add(n);
            }
        }
        mainNodes.sort((a, b) -> Double.compare(a.getOrder(), b.getOrder()));

        // 构建 transition 边集合（用于检查相邻节点是否真的有连线）
        Set<String> transitionEdges = new HashSet<>();
        // Edges are keyed as "from->to"; "isolated" and "virtual" edges are ignored so a self-edge
        // cannot join a chain.
        for (TransitionModel t : transitions) {
            if (!"isolated".equals(t.getType()) && !"virtual".equals(t.getType())) {
                transitionEdges.add(t.getFrom() + "->" + t.getTo());
            }
        }
        // 按 order 依次检查：仅当相邻节点间有连线，才算进同一条主流程链
        List<NodeModel> validMainNodes = new ArrayList<>();
        if (!mainNodes.isEmpty()) {
            validMainNodes.add(mainNodes.get(0));
            // Consecutive main nodes stay in one segment only while an edge joins each pair, and a
            // segment is printed only if it has two or more nodes. Example: A1, B2, C3, D4 with
            // edges A→B and B→C but no C→D prints "A → B → C", and the lone D prints nothing.
            for (int i = 1; i < mainNodes.size(); i++) {
                String fromId = mainNodes.get(i - 1).getId();
                String toId = mainNodes.get(i).getId();
                if (transitionEdges.contains(fromId + "->" + toId)) {
                    validMainNodes.add(mainNodes.get(i));
                } else {
                    // 断链：之前的主流程段（若>1）先输出，再以当前节点开启新段
                    if (validMainNodes.size() > 1) {
                        StringBuilder sb = new StringBuilder(ResManager.loadKDString("主流程：", "StatusFlowDataBuilder_4", "bd-assistant-business"));
                        for (int j = 0; j < validMainNodes.size(); j++) {
                            if (j > 0) sb.append(" → ");
                            sb.append(validMainNodes.get(j).getName());
                        }
                        rules.add(new RuleModel(sb.toString(), "#3b82f6"));
                    }
                    validMainNodes.clear();
                    validMainNodes.add(mainNodes.get(i));
                }
            }
        }
        // Prints the last open segment, which the loop above never flushes.
        if (validMainNodes.size() > 1) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("主流程：", "StatusFlowDataBuilder_4", "bd-assistant-business"));
            for (int i = 0; i < validMainNodes.size(); i++) {
                if (i > 0) sb.append(" → ");
                sb.append(validMainNodes.get(i).getName());
            }
            rules.add(new RuleModel(sb.toString(), "#3b82f6"));
        }

        // ===== 规则2：分支候选 =====
        // 收集所有 branch 边的起点与终点名称
        Set<String> branchSources = new LinkedHashSet<>();
        // Names are gathered in sets, so nodes with the same name appear once. All branch edges
        // are merged into a single line: sources joined by " / " and targets joined by the
        // localised "or".
        Set<String> branchTargets = new LinkedHashSet<>();
        for (TransitionModel t : transitions) {
            if ("branch".equals(t.getType())) {
                NodeModel from = nodeMap.get(t.getFrom());
                NodeModel to = nodeMap.get(t.getTo());
                if (from != null) branchSources.add(from.getName());
                if (to != null) branchTargets.add(to.getName());
            }
        }
        if (!branchSources.isEmpty() && !branchTargets.isEmpty()) {
            rules.add(new RuleModel(
                String.format(ResManager.loadKDString("%1$s → 可%2$s", "StatusFlowDataBuilder_5", "bd-assistant-business"),
                    String.join(" / ", branchSources),
                    String.join(ResManager.loadKDString("或", "StatusFlowDataBuilder_6", "bd-assistant-business"), branchTargets)),
                "#94a3b8"));
        }

        // ===== 规则3：回退操作 =====
        for (TransitionModel t : transitions) {
            if ("backward".equals(t.getType())) {
                NodeModel from = nodeMap.get(t.getFrom());
                NodeModel to = nodeMap.get(t.getTo());
                if (from != null && to != null) {
                    rules.add(new RuleModel(
                        String.format(ResManager.loadKDString("%s → 可回退至%s", "StatusFlowDataBuilder_7", "bd-assistant-business"), from.getName(), to.getName()),
                        "#f59e0b"));
                }
            }
        }

        // ===== 规则4：终点状态 =====
        List<String> endNames = new ArrayList<>();
        // All end nodes are listed in node order, whether they are on the main chain or branches.
        for (NodeModel n : nodes) {
            if (n.getIsEnd()) {
                endNames.add(n.getName());
            }
        }
        if (!endNames.isEmpty()) {
            rules.add(new RuleModel(
                String.format(ResManager.loadKDString("%s 为终点状态", "StatusFlowDataBuilder_8", "bd-assistant-business"), String.join(" / ", endNames)),
                "#475569"));
        }

        return rules;
    }
}
