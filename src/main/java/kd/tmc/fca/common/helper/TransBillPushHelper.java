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
        return new ArrayList<>(Arrays.asList("entrys.iscashbill", "entrys.isinneracccashbill", "entrys.isifmbill",
                "entrys.inneracctbank", "entrys.bookdate", "entrys.paydate", "transbillbookdate"));
    }
}
