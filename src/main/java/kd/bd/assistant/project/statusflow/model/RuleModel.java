/*
 * One readable rule line for the diagram, such as a status that can roll back, with a color kept
 * alongside; both are fixed at construction.
 */
package kd.bd.assistant.project.statusflow.model;

/**
 * 业务规则描述行
 */
public class RuleModel {
    private String text;
    private String color;

    public RuleModel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
