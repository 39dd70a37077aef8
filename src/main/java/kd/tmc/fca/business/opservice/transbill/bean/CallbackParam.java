package kd.tmc.fca.business.opservice.transbill.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;

/**
 * 调拨单远程事务回调参数：回调读取的同步参数内容，经 JSON 传递，id 一律为 Long。
 */
public class CallbackParam implements Param {

    private static final long serialVersionUID = 1L;

    private List<Long> pkIdList = new ArrayList<>();
    private List<Long> entryPkIdList = new ArrayList<>();
    private String entityName;
    private String targetEntityName;
    private List<Long> targetPkIdList = new ArrayList<>();
    private BranchCodeEnum branchCode;

    public CallbackParam() {
    }

    public CallbackParam(SyncParam syncParam) {
        this.pkIdList = new ArrayList<>(syncParam.getPkIdList());
        this.entryPkIdList = new ArrayList<>(syncParam.getEntryPkIdList());
        this.entityName = syncParam.getEntityName();
        this.targetEntityName = syncParam.getTargetEntityName();
        this.targetPkIdList = new ArrayList<>(syncParam.getTargetPkIdList());
        this.branchCode = syncParam.getBranchCode();
    }

    public List<Long> getPkIdList() {
        return pkIdList;
    }

    public void setPkIdList(List<?> pkIdList) {
        this.pkIdList = SyncParam.toLongs(pkIdList);
    }

    public List<Long> getEntryPkIdList() {
        return entryPkIdList;
    }

    public void setEntryPkIdList(List<?> entryPkIdList) {
        this.entryPkIdList = SyncParam.toLongs(entryPkIdList);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public List<Long> getTargetPkIdList() {
        return targetPkIdList;
    }

    public void setTargetPkIdList(List<?> targetPkIdList) {
        this.targetPkIdList = SyncParam.toLongs(targetPkIdList);
    }

    public BranchCodeEnum getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(BranchCodeEnum branchCode) {
        this.branchCode = branchCode;
    }

    @Override
    public String toString() {
        return "CallbackParam{branchCode=" + branchCode + ", entityName=" + entityName + ", pkIdList=" + pkIdList
                + ", entryPkIdList=" + entryPkIdList + ", targetEntityName=" + targetEntityName
                + ", targetPkIdList=" + targetPkIdList + "}";
    }
}
