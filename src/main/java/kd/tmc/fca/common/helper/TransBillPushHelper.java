/*
 * Names the fields and target entities used when pushing transfer bills downstream. Each target
 * choice turns on whether the source is fca_transupbill, and any other name gets the down-bill
 * target.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能描述：划拨单下推帮助类
 */
public class TransBillPushHelper {

    /**
     * 下推下游单据需要的划拨单字段
     */
    public static List<String> buildSelectors() {
        // Wrapped in an ArrayList so the result can be added to; a bare Arrays.asList list is
        // fixed-size.
        return new ArrayList<>(Arrays.asList("entrys.iscashbill", "entrys.isinneracccashbill", "entrys.isifmbill",
                "entrys.inneracctbank", "entrys.bookdate", "entrys.paydate", "transbillbookdate"));
    }

    /**
     * 子账户收付款单：上划单子账户付款，下拨单子账户收款
     */
    public static String getCasTargetEntityName(String entityName) {
        return "fca_transupbill".equals(entityName) ? "cas_paybill" : "cas_recbill";
    }

    /**
     * 内部账户收付款单：上划单内部账户收款，下拨单内部账户付款
     */
    public static String getInnerAccTransCasTargetEntityName(String entityName) {
        return "fca_transupbill".equals(entityName) ? "cas_recbill" : "cas_paybill";
    }

    /**
     * 内部金融交易处理单：上划单收款交易处理，下拨单付款交易处理
     */
    public static String getIfmTargetEntityName(String entityName) {
        return "fca_transupbill".equals(entityName) ? "ifm_rectransbill" : "ifm_transhandlebill";
    }
}
