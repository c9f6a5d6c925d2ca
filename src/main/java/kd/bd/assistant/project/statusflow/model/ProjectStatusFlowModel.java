/*
 * Data holder for a project status flow: an operate string, a list of category models and flow
 * data. Fields start as an empty string, an empty list and a new FlowDataModel, so getters return
 * non-null values unless a setter stores null. getCategories returns the list itself, so adding to
 * it changes the model.
 */
package kd.bd.assistant.project.statusflow.model;

import java.util.ArrayList;
import java.util.List;

public class ProjectStatusFlowModel {
    private String operate = "";
    private List<CategoryModel> categories = new ArrayList<>();
    private FlowDataModel flowData = new FlowDataModel();

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public List<CategoryModel> getCategories() {
        return categories;
    }

    public void setCategories(List<CategoryModel> categories) {
        this.categories = categories;
    }

    public FlowDataModel getFlowData() {
        return flowData;
    }

    public void setFlowData(FlowDataModel flowData) {
        this.flowData = flowData;
    }
}
