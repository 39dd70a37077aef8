/*
 * Copies a SyncParam's ids, entity names and branch code into a callback parameter, leaving out
 * its journal info.
 */
package kd.tmc.fca.business.opservice.transbill.bean;

/**
 * 调拨单远程事务回调参数：回调读取的同步参数内容（不含日记账信息），经 JSON 传递，id 一律为 Long。
 */
public class CallbackParam extends SyncParam {

    private static final long serialVersionUID = 1L;

    public CallbackParam() {
    }

    /**
     * Ids go back through the Long-converting setters, and journal info stays the empty default
     * list.
     */
    public CallbackParam(SyncParam syncParam) {
        super(syncParam.getPkIdList(), syncParam.getEntryPkIdList(), syncParam.getEntityName(),
                syncParam.getTargetPkIdList(), syncParam.getTargetEntityName(), syncParam.getBranchCode());
    }
}
