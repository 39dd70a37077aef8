/*
 * Finds paid entries of inner-account transfer bills that have not yet produced an internal
 * handling bill, then either registers them with a global EC session for asynchronous processing
 * or runs the push and the write-back immediately. transactionInvoke skips entries that already
 * have a target row, generates target bills for the rest and saves them, storing the saved ids on
 * the SyncParam. callBack then sets fisifmbill to '1' for every entry now referenced by a target
 * bill. The write-back reads the target bills, so it must run after transactionInvoke.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.CallBackService;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.FcaBotpHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.util.DbUtil;

/**
 * @Description: 推送内部账单
 */
public class PushIfmBranchService implements Branch<List<DynamicObject>, OperationResult> {

    private static final Log LOGGER = LogFactory.getLog(PushIfmBranchService.class);

    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        return null;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("PushIfmBranchService operation begin");
        // Sets are used because a bill with several qualifying entries is visited once per entry,
        // and its id must appear only once in the push request.
        Set<Object> pkIdList = new HashSet<>(10);  //存储所有匹配的单据pkId
        Set<String> pkIdStringList = new HashSet<>(10);
        List<Object> unPushedEntryIds = new ArrayList<>(10);
        for (DynamicObject transBill : billList) {
            // Bills that TransBillHelper does not treat as inner-account transfers are skipped as
            // a whole, so none of their entries are pushed or flagged.
            if (!TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");
                //支付成功并且还没有下推资金处理单
                if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "0".equals(entry.getString("isifmbill"))) {
                    // Each entry is visited once, so a plain list holds no duplicate entry ids.
                    unPushedEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        // No entry qualifies when billList is empty, so this guard also keeps the get(0) below
        // from running on an empty list.
        if (!pkIdList.isEmpty()) {
            // The entity name comes from the first bill only, so every bill in the list must share
            // one entity type; the target entity name is derived from it.
            String entityName = billList.get(0).getDataEntityType().getName();
            String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(entityName);
            SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), unPushedEntryIds, entityName, targetEntityName, getBranchCodeEnum());
            // With a scene code, nothing is written here: the session is begun on the tmc route,
            // the SyncParam is registered for the "syncTxService" service under this branch's
            // code, and CallBackService is set to run afterwards. Without one, the push and
            // write-back run inline in this call.
            if(StringUtils.isNotBlank(scenesCode)){
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList<>(pkIdStringList));
                ECGlobalSession.setCallback("fca", new CallBackService());
            }else {
                try {
                    LOGGER.info("PushIfmBranchService operation SyncParam:{}", syncParam.toString());
                    transactionInvoke(syncParam);
                    callBack(new CallbackParam(syncParam));
                } catch (Exception e) {
                    // Any failure from either inline step is rethrown as a KDBizException carrying
                    // only the original message.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        LOGGER.info("PushIfmBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        // The caller must pass a SyncParam; any other Param type fails this cast.
        SyncParam syncParam = (SyncParam)param;
        //过滤已生单数据
        DynamicObjectCollection ifmBills = QueryServiceHelper.query(syncParam.getTargetEntityName(),"sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype","=",syncParam.getEntityName()),
                        new QFilter("sourcebillentryid", "in", syncParam.getEntryPkIdList())});
        // Removing entries that already have a target row keeps repeated calls from pushing twice.
        // For example, requested entries [11, 12, 13] with a target row for 12 leave [11, 13].
        List<Object> existsEntryPkIdList = ifmBills.stream().map(b -> b.get("sourcebillentryid")).collect(Collectors.toList());
        List<Object> entryPkIdList = new ArrayList<>(syncParam.getEntryPkIdList());
        entryPkIdList.removeAll(existsEntryPkIdList);
        if(!entryPkIdList.isEmpty()){
            // Only the bill id and the entry ids are loaded, which is enough for
            // pushBySpecifiedEntry to limit the push to the remaining entry set.
            DynamicObject[] pushIfmBills = BusinessDataServiceHelper.load(syncParam.getEntityName(),
                    "id,entrys.id",
                    new QFilter[]{new QFilter("id", "in", syncParam.getPkIdList().toArray())});
            if(pushIfmBills.length != 0){
                DynamicObject[] targetBills = FcaBotpHelper.pushBySpecifiedEntry(pushIfmBills, "entrys",
                        new HashSet<>(entryPkIdList), syncParam.getTargetEntityName());
                if (targetBills.length != 0) {
                    //关联付款标识信息
                    if("ifm_transhandlebill".equals(((SyncParam) param).getTargetEntityName())){
                        DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache(
                                "cas_paymentidentify",new QFilter[]{new QFilter("type", "=", "1"),new QFilter("enable", "=", "1")});
                        for (DynamicObject targetBill : targetBills) {
                            targetBill.set("paymentidentify",paymentIdentify);
                        }
                    }
                    //执行保存操作
                    OperateOption option = OperateOption.create();
                    // ignorewarn is set so that save warnings do not stop the save; only a failed
                    // result stops it.
                    option.setVariableValue("ignorewarn", "true");
                    OperationResult ifmResult = TmcOperateServiceHelper.execOperate("save",syncParam.getTargetEntityName(),targetBills,option,false);
                    if(!ifmResult.isSuccess()){
                        //抛出异常，业务回滚
                        throw new KDBizException(ifmResult.getMessage());
                    }
                    // The saved target ids are stored on the SyncParam, from which the
                    // CallbackParam for the write-back is built.
                    syncParam.setTargetPkIdList(ifmResult.getSuccessPkIds());
                }
            }
        }
    }

    @Override
    public void callBack(Param param) {
        LOGGER.info("PushIfmBranchService callBack param:{}", param.toString());
        CallbackParam syncParam = (CallbackParam)param;
        // A null or empty entry list means there is nothing to write back.
        if(syncParam.getEntryPkIdList() != null && !syncParam.getEntryPkIdList().isEmpty()){
            //回写已生单标识到fisifmbill
            DynamicObjectCollection ifmBills = QueryServiceHelper.query(syncParam.getTargetEntityName(),"sourcebillentryid",
                    new QFilter[]{new QFilter("sourcebilltype","=",syncParam.getEntityName()),
                            new QFilter("sourcebillentryid", "in", syncParam.getEntryPkIdList())});
            // Only entries that a target bill actually references are flagged, so entries whose
            // push produced nothing stay '0' and qualify again on the next run.
            List<Object> entryIdList = ifmBills.stream().map(c -> c.get("sourcebillentryid")).collect(Collectors.toList());
            List<Object[]> paramList = entryIdList.stream().map(id -> new Object[] {id}).collect(Collectors.toList());
            String sql = "UPDATE ";
            sql = sql.concat(this.getTableName(syncParam.getEntityName()));
            // The fisifmbill = '0' condition makes a repeated update leave already flagged rows
            // untouched; the batch binds one entry id per row.
            sql = sql.concat(" SET fisifmbill = '1' WHERE fentryId = ? and fisifmbill = '0' ");
            DbUtil.executeBatchSql(syncParam.getEntityName(), sql, paramList);
        }
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        // This code names the registered branch in the EC session and, in
        // TransferBillSyncMainBranch, the lock group.
        return BranchCodeEnum.PUSH_IFM;
    }

    /**
     * 获取分录表名
     * @param entityName 单据实体名
     * @return 分录表名
     */
    private String getTableName(String entityName){
        // Every entity name other than fca_transupbill maps to the down-bill entry table.
        return ("fca_transupbill".equals(entityName) ? "t_fca_transupbill_entry" : "t_fca_transdownbill_entry" );
    }
}
