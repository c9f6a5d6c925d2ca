/*
 * One status in the flow diagram, with its position and how it is drawn. order, type and the
 * branch and end flags can change after construction; id, name and isCustom cannot.
 */
package kd.bd.assistant.project.statusflow.model;

/**
 * 状态节点
 */
public class NodeModel {
    private String id;
    private String name;
    /**
     * Position counted from 1. In the tests the main path and the branch nodes are numbered
     * separately, for example s05 is 1 and s06 is 2.
     */
    private double order;
    /**
     * Values seen in the tests are process, end, branch_amber and branch_end.
     */
    private String type;
    private boolean isBranch;
    private boolean isEnd;
    private boolean isCustom;

    public NodeModel(String id, String name, double order, String type, boolean isBranch, boolean isEnd, boolean isCustom) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.type = type;
        this.isBranch = isBranch;
        this.isEnd = isEnd;
        this.isCustom = isCustom;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsBranch() {
        return isBranch;
    }

    public void setIsBranch(boolean isBranch) {
        this.isBranch = isBranch;
    }

    public boolean getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    public boolean getIsCustom() {
        return isCustom;
    }
}
