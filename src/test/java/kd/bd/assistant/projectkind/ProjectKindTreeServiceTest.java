/*
 * Tests ProjectKindTreeService against records added to DataStore. Each test adds project kinds
 * with a creating org and a control strategy. It then asks the service for the tree that one org,
 * or a list of orgs, may use. Finally it compares an indented text print of the returned nodes.
 */
package kd.bd.assistant.projectkind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.DataStore.add;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.tree.TreeFilterParameter;
import standin.DataStore;

class ProjectKindTreeServiceTest {

    private DynamicObject east;
    private DynamicObject south;

    @BeforeEach
    void orgs() {
        // Clears DataStore before each test, then adds the two orgs, ids 100 and 300, that the
        // kinds below refer to.
        DataStore.clear();
        east = add("bos_org", "id", 100L);
        south = add("bos_org", "id", 300L);
    }

    /**
     * Adds an enabled, audited kind: enable "1" and status "C" are the values of EnableEnum.Enable
     * and StatusEnum.Checked, and longnumber copies the number.
     */
    private static DynamicObject kind(long id, String number, String name, DynamicObject parent, DynamicObject org, String ctrlStrategy) {
        return add("bd_projectkind", "id", id, "number", number, "name", name, "longnumber", number, "parent", parent,
                "createorg", org, "ctrlstrategy", ctrlStrategy, "enable", "1", "status", "C");
    }

    /** 缩进打印的树 */
    private static String print(List<TreeNode> nodes, String indent) {
        StringBuilder sb = new StringBuilder();
        for (TreeNode node : nodes) {
            sb.append(indent).append(node.getText()).append('\n');
            // A node whose children list is null is a leaf; each level deeper adds two spaces of
            // indent.
            if (node.getChildren() != null) {
                sb.append(print(node.getChildren(), indent + "  "));
            }
        }
        return sb.toString();
    }

    @Test
    void buildsTheTreeAnOrgMayUse() {
        DynamicObject build = kind(1L, "JZ", "建造类", null, east, "7");
        kind(2L, "JZ02", "市政", build, east, "7");
        kind(3L, "JZ01", "房建", build, east, "7");
        kind(4L, "YF", "研发类", null, south, "5");
        kind(5L, "HN", "华南类", null, south, "7");

        // Org 100 gets the three east kinds plus YF, whose strategy "5" is shared; HN belongs to
        // south with strategy "7", so it is left out. Children come out by number, JZ01 before
        // JZ02, though they were added the other way round. With true, the text shows the number
        // in full-width brackets after the name.
        List<TreeNode> tree = new ProjectKindTreeService().getChildNode(100L, true);

        assertEquals("建造类（JZ）\n  房建（JZ01）\n  市政（JZ02）\n研发类（YF）\n", print(tree, ""));
        // The child's parent id is the parent record's id, 1, as text.
        assertEquals("1", tree.get(0).getChildren().get(0).getParentid());
    }

    @Test
    void childOfAFilteredOutParentBecomesARoot() {
        DynamicObject foreign = kind(1L, "HN", "华南类", null, south, "7");
        kind(2L, "HN01", "华南子类", foreign, east, "7");
        DynamicObject unchecked = kind(3L, "WS", "未审核", null, east, "7").set("status", "A");
        kind(4L, "WS01", "未审核子类", unchecked, east, "7");

        // HN belongs to south and WS has status "A", so neither parent is in the tree, and each
        // child shows as a root.
        assertEquals("华南子类\n未审核子类\n", print(new ProjectKindTreeService().getChildNode(100L, false), ""));
    }

    @Test
    void treeFilterParameterApplies() {
        kind(1L, "JZ", "建造类", null, east, "7");
        kind(2L, "YF", "研发类", null, east, "7");
        TreeFilterParameter parameter = new TreeFilterParameter();
        // Both kinds are east's, so only this extra filter removes YF.
        parameter.setQFilters(List.of(new QFilter("number", "!=", "YF")));
        ProjectKindTreeService service = new ProjectKindTreeService();
        service.setTreeFilterParameter(parameter);

        assertEquals("建造类\n", print(service.getChildNode(100L, false), ""));
    }

    @Test
    void orgListKeepsEachRecordOnce() {
        DynamicObject shared = kind(1L, "GX", "共享类", null, east, "5");
        kind(2L, "GX02", "华东子类", shared, east, "7");
        kind(3L, "GX01", "华南子类", shared, south, "7");

        // GX is shared, so both orgs reach it, yet it appears once; its south and east children
        // both show, ordered GX01 then GX02.
        assertEquals("共享类\n  华南子类\n  华东子类\n",
                print(new ProjectKindTreeService().getChildNodeByOrgList(List.of(100L, 300L), false), ""));
    }
}
