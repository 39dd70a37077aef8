/*
 * Lists the eight transaction branches: four that create downstream bills or journals, followed by
 * four that delete or cancel them. BillSyncObserver runs them in this declaration order, so
 * reordering the constants reorders the branches.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调拨单远程事务分支编码：value 为互斥锁分组及事务分支编码，name 为提示信息中的分支名称
 */
public enum BranchCodeEnum {
    PUSH_CAS("pushcas", "BranchCodeEnum_0", "生成子账户收付款单"),
    PUSH_INNER_CAS("pushinnercas", "BranchCodeEnum_1", "生成内部账户收付款单"),
    PUSH_IFM("pushifm", "BranchCodeEnum_2", "生成内部金融交易处理单"),
    BOOK_JOURNAL("bookjournal", "BranchCodeEnum_3", "登记银行日记账"),
    DELETE_CAS("deletecas", "BranchCodeEnum_4", "删除子账户收付款单"),
    DELETE_INNER_CAS("deleteinnercas", "BranchCodeEnum_5", "删除内部账户收付款单"),
    DELETE_IFM("deleteifm", "BranchCodeEnum_6", "取消内部金融交易处理单"),
    DELETE_JOURNAL("deletejournal", "BranchCodeEnum_7", "删除银行日记账");

    private final String value;
    private final String nameKey;
    private final String name;

    BranchCodeEnum(String value, String nameKey, String name) {
        this.value = value;
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Looks up the display name by nameKey in the tmc-fca-business resources, with the Chinese
        // text as the default.
        return ResManager.loadKDString(name, nameKey, "tmc-fca-business", new Object[0]);
    }
}
