/*
 * Applies pay-status results passed in the operation variable "detailMap", a JSON map from entry
 * id to DetailStatus, to trade bills. For each listed entry it copies the bounce flag and opinion
 * to the bill header. When the status is not pay success, it also resets the entry's cash, ifm and
 * internal-account cash flags. After all bills are updated, an observer receives the bills and the
 * same map, and afterProcess runs the synctrigger operation on the batch.
 */
package kd.tmc.fca.business.opservice.transbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncObserver;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.property.DetailStatus;

public class TransBillSyncStateService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillSyncStateService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds the push helper's fields plus e_useorg so the observer and later steps can read
        // them.
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("e_useorg");
        return selector;
    }

    /**
     * 同步交易明细的支付状态
     *
     * @param dataEntities 单据数据
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 交易明细状态，key为分录id
        String detail = (String) this.getOperationVariable().get("detailMap");
        // Keys are entry primary keys as strings; entries without a key in the map are left
        // unchanged.
        Map<String, DetailStatus> payDetailMap = JSON.parseObject(detail, new TypeReference<Map<String, DetailStatus>>() {
        });
        //更新交易状态
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                if (payDetailMap.get(entry.getPkValue().toString()) == null) {
                    continue;
                }
                String payStatus = payDetailMap.get(entry.getPkValue().toString()).getPayStatus();
                boolean isBitBack = payDetailMap.get(entry.getPkValue().toString()).isBitBack();
                String bitBackOpinion = payDetailMap.get(entry.getPkValue().toString()).getBitbackopinion();
                LOGGER.info("isrepulsed：{};repulsedreason：{}", isBitBack, bitBackOpinion);

                // Header fields, so when several entries of one bill are listed, the last one in
                // entry order decides them.
                data.set("isrepulsed", isBitBack);
                data.set("repulsedreason", bitBackOpinion);

                // Any status other than PAYSUCCESS, including null, clears a flag that is "1"; a
                // flag already "0" stays.
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("iscashbill"))) {
                    //未支付成功，重置iscashbill标记
                    entry.set("iscashbill", "0");
                }
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("isifmbill"))) {
                    //未支付成功，重置isifmbill标记
                    entry.set("isifmbill", "0");
                }
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("isinneracccashbill"))) {
                    //未支付成功，重置isinneracccashbill标记
                    entry.set("isinneracccashbill", "0");
                }
            }
        }

        // Runs after all flags are updated, so the observer sees the changed bills.
        BillSyncInfoObservable billPayObservable = new BillSyncInfoObservable(Arrays.asList(dataEntities), payDetailMap);
        billPayObservable.addObserver(new BillSyncObserver());
        billPayObservable.syncInfo();
    }

    /**
     * 处理后执行同步触发操作
     *
     * @param dataEntities 交易单据数据
     * @throws KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs synctrigger with the entity type of the first bill for the whole batch.
        super.afterProcess(dataEntities);
        // 执行synctrigger操作
        TmcOperateServiceHelper.execOperate("synctrigger", dataEntities[0].getDataEntityType().getName(), dataEntities,
                OperateOption.create());
    }
}
