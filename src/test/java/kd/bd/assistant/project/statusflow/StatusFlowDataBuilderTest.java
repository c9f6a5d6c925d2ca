/*
 * Tests how StatusFlowDataBuilder turns project statuses and their next-status rows into tabs,
 * ordered nodes, typed transitions, rule lines and a note. Each test clears the store and adds
 * bd_projectstatus rows. A null project kind puts a status in the general category, and the first
 * next target of each status forms the main path. The helpers flatten the result into strings so
 * that whole layouts can be compared at once.
 */
package kd.bd.assistant.project.statusflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.DataStore.add;
import static standin.DataStore.record;
import static standin.DataStore.rows;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.assistant.project.statusflow.helper.StatusFlowDataBuilder;
import kd.bd.assistant.project.statusflow.model.FlowDataModel;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel;
import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

class StatusFlowDataBuilderTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * enable "1" keeps the kind eligible for a tab, and createtime decides the tab order.
     */
    private static DynamicObject kind(long id, String name, String createTime) {
        return add("bd_projectkind", "id", id, "number", "K" + id, "name", name, "enable", "1", "status", "C",
                "createtime", Date.valueOf(createTime));
    }

    /**
     * Direction "1" reads nextstatus as allowed targets; nextstatus starts empty so that next can
     * append to it.
     */
    private static DynamicObject status(long id, String number, String name, boolean preset, DynamicObject kind) {
        return add("bd_projectstatus", "id", id, "number", number, "name", name, "issys", preset,
                "direction", "1", "enable", "1", "projectkind", kind, "nextstatus", rows());
    }

    /**
     * Appends targets in order; the first one is the step the main path takes.
     */
    private static void next(DynamicObject status, DynamicObject... targets) {
        for (DynamicObject target : targets) {
            status.getDynamicObjectCollection("nextstatus").add(record("fbasedataid", target));
        }
    }

    /** 节点：id:order:type */
    private static List<String> nodes(FlowDataModel flow) {
        // order is cast to int for comparison, so a fractional order would show truncated.
        return flow.getNodes().stream().map(node -> node.getId() + ":" + (int) node.getOrder() + ":" + node.getType())
                .collect(Collectors.toList());
    }

    private static String transitions(FlowDataModel flow) {
        return flow.getTransitions().toString();
    }

    private static List<String> rules(FlowDataModel flow) {
        return flow.getRules().stream().map(rule -> rule.getText()).collect(Collectors.toList());
    }

    @Test
    void buildsTheGeneralFlow() {
        DynamicObject approve = status(1L, "S01", "立项", true, null);
        DynamicObject running = status(2L, "S02", "执行中", true, null);
        DynamicObject done = status(3L, "S03", "完工", true, null);
        DynamicObject closed = status(4L, "S04", "关闭", true, null);
        DynamicObject paused = status(5L, "S05", "暂停", false, null);
        DynamicObject cancelled = status(6L, "S06", "作废", false, null);
        // S01 to S04 form the main path through first targets. S05 is reached only as a second
        // target, and S06 only from S05.
        next(approve, running, paused);
        next(running, done, paused);
        next(done, closed, running);
        next(paused, running, cancelled);

        ProjectStatusFlowModel model = StatusFlowDataBuilder.buildInitData(null);
        FlowDataModel flow = model.getFlowData();

        assertEquals("initData", model.getOperate());
        assertEquals("general", model.getCategories().get(0).getId());
        // Main-path nodes are numbered 1 to 4, with the last one as end. Branch nodes are numbered
        // on their own: S05 is an amber branch, and S06, which has no next status, is a branch
        // end.
        assertEquals(List.of("s01:1:process", "s02:2:process", "s03:3:process", "s04:4:end", "s05:1:branch_amber", "s06:2:branch_end"),
                nodes(flow));
        // Edges along the main path are forward, edges back to an earlier main node are backward,
        // and edges to branch nodes are branch.
        assertEquals("[s01->s02(forward), s01->s05(branch), s02->s03(forward), s02->s05(branch), s03->s04(forward), "
                + "s03->s02(backward), s05->s02(backward), s05->s06(branch)]", transitions(flow));
        assertEquals(List.of("主流程：立项 → 执行中 → 完工 → 关闭", "立项 / 执行中 / 暂停 → 可暂停或作废",
                "完工 → 可回退至执行中", "暂停 → 可回退至执行中", "关闭 / 作废 为终点状态"), rules(flow));
        // The general tab gets this note; a project-kind tab leaves it null, as the next test
        // shows.
        assertEquals("* 自定义状态插入主流程，具体流转由状态配置决定", flow.getNote());
    }

    @Test
    void categoryTabFillsInEnabledStatusesOfOtherCategories() {
        DynamicObject build = kind(1L, "建造类", "2026-01-01");
        DynamicObject other = kind(2L, "研发类", "2026-02-01");
        DynamicObject closed = status(4L, "S04", "关闭", true, null);
        DynamicObject design = status(11L, "K01", "设计", true, build);
        DynamicObject construct = status(12L, "K02", "施工", true, build);
        // Disabled and in another category, so it must not be drawn.
        DynamicObject disabled = status(21L, "R01", "停用", true, other).set("enable", "0");
        next(design, construct);
        // K02 points to the general S04 and to the disabled status.
        next(construct, closed, disabled);

        ProjectStatusFlowModel model = StatusFlowDataBuilder.buildSwitchTabData("1");
        FlowDataModel flow = model.getFlowData();

        assertEquals("switchTab", model.getOperate());
        // Index 0 holds the general tab, so index 1 is 建造类.
        assertEquals(true, model.getCategories().get(1).isActive());
        // The general S04 is filled in as the main-path end at order 3, and the disabled R01 is
        // dropped along with its edge.
        assertEquals(List.of("k01:1:process", "k02:2:process", "s04:3:end"), nodes(flow));
        assertEquals("[k01->k02(forward), k02->s04(forward)]", transitions(flow));
        assertNull(flow.getNote());
    }

    @Test
    void directionZeroDeniesAndDrawsNoEdges() {
        DynamicObject elsewhere = status(21L, "X01", "他类", true, kind(1L, "建造类", "2026-01-01"));
        // Direction "0" turns A's next list into a deny list, and its only entry belongs to
        // another category.
        DynamicObject denying = status(1L, "A", "A", true, null).set("direction", "0");
        DynamicObject b = status(2L, "B", "B", true, null);
        DynamicObject c = status(3L, "C", "C", true, null);
        next(denying, elsewhere);
        next(b, c);

        FlowDataModel flow = StatusFlowDataBuilder.buildInitData("general").getFlowData();

        // 禁止列表反转后只含本分类状态，不补全他类状态；A 无连线，补自环
        assertEquals(List.of("a:1:branch_amber", "b:1:process", "c:2:end"), nodes(flow));
        assertEquals("[b->c(forward), a->a(isolated)]", transitions(flow));
    }

    @Test
    void pureCycleIsWalkedGreedily() {
        DynamicObject a = status(1L, "A", "A", true, null);
        DynamicObject b = status(2L, "B", "B", true, null);
        DynamicObject c = status(3L, "C", "C", true, null);
        next(a, b);
        next(b, c);
        // C leads back to A, so every status has an incoming edge.
        next(c, a);

        FlowDataModel flow = StatusFlowDataBuilder.buildInitData("general").getFlowData();

        assertEquals(List.of("a:1:process", "b:2:process", "c:3:process"), nodes(flow));
        // The walk follows first targets from A and stops before revisiting A, so C->A is drawn
        // backward.
        assertEquals("[a->b(forward), b->c(forward), c->a(backward)]", transitions(flow));
        // A backward edge also produces a rule line.
        assertEquals(List.of("主流程：A → B → C", "C → 可回退至A"), rules(flow));
    }

    @Test
    void blankCategoryFallsBackToGeneralAndOnlyCategoriesWithStatusesGetATab() {
        DynamicObject early = kind(1L, "早", "2026-01-01");
        // This kind has no statuses, and kind 4 is disabled, so neither gets a tab.
        kind(2L, "空", "2026-02-01");
        DynamicObject late = kind(3L, "晚", "2026-03-01");
        DynamicObject disabled = kind(4L, "停", "2026-04-01").set("enable", "0");
        status(11L, "E01", "早状态", true, early);
        status(12L, "L01", "晚状态", true, late);
        status(13L, "D01", "停状态", true, disabled);
        status(1L, "G01", "通用状态", true, null);

        // A blank id falls back to the general tab.
        ProjectStatusFlowModel model = StatusFlowDataBuilder.buildSwitchTabData(" ");

        // Kind tabs follow the general tab with the newest createtime first, so 晚 (3) comes before
        // 早 (1).
        assertEquals(List.of("general:true", "3:false", "1:false"), model.getCategories().stream()
                .map(category -> category.getId() + ":" + category.isActive()).collect(Collectors.toList()));
        assertEquals(List.of("g01:1:process"), nodes(model.getFlowData()));
        // A status with no edges is drawn as an isolated self-loop.
        assertEquals("[g01->g01(isolated)]", transitions(model.getFlowData()));
    }
}
