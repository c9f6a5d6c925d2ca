/*
 * Default implementation of the add-row limit hook, always answering true like the interface
 * default.
 */
package kd.bd.assistant.project.sdk.impl;

import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;

/**
 * @description 默认限制到明细
 */
public class ProLimitAddOnDetailPlugin implements IProLimitAddOnDetailPlugin {

    @Override
    public boolean limitOnlyAddOnDetail() {
        return true;
    }
}
