package kd.bd.assistant.cal;

/**
 * @description: 用于标识成本信息表-物料成本核算角色的枚举
 **/
public enum MaterialCalRoleEnum {
    /**
     * Declaration order fixes ordinal() and compareTo results.
     */
    CalOrg,  //成本核算
    Owner,   //货权
    StorageOrg //实物库存
}
