/*
 * Finds paid entries of inner-account transfer bills whose sub-account company has
 * internal-account display enabled and that have not yet produced a cash payment bill, then either
 * registers them with a global EC session or processes them inline. transactionInvoke skips
 * entries that already have a cash bill row and sends the generated bills to the cash service's
 * FundTransPushService. It keeps the ids that service returns. callBack narrows the entries to
 * those now present in cash bills and sets fisinneracccashbill to '1' for them. It then runs bill
 * matching on the bank transaction details that come from the internal handling bills of those
 * entries. The write-back depends on the cash bills created by transactionInvoke.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.CallBackService;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.FcaBotpHelper;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.util.DbUtil;

/**
 * @Description: 推资金付款单（内部账户）
 */
public class PushInnerCasBranchService implements Branch<List<DynamicObject>, OperationResult> {

    private static final Log LOGGER = LogFactory.getLog(PushInnerCasBranchService.class);

    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        return null;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("PushInnerCasBranchService operation begin");
        // Lists are used, so a bill with several qualifying entries is added once per entry. Bill
        // ids are deduplicated after the loop, but pkIdStringList keeps the repeats when it is
        // passed to the session.
        List<Object> pkIdList = new ArrayList<>(10);  //存储所有匹配的单据pkId
        List<String> pkIdStringList = new ArrayList<>(10);
        List<Object> unPushedEntryIds = new ArrayList<>(10);
        // The entity name is read before the loop, so billList must not be empty; get(0) on an
        // empty list throws.
        String entityName = billList.get(0).getDataEntityType().getName();
        for (DynamicObject transBill : billList) {
            if (!TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");
                DynamicObject subOrg = entry.getDynamicObject("subacct_company");
                // The system-parameter check on the entry's sub-account company runs before the
                // status check. A disabled company skips the entry whatever its status, and an
                // entry without a company makes getLong fail.
                if(!SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id")))
                    continue;
                //支付成功并且还没有下推资金付款单
                if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "0".equals(entry.getString("isinneracccashbill"))) {
                    unPushedEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        // Bill ids and entry ids are always added together, so checking the entry list is
        // equivalent to checking the bill list.
        if (!unPushedEntryIds.isEmpty()) {
            // Duplicates collected per entry are removed here, so a bill with entries 21 and 22 is
            // requested once.
            pkIdList = pkIdList.stream().distinct().collect(Collectors.toList());
            String targetEntityName = TransBillPushHelper.getInnerAccTransCasTargetEntityName(billList.get(0).getDataEntityType().getName());
            SyncParam syncParam = new SyncParam(pkIdList, unPushedEntryIds, entityName, targetEntityName, getBranchCodeEnum());
            if(StringUtils.isNotBlank(scenesCode)){
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(pkIdStringList);
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), pkIdStringList);
                ECGlobalSession.setCallback("fca", new CallBackService());
            }else {
                try {
                    LOGGER.info("PushInnerCasBranchService operation SyncParam:{}", syncParam.toString());
                    transactionInvoke(syncParam);
                    callBack(new CallbackParam(syncParam));
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        LOGGER.info("PushInnerCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam syncParam = (SyncParam)param;
        //过滤已生单数据
        DynamicObjectCollection casBills = QueryServiceHelper.query(syncParam.getTargetEntityName(),"entry.e_sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype","=",syncParam.getEntityName()),
                        new QFilter("sourcebillid", "in", syncParam.getPkIdList()),
                        new QFilter("entry.e_sourcebillentryid", "in", syncParam.getEntryPkIdList())});
        // Cash bills keep the source link on their entry rows, so existing links are read from
        // entry.e_sourcebillentryid and also filtered by the source bill ids. Requested entries
        // [21, 22] with a row for 22 leave [21].
        List<Object> existsEntryPkIdList = casBills.stream().map(b -> b.get("entry.e_sourcebillentryid")).collect(Collectors.toList());
        List<Object> entryPkIdList = new ArrayList<>(syncParam.getEntryPkIdList());
        entryPkIdList.removeAll(existsEntryPkIdList);
        if(!entryPkIdList.isEmpty()){
            DynamicObject[] bills = BusinessDataServiceHelper.load(syncParam.getEntityName(),
                    "id,entrys.id",
                    new QFilter[]{new QFilter("id", "in", syncParam.getPkIdList().toArray())});
            if(bills.length != 0){
                DynamicObject[] targetBills = FcaBotpHelper.pushBySpecifiedEntry(bills, "entrys",
                        new HashSet<>(entryPkIdList), syncParam.getTargetEntityName());
                if (targetBills.length != 0) {
                    //关联付款标识信息
                    if("cas_paybill".equals(((SyncParam) param).getTargetEntityName())){
                        DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache(
                                "cas_paymentidentify",new QFilter[]{new QFilter("type", "=", "1"),new QFilter("enable", "=", "1")});
                        for (DynamicObject targetBill : targetBills) {
                            targetBill.set("paymentidentify",paymentIdentify);
                        }
                    }
                    //调用出纳服务生成目标单
                    List<Object> resultBillIds = (List<Object>) DispatchServiceHelper.invokeBizService("fi", "cas", "FundTransPushService",
                            "push", new Object[]{targetBills});
                    // The list returned by the remote push call is taken as the generated bill
                    // ids; no local save is done in this branch.
                    syncParam.setTargetPkIdList(resultBillIds);
                    LOGGER.info("pushCas result pks：{}", resultBillIds);
                }
            }
        }
    }

    @Override
    public void callBack(Param param) {
        LOGGER.info("PushCasBranchService callBack param:{}", param.toString());
        CallbackParam syncParam = (CallbackParam)param;
        // A null or empty entry list skips both the flag write-back and the transaction-detail
        // matching.
        if(syncParam.getEntryPkIdList() != null && !syncParam.getEntryPkIdList().isEmpty()){
            //回写已生单标识到fisinneracccashbill
            DynamicObjectCollection casBills = QueryServiceHelper.query(syncParam.getTargetEntityName(),"entry.e_sourcebillentryid",
                    new QFilter[]{new QFilter("sourcebilltype","=",syncParam.getEntityName()),
                            new QFilter("sourcebillid", "in", syncParam.getPkIdList()),
                            new QFilter("entry.e_sourcebillentryid", "in", syncParam.getEntryPkIdList())});
            List<Object> entryIdList = casBills.stream().map(c -> c.get("entry.e_sourcebillentryid")).collect(Collectors.toList());
            // retainAll is applied to the list the getter returns, and the lines below read it
            // through the getter again. They therefore work on the narrowed entries: requested
            // [21, 22] with a cash row only for 21 flags only 21.
            syncParam.getEntryPkIdList().retainAll(entryIdList);
            if(!syncParam.getEntryPkIdList().isEmpty()){
                List<Object[]> paramList = syncParam.getEntryPkIdList().stream().map(id -> new Object[]{id}).collect(Collectors.toList());
                String sql = "UPDATE ";
                sql = sql.concat(this.getTableName(syncParam.getEntityName()));
                sql = sql.concat(" SET fisinneracccashbill = '1' WHERE fentryId = ? and fisinneracccashbill = '0'");
                DbUtil.executeBatchSql(syncParam.getEntityName(), sql, paramList);
            }
            //匹配交易明细
            this.matchInnerTransdetail(syncParam);
        }
    }

    /**
     * Finds the internal handling bills generated from the entries, using the same target-name
     * mapping as PushIfmBranchService, then the bei_transdetail_cas records sourced from those
     * bills, and runs their matchbill operation.
     */
    private void matchInnerTransdetail(CallbackParam syncParam){
        String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(syncParam.getEntityName());
        DynamicObjectCollection ifmBill = QueryServiceHelper.query(targetEntityName,"id",
                new QFilter[]{new QFilter("sourcebilltype","=",syncParam.getEntityName()),
                        new QFilter("sourcebillentryid", "in", syncParam.getEntryPkIdList())});
        // Nothing is matched when no internal handling bill came from these entries.
        if(!ifmBill.isEmpty()){
            Object[] ifmBillId = ifmBill.stream().map(d -> d.get("id")).toArray();
            DynamicObjectCollection transDetailBills = QueryServiceHelper.query("bei_transdetail_cas","id",
                    new QFilter[]{new QFilter("sourcebilltype","=",targetEntityName),
                            new QFilter("sourcebillid", "in", ifmBillId)});
            if(!transDetailBills.isEmpty()){
                Object[] detailIds = transDetailBills.stream().map(d -> d.get("id")).toArray();
                try {
                    // Matching errors are logged and not rethrown, so a failed match leaves the
                    // flag update above in place.
                    TmcOperateServiceHelper.execOperate("matchbill", "bei_transdetail_cas", detailIds, OperateOption.create(),true);
                }catch (Exception e){
                    LOGGER.error("match error:", e);
                }
            }
        }
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        // This code names the registered branch in the EC session and the lock group in
        // TransferBillSyncMainBranch.
        return BranchCodeEnum.PUSH_INNER_CAS;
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
