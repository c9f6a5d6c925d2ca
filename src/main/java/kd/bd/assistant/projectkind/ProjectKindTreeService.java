/*
 * Builds a tree of bd_projectkind project categories for one org or a list of orgs. getTreeData
 * and getTreeDataByOrgList load checked, enabled categories visible to the org(s), plus any
 * filters from the optional TreeFilterParameter, then drop duplicate keys and sort by number. The
 * private getChildNode groups rows by parent id with getChildMap and starts the recursive
 * constructTreeNode from every row whose parent is not among the loaded rows. Because child lists
 * keep the sorted input order, siblings appear in number order. The only instance state is the
 * filter parameter, which must be set before building if extra filters are wanted.
 */
package kd.bd.assistant.projectkind;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.tree.TreeFilterParameter;

import org.jetbrains.annotations.NotNull;

public class ProjectKindTreeService {

    private static final Log logger = LogFactory.getLog(ProjectKindTreeService.class);

    private static final String BD_KIND = "bd_projectkind";

    /**
     * 树形列表-项目分类
     */
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String FIELD_ID = "id";

    private static final String FIELD_PARENT = "parent";

    private static final String FIELD_NAME = "name";

    private static final String FIELD_NUMBER = "number";

    private static final String FIELD_LONGNUMBER = "longnumber";

    /**
     * Optional; when null, only the org, status and enable filters apply.
     */
    private TreeFilterParameter treeFilterParameter;

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    /*
     * 获取所有的树节点数据
     *
     */
    private List<DynamicObject> getTreeData(Long orgId) {
        // 查询条件
        List<QFilter> qFilterList =  new ArrayList<>(10);
        if (getTreeFilterParameter() != null) {
            qFilterList.addAll(getTreeFilterParameter().getQFilters());
        }
        // Limits the load to bd_projectkind ids that the given org may use.
        QFilter authorizedProjectKindFilter =
            BaseDataServiceHelper.getBaseDataIdInFilter(BD_KIND, orgId);
        logger.info("orgId:{}, authorizedProjectKindFilter:{}", orgId,
            authorizedProjectKindFilter);
        qFilterList.add(authorizedProjectKindFilter);
        // 基础资料查询已审核的数据
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.Checked.toString());
        qFilterList.add(statusFilter);
        // 基础资料查询启用状态为启用的数据
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.Enable.toString());
        qFilterList.add(enableFilter);
        logger.info("构建项目分类树时的过滤条件为：{}", qFilterList);
        // 查询项目分类数据
        DynamicObject[] authorizedProjectKind =
            BusinessDataServiceHelper.load(BD_KIND,
                String.join(",", FIELD_ID, FIELD_PARENT, FIELD_NAME, FIELD_NUMBER, FIELD_LONGNUMBER),
                qFilterList.toArray(new QFilter[0]));
        // 按主键去重、再按编码排序
        List<DynamicObject> authorizedProjectKindList =
            Arrays.stream(authorizedProjectKind).collect(
                Collectors.collectingAndThen(
                    Collectors
                        .toCollection(
                            () -> new TreeSet<>(Comparator.comparing(o -> o.getPkValue().toString()))),
                    ArrayList::new));
        // The TreeSet above orders rows by key string, for example "10" before "9", which is why a
        // second sort by number is needed. A null number compares as "" and so sorts ahead of
        // every non-empty number, and Collator compares in the default locale.
        Collections.sort(authorizedProjectKindList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Collator instance = Collator.getInstance();
                String source = (o1.getString(FIELD_NUMBER) != null) ? o1.getString(FIELD_NUMBER) : "";
                String target = (o2.getString(FIELD_NUMBER) != null) ? o2.getString(FIELD_NUMBER) : "";
                return instance.compare(source, target);
            }
        });
        return authorizedProjectKindList;
    }

    public List<TreeNode> getChildNode(Long orgId, Boolean showNumber) {
        // 查询项目分类数据
        List<DynamicObject> treeData = getTreeData(orgId);
        // Converts to an array because the tree builder and getChildMap work on arrays.
        return getChildNode(treeData.toArray(new DynamicObject[0]), showNumber);
    }

    @NotNull private List<TreeNode> getChildNode(DynamicObject[] treeDataCol,
        Boolean showNumber) {
        // 递归构建项目分类树
        Map<Long, DynamicObjectCollection> childMap = getChildMap(treeDataCol);
        List<TreeNode> treeNodeList = new ArrayList<>(10);
        for (DynamicObject treeData : treeDataCol) {
            boolean hasParent = treeData.get(FIELD_PARENT) != null;
            // A row counts as a root when it has no parent or its parent's key is not among the
            // loaded rows. For example, if a parent was filtered out because it is disabled, its
            // children are promoted to the top level.
            hasParent = hasParent && Arrays.stream(treeDataCol)
                .anyMatch(entry -> StringUtils.equals(((DynamicObject)treeData.get(FIELD_PARENT)).getPkValue().toString(),
                    entry.getPkValue().toString()));
            // Rows whose parent links form a loop never have a parent missing from the set, so
            // none of them becomes a root and the loop is left out of the tree.
            if (!hasParent) {
                // Root nodes get a null parent id.
                TreeNode treeNode = constructTreeNode(treeData, childMap, null, showNumber);
                treeNodeList.add(treeNode);
            }
        }
        return treeNodeList;
    }

    /**
     * Groups rows by their parent's key, which must be a Long, since the cast fails otherwise.
     * Each child collection keeps the input order, so sorted input gives sorted siblings.
     */
    public Map<Long, DynamicObjectCollection> getChildMap(DynamicObject[] allNodes) {
        Map<Long, DynamicObjectCollection> childMap = new HashMap<>();
        for (DynamicObject treeData : allNodes) {
            if (treeData.get(FIELD_PARENT) != null) {
                DynamicObject parent = (DynamicObject)treeData.get(FIELD_PARENT);
                Long parentId = (Long)parent.getPkValue();
                DynamicObjectCollection col;
                // The first child of a parent creates the collection, and later children append to
                // it. Putting it back each time leaves the map unchanged for existing entries.
                if (childMap.get(parentId) != null) {
                    col = childMap.get(parentId);
                } else {
                    col = new DynamicObjectCollection();
                }
                col.add(treeData);
                childMap.put(parentId, col);
            }
        }
        return childMap;
    }

    private TreeNode constructTreeNode(DynamicObject treeData,
        Map<Long, DynamicObjectCollection> childMap, String parentId, Boolean showNumber) {
        // 构建每一个新的节点
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(BD_KIND);// bd_projectkind
        String nameProperty = ((BasedataEntityType)refMainType).getNameProperty();
        nameProperty = StringUtils.isBlank(nameProperty) ? FIELD_NAME : nameProperty;
        String treeNodeName =
            treeData.get(nameProperty).toString();
        if (Boolean.TRUE.equals(showNumber)) {
            String numberProperty = ((BasedataEntityType)refMainType).getNumberProperty();
            numberProperty = StringUtils.isBlank(numberProperty) ? FIELD_NUMBER : numberProperty;
            // The number is appended in full-width brackets, so name "Civil" with number "01"
            // shows as "Civil（01）".
            String treeNodeNumber = treeData.get(numberProperty).toString();
            // (编码)
            treeNodeName += "（" + treeNodeNumber + "）";
        }
        TreeNode treeNode =
            new TreeNode(parentId, treeData.getPkValue().toString(), treeNodeName, true);
        treeNode.setLongNumber(treeData.getString(FIELD_LONGNUMBER));
        Long dataId = (Long)treeData.getPkValue();
        // Leaf nodes get a null child list, not an empty one.
        if (null == childMap.get(dataId)) {
            treeNode.setChildren(null);
            return treeNode;
        }
        DynamicObjectCollection childDataCol = childMap.get(dataId);
        // Recurses with this node's id as the children's parent id, so the whole subtree is built
        // depth-first.
        for (DynamicObject childData : childDataCol) {
            TreeNode childNode =
                constructTreeNode(childData, childMap, treeNode.getId(), showNumber);
            treeNode.addChild(childNode);
        }
        return treeNode;
    }

    /**
     * 按组织列表构建项目分类树
     */
    public List<TreeNode> getChildNodeByOrgList(List<Long> orgList, Boolean showNumber) {
        // 查询项目分类数据
        List<DynamicObject> treeData = getTreeDataByOrgList(orgList);
        return getChildNode(treeData.toArray(new DynamicObject[0]), showNumber);
    }

    /**
     * Works like getTreeData but takes a list of orgs. The result is deduplicated and sorted the
     * same way before being returned to callers.
     */
    public List<DynamicObject> getTreeDataByOrgList(List<Long> orgList) {
        // 查询条件
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (getTreeFilterParameter() != null) {
            qFilterList.addAll(getTreeFilterParameter().getQFilters());
        }
        // The org filter is built from the whole org list in one call instead of from a single org
        // id.
        QFilter authorizedProjectKindOrFilter =
                BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgList, true);
        logger.info("orgList:{}, authorizedProjectKindFilter:{}", orgList, authorizedProjectKindOrFilter);
        qFilterList.add(authorizedProjectKindOrFilter);
        // 基础资料查询已审核的数据
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.Checked.toString());
        qFilterList.add(statusFilter);
        // 基础资料查询启用状态为启用的数据
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.Enable.toString());
        qFilterList.add(enableFilter);
        logger.info("构建项目分类树时的过滤条件为：{}", qFilterList);
        // 查询项目分类数据
        DynamicObject[] authorizedProjectKind =
                BusinessDataServiceHelper.load(BD_KIND,
                        String.join(",", FIELD_ID, FIELD_PARENT, FIELD_NAME, FIELD_NUMBER, FIELD_LONGNUMBER),
                        qFilterList.toArray(new QFilter[0]));
        // 按主键去重、再按编码排序
        List<DynamicObject> authorizedProjectKindList =
                Arrays.stream(authorizedProjectKind).collect(
                        Collectors.collectingAndThen(
                                Collectors
                                        .toCollection(
                                                () -> new TreeSet<>(Comparator.comparing(o -> o.getPkValue().toString()))),
                                ArrayList::new));
        // Same ordering as getTreeData: by number through Collator, with null numbers treated as
        // "" and placed first.
        authorizedProjectKindList.sort((o1, o2)->{
            Collator instance = Collator.getInstance();
            String source = (o1.getString(FIELD_NUMBER) != null) ? o1.getString(FIELD_NUMBER) : "";
            String target = (o2.getString(FIELD_NUMBER) != null) ? o2.getString(FIELD_NUMBER) : "";
            return instance.compare(source, target);
        });
        return authorizedProjectKindList;
    }
}
