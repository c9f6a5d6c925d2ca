/*
 * Holds what the status flow diagram draws: nodes, transitions, rule lines and a note. The lists
 * start empty and the getters return the live lists, so they can be filled in place; the setters
 * replace a list wholesale.
 */
package kd.bd.assistant.project.statusflow.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程图数据：状态节点、流转关系、业务规则与提示语
 */
public class FlowDataModel {
    private List<NodeModel> nodes = new ArrayList<>();
    private List<TransitionModel> transitions = new ArrayList<>();
    private List<RuleModel> rules = new ArrayList<>();
    /**
     * The tests find this set on the general tab and null on a project-kind tab.
     */
    private String note;

    public List<NodeModel> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodeModel> nodes) {
        this.nodes = nodes;
    }

    public List<TransitionModel> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<TransitionModel> transitions) {
        this.transitions = transitions;
    }

    public List<RuleModel> getRules() {
        return rules;
    }

    public void setRules(List<RuleModel> rules) {
        this.rules = rules;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
