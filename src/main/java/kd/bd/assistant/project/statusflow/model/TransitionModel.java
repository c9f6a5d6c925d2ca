/*
 * Directed edge between two node ids with its kind, fixed at construction.
 */
package kd.bd.assistant.project.statusflow.model;

/**
 * 流转关系（forward / backward / branch / isolated）
 */
public class TransitionModel {
    private String from;
    private String to;
    private String type;

    public TransitionModel(String from, String to, String type) {
        this.from = from;
        this.to = to;
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    /**
     * The tests compare transition lists by this text, for example s03->s02(backward), so changing
     * the format breaks them.
     */
    @Override
    public String toString() {
        return from + "->" + to + "(" + type + ")";
    }
}
