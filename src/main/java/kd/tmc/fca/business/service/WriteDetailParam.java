/*
 * Carries to WriteDetailService a map from each transaction detail id to the field values to write
 * on that detail.
 */
package kd.tmc.fca.business.service;

import java.util.HashMap;

import kd.bos.kdtx.common.Param;

/**
 * 功能描述：回写收付款工作台交易明细的事务参数
 */
public class WriteDetailParam implements Param {

    private static final long serialVersionUID = 1L;

    /**
     * key：交易明细id（划拨单源单id），value：入账单据信息
     */
    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    /**
     * Must be set before WriteDetailService runs, because the service reads the map's size without
     * a null check.
     */
    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }
}
