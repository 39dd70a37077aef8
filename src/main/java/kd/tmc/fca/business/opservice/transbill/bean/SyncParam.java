/*
 * Holds the ids and entity names that a transfer-bill branch needs, and converts every id list to
 * Long through toLongs whether the ids arrive as numbers or strings. The overloaded constructors
 * differ only in which fields they fill; the id lists keep their empty defaults and the names stay
 * null. Getters return the internal lists themselves, so changing a returned list changes this
 * object.
 */
package kd.tmc.fca.business.opservice.transbill.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.helper.JournalInfo;

/**
 * 调拨单远程事务同步参数：划拨单及分录id、下游单据及其id、日记账信息、事务分支。id 一律为 Long。
 */
public class SyncParam implements Param {

    private static final long serialVersionUID = 1L;

    /**
     * Each of the three Long id lists starts empty, and its setter always replaces it with a new
     * list, so these lists are never null even when null is passed in.
     */
    private List<Long> pkIdList = new ArrayList<>();
    private List<Long> entryPkIdList = new ArrayList<>();
    private String entityName;
    private String targetEntityName;
    private List<Long> targetPkIdList = new ArrayList<>();
    /**
     * Unlike the id lists, the journal list is stored exactly as passed, so a null argument leaves
     * it null.
     */
    private List<JournalInfo> journalInfoList = new ArrayList<>();
    private BranchCodeEnum branchCode;

    public SyncParam() {
    }

    public SyncParam(List<?> pkIdList, List<?> entryPkIdList, String entityName, String targetEntityName,
                     BranchCodeEnum branchCode) {
        // Passes a new empty list as the target ids, so no downstream bill ids are set.
        this(pkIdList, entryPkIdList, entityName, new ArrayList<>(), targetEntityName, branchCode);
    }

    public SyncParam(List<?> pkIdList, List<?> entryPkIdList, String entityName, List<?> targetPkIdList,
                     String targetEntityName, BranchCodeEnum branchCode) {
        setPkIdList(pkIdList);
        setEntryPkIdList(entryPkIdList);
        this.entityName = entityName;
        setTargetPkIdList(targetPkIdList);
        this.targetEntityName = targetEntityName;
        this.branchCode = branchCode;
    }

    /**
     * Fills only the bill ids, entity name, journal info and branch; entry and target ids stay
     * empty and the target entity name stays null.
     */
    public SyncParam(List<?> pkIdList, String entityName, List<JournalInfo> journalInfoList, BranchCodeEnum branchCode) {
        setPkIdList(pkIdList);
        this.entityName = entityName;
        this.journalInfoList = journalInfoList;
        this.branchCode = branchCode;
    }

    public SyncParam(List<?> pkIdList, List<?> entryPkIdList, String entityName, BranchCodeEnum branchCode) {
        // Covers the case with no downstream bill: target ids are empty and the target entity name
        // is null.
        this(pkIdList, entryPkIdList, entityName, new ArrayList<>(), null, branchCode);
    }

    /**
     * id 转为 Long
     */
    static List<Long> toLongs(List<?> ids) {
        // A null input gives an empty list. Numbers are narrowed with longValue, so 12.7 becomes
        // 12. Any other value goes through its string form, so "1001" becomes 1001, while a
        // non-numeric value or a null element throws NumberFormatException.
        List<Long> longs = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                longs.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id)));
            }
        }
        return longs;
    }

    public List<Long> getPkIdList() {
        return pkIdList;
    }

    public void setPkIdList(List<?> pkIdList) {
        this.pkIdList = toLongs(pkIdList);
    }

    public List<Long> getEntryPkIdList() {
        return entryPkIdList;
    }

    public void setEntryPkIdList(List<?> entryPkIdList) {
        this.entryPkIdList = toLongs(entryPkIdList);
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
        this.targetPkIdList = toLongs(targetPkIdList);
    }

    public List<JournalInfo> getJournalInfoList() {
        return journalInfoList;
    }

    public void setJournalInfoList(List<JournalInfo> journalInfoList) {
        this.journalInfoList = journalInfoList;
    }

    public BranchCodeEnum getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(BranchCodeEnum branchCode) {
        this.branchCode = branchCode;
    }

    @Override
    public String toString() {
        // Journal info is left out of the text.
        return "SyncParam{branchCode=" + branchCode + ", entityName=" + entityName + ", pkIdList=" + pkIdList
                + ", entryPkIdList=" + entryPkIdList + ", targetEntityName=" + targetEntityName
                + ", targetPkIdList=" + targetPkIdList + "}";
    }
}
