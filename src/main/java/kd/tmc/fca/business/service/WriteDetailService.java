/*
 * Writes field values onto bank transaction details as one step of an eventual-consistency
 * transaction. Each map entry gives a detail id and the fields to set, and all the loaded details
 * are saved in a single call.
 */
package kd.tmc.fca.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 功能描述：划拨单保存后，把入账单据信息（单据类型、编号、id、分录id、入账方式、规则名称、收付方向）回写到收付款工作台的交易明细
 */
public class WriteDetailService extends EventualConsistencyService {

    private static final Log LOGGER = LogFactory.getLog(WriteDetailService.class);

    /**
     * 收付款工作台的银行交易明细
     */
    private static final String TRANS_DETAIL = "bei_transdetail";

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        WriteDetailParam writeDetailParam = (WriteDetailParam) param;
        List<DynamicObject> details = new ArrayList<>(writeDetailParam.getRecInfo().size());
        for (Map.Entry<Long, ? extends Map<String, Object>> recInfo : writeDetailParam.getRecInfo().entrySet()) {
            // Loads each detail separately by its id; a missing detail is logged and skipped so
            // that the others are still written.
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(recInfo.getKey(), TRANS_DETAIL);
            if (detail == null) {
                LOGGER.warn("WriteDetailService: no transaction detail " + recInfo.getKey());
                continue;
            }
            // Each key of the value map is set as a field of the detail, with the value unchanged.
            recInfo.getValue().forEach(detail::set);
            details.add(detail);
        }
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        // An empty map still calls save, with an empty array, before the plain response is
        // returned.
        return new CommonDtxResponse();
    }
}
