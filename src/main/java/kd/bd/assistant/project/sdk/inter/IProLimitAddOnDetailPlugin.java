/*
 * Hook asked whether added rows are limited; default answer is true.
 */
package kd.bd.assistant.project.sdk.inter;

public interface IProLimitAddOnDetailPlugin {

    /**
     * 限制增行到明细
     */
    default boolean limitOnlyAddOnDetail(){
        return true;
    }

}
