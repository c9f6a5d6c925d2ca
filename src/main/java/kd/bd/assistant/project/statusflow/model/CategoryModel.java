/*
 * Tab of the status flow view, set only in the constructor. The tests use "general" as the id of
 * the general tab and a project kind id as text for the others; active marks the selected tab.
 */
package kd.bd.assistant.project.statusflow.model;

/**
 * 项目分类 Tab
 */
public class CategoryModel {
    private String id;
    private String name;
    private boolean active;

    public CategoryModel(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }
}
