// Stand-in for the host platform's TreeNode: one node of a tree view.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private final boolean isOpened;
    private String longNumber;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
