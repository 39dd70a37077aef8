/*
 * Decides whether a fund transfer bill may have its payment cancelled, adding an error message for
 * each rule it breaks rather than stopping at the first. validate runs once per bill: it rejects
 * bills whose parent account is closed or whose live details use the BEI pay channel, then
 * requires at least one successful, non-discarded detail before the deeper checks run. Those
 * checks load downstream bills through the BOTP tracker and look for generated vouchers and
 * downloaded statements. They also require the receipt flags set by payment, and finally dry-run
 * the delete branch services on a reset clone of the bill.
 */
package kd.tmc.fca.business.validate.transbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * Errors are attached per ExtendedDataEntity, so one bill can collect several messages in a single
 * validation run.
 */
public class TransBillCancelPayValidator extends AbstractTmcBizOppValidator {
    static final Log logger = LogFactory.getLog(TransBillCancelPayValidator.class);

    /**
     * Resource project passed to every ResManager.loadKDString call, so all messages of this
     * validator resolve from the same bundle.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-business";
    private static final String IFM_RECTRANSBILL = "ifm_rectransbill";

    /**
     * Adds the header and entry fields that validate reads, including accountbank and acctstatus
     * for the closed-account check and the receipt flags used later.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("iscashbill");
        selector.add("isifmbill");
        selector.add("isinneracccashbill");
        selector.add("accountbank");
        selector.add("acctstatus");
        return selector;
    }

    /**
     * Checks run in a fixed order. The closed-account error is independent of the rest, but the
     * BEI-channel error and the no-qualifying-detail error each skip all later checks for that
     * bill.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities){

            DynamicObject info = dataEntity.getDataEntity();
            // ①母账户已销户时不允许取消付款
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // The EmptyUtil guard keeps a bill without a parent bank account from being tested for
            // its status.
            if (EmptyUtil.isNoEmpty(accountBank) && BankAcctStatusEnum.CLOSED.getValue().equals(accountBank.getString("acctstatus"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("母账户状态是已销户状态不允许操作取消付款。", "TransBillCancelPayValidator_10", SYSTEM_TYPE));
            }

            // The entity name serves as the BOTP source type for findTargetBills, and it also
            // picks the message wording in the addErrorMessage overload, which knows
            // fca_transupbill and fca_transdownbill.
            String name = info.getDataEntityType().getName();
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
            // Discarded details are ignored here, so a bill whose only BEI detail was discarded
            // still goes on to the other checks.
            if (this.isBeiPayChanel(entries)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道是银企互联，不允许进行取消付款操作。", "TransBillCancelPayValidator_7", SYSTEM_TYPE));
            } else {
                // Counts the details that cannot be cancelled and rejects the bill if that is all
                // of them. Example: entries that are discarded, paying and successful give index 2
                // against size 3, so validation continues. An empty entry collection gives 0 == 0
                // and is rejected.
                int index = 0;
                for (DynamicObject entry : entries) {
                    if (this.isMismatch(entry)){
                        index++;
                    }
                }
                if (index == entries.size()){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("没有符合条件的取消付款明细。", "TransBillCancelPayService_0", SYSTEM_TYPE));
                } else {
                    // ②付款成功的明细须已生成回单（子账户银行账号付款回单、内部账号的付款回单、内部金融回单）
                    this.checkIsPush(dataEntity);
                    // ③ 已生成凭证，不允许取消付款！
                    Set<String> bills = new HashSet<>(4);
                    // 子账户银行账号付款回单
                    bills.add("cas_paybill");
                    // 付款交易处理单
                    bills.add("ifm_transhandlebill");
                    // 子账户银行账号收款回单
                    bills.add("cas_recbill");
                    // 收款交易处理单
                    bills.add("ifm_rectransbill");
                    // 查询下游单据
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(name, new Long[]{info.getLong("id")});
                    logger.info("targetBills:{}",JSON.toJSONString(targetBills));
                    // Keeps only the four downstream types held in bills; any other targets
                    // returned by the tracker are dropped before the voucher and statement checks.
                    targetBills = targetBills.entrySet().stream().filter(e -> bills.contains(e.getKey())).collect(Collectors.toMap(Map.Entry ::getKey, Map.Entry ::getValue));
                    logger.info("targetBills filter:{}",JSON.toJSONString(targetBills));
                    // Makes sure at most one voucher error is added per bill, naming the first
                    // downstream bill found with a voucher even when several have one.
                    boolean flag = true;
                    for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                        // Finds the tracker rows that link these downstream ids of this bill type
                        // to vouchers; a type with no rows is skipped.
                        QFilter filter = new QFilter("sourcebillid", "in", entry.getValue());
                        filter.and("billtype","=", entry.getKey());
                        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});
                        if (vouchersDaps.isEmpty()){
                            continue;
                        }
                        for (DynamicObject obj : vouchersDaps ) {
                            // Confirms that the voucher still exists in gl_voucher; a tracker row
                            // whose voucher is gone does not block cancellation.
                            QFilter covFilter = new QFilter("id","=", Long.valueOf(obj.getString("voucherid")));
                            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebill,billno,sourcebilltype",new QFilter[]{covFilter});
                            if (vouchers.isEmpty()){
                                continue;
                            }
                            if (flag){
                                flag = false;
                                this.addErrorMessage(dataEntity, name, entry.getKey(), obj.getLong("sourcebillid"));
                            }
                        }
                    }
                    // ④付款交易处理单的明细中是否存在已下载对账单
                    if (targetBills.get("ifm_transhandlebill") != null && !targetBills.get("ifm_transhandlebill").isEmpty()) {
                        // This check runs only when the bill has payment transaction handling
                        // bills downstream. Any id returned means at least one linked trans detail
                        // is already downloaded.
                        Set<Long> ids = checkTransDetailRef("ifm_transhandlebill", new ArrayList<>(targetBills.get("ifm_transhandlebill")));
                        if (!ids.isEmpty()){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_11", SYSTEM_TYPE));
                        }
                    }

                    // ⑤收款交易处理单的明细中是否存在已下载对账单
                    if (targetBills.get(IFM_RECTRANSBILL) != null && !targetBills.get(IFM_RECTRANSBILL).isEmpty()) {
                        // The same statement-download check for receipt transaction handling
                        // bills, with its own message.
                        Set<Long> refIds = checkTransDetailRef(IFM_RECTRANSBILL, new ArrayList<>(targetBills.get(IFM_RECTRANSBILL)));
                        if (!refIds.isEmpty()){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("收款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_12", SYSTEM_TYPE));
                        }
                    }

                    // ⑥校验各删除分支能否执行
                    this.checkTargetBill(dataEntity);
                }
            }
        }
    }
    /**
     * 描述：根据来源单据的ID+单据类型查询对应的交易明细是否存在对账单明细，
     * 返回明细存在对账单的来源单据ID
     */
    public static Set<Long> checkTransDetailRef(String srcType,List<Long> ids){
        // Both the source id and the source type must match, so an equal id that belongs to
        // another source type is not counted.
        QFilter transFilter = new QFilter("sourcebillid", "in", ids).and("sourcebilltype", "=", srcType);
        DynamicObjectCollection transDynColls = QueryServiceHelper.query("bei_transdetail",
                "id, sourcebillid, isdowntobankstate",
                transFilter.toArray());
        Set<Long> billIdSet = new HashSet<>(16);
        for (DynamicObject transDynColl : transDynColls) {
            // Only details flagged isdowntobankstate contribute, and several such details of one
            // source bill collapse into a single id in the set.
            if (transDynColl.getBoolean("isdowntobankstate")){
                billIdSet.add(transDynColl.getLong("sourcebillid"));
            }
        }
        return billIdSet;
    }

    /**
     * Builds the voucher error for one downstream bill. It loads only that bill's billno by id and
     * type key, then picks a message from the cancelled bill's entity name and the downstream
     * type. Pairs not listed, such as ifm_transhandlebill under fca_transupbill, add no message.
     */
    private void addErrorMessage(ExtendedDataEntity dataEntity, String name, String key, Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, key, "billno");
        String billNo = entity.getString("billno");
        if ("fca_transupbill".equals(name)) {
            switch (key) {
                case "cas_paybill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_0", SYSTEM_TYPE),billNo));
                    break;
                case "cas_recbill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_1", SYSTEM_TYPE),billNo));
                    break;
                case "ifm_rectransbill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融收款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_2", SYSTEM_TYPE),billNo));
                    break;
                default:
                    break;
            }
        } else if ("fca_transdownbill".equals(name)) {
            switch (key) {
                case "cas_recbill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_3", SYSTEM_TYPE),billNo));
                    break;
                case "cas_paybill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号对应的付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_4", SYSTEM_TYPE),billNo));
                    break;
                case "ifm_transhandlebill":
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融付款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_5", SYSTEM_TYPE),billNo));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True for details that cannot take part in cancellation: those that are discarded, or whose
     * pay status is anything other than PAYSUCCESS.
     */
    private boolean isMismatch(DynamicObject entry) {
        String state = entry.getString("state");
        String payStatus = entry.getString("paystatus");
        return FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) || !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * True when any non-discarded detail uses the BEI pay channel; an empty collection gives
     * false.
     */
    private boolean isBeiPayChanel(DynamicObjectCollection entries) {
        return entries.stream().anyMatch(e -> !FcaTransDetailStatusEnum.DISCARD.getValue().equals(e.getString("state"))
                && FcaTransPayChanEnum.BEI.getValue().equals(e.getString("paychanel")));
    }
    /**
     * Reloads the bill from storage with only the entry fields it needs, so the receipt flags are
     * read as they were saved. Only successfully paid details are checked, and the loop stops
     * after the first detail that adds an error, so at most one detail's messages are reported.
     */
    public void checkIsPush(ExtendedDataEntity dataEntity) {
        String entityName = dataEntity.getDataEntity().getDataEntityType().getName();
        DynamicObject info = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), entityName,"entrys.subacct_company,entrys.iscashbill,entrys.isinneracccashbill,entrys.isifmbill,entrys.paystatus");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries){

            // Details that were not paid successfully need no receipts and are skipped.
            if (checkUnKnow(entry)){
                continue;
            }
            boolean flag = false;
            // 子账户银行账号付款回单是否生成
            if (!entry.getBoolean("iscashbill")){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("子账户银行账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_13", SYSTEM_TYPE));
                flag = true;
            }
            DynamicObject subOrg = entry.getDynamicObject("subacct_company");
            // Inner-account receipts are required only when internal accounts are shown for the
            // detail's sub-account company and TransBillHelper treats the bill as an inner-account
            // transaction.
            if (SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id")) && TransBillHelper.isInnerAcctTrans(dataEntity.getDataEntity())){
                // 内部账号付款回单是否生成
                if (!entry.getBoolean("isinneracccashbill")){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("子账户内部账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_14", SYSTEM_TYPE));
                    flag = true;
                }
                // 内部金融回单是否生成
                if (!entry.getBoolean("isifmbill")){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("内部金融回单未生成，无法取消付款。", "TransBillPayPushCasValidator_15", SYSTEM_TYPE));
                    flag = true;
                }
            }
            if (flag){
                break;
            }
        }
    }

    /**
     * The same pay-status test as isMismatch, without the discard condition.
     */
    private boolean checkUnKnow(DynamicObject entry) {
        String payStatus = entry.getString("paystatus");
        return !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * Dry-runs the delete branch services on a clone, so the real bill is left unchanged, and each
     * failed branch adds a message naming the branch and its decoded errors. Inner-account bills
     * check DELETE_IFM and DELETE_INNER_CAS, other bills check DELETE_JOURNAL, and every bill
     * checks DELETE_CAS.
     */
    private void checkTargetBill(ExtendedDataEntity dataEntity){
        DynamicObject bill = dataEntity.getDataEntity();
        // 克隆单据并重置生成标识和付款状态后再校验
        DynamicObject cloneBill = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, false);
        DynamicObjectCollection entries = cloneBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            entry.set("iscashbill","0");
            entry.set("isifmbill", "0");
            entry.set("isinneracccashbill", "0");
            // The branch validators are given the clone with its receipt flags cleared and pay
            // status INIT instead of its paid state.
            entry.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
        }
        // 内部账户交易校验删除内部金融单据和内部账号回单
        if (TransBillHelper.isInnerAcctTrans(cloneBill)){
            List<DynamicObject> isInnerAccountList = new ArrayList<>(1);
            isInnerAccountList.add(cloneBill);
            OperationResult validDeleteIfmResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_IFM).valid(isInnerAccountList);
            if (!validDeleteIfmResult.isSuccess()){
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_IFM.getName(),
                        TmcOperateServiceHelper.decodeErrorMsg(validDeleteIfmResult));
                this.addErrorMessage(dataEntity,message);
            }
            OperationResult validDeleteInnerCasResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_INNER_CAS).valid(isInnerAccountList);
            if (!validDeleteInnerCasResult.isSuccess()){
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_INNER_CAS.getName(),
                        TmcOperateServiceHelper.decodeErrorMsg(validDeleteInnerCasResult));
                this.addErrorMessage(dataEntity,message);
            }
        } else {
            List<DynamicObject> noInnerAccountList = new ArrayList<>(1);
            noInnerAccountList.add(cloneBill);
            OperationResult validDeleteJournalResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_JOURNAL).valid(noInnerAccountList);
            if (!validDeleteJournalResult.isSuccess()){
                String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                        BranchCodeEnum.DELETE_JOURNAL.getName(),
                        TmcOperateServiceHelper.decodeErrorMsg(validDeleteJournalResult));
                this.addErrorMessage(dataEntity,message);
            }
        }

        // DELETE_CAS runs for both kinds of bill, after the branch-specific checks.
        List<DynamicObject> billList = new ArrayList<>(1);
        billList.add(cloneBill);
        OperationResult validDeleteCasResult = (OperationResult) BranchServiceFactory.getBranchService(BranchCodeEnum.DELETE_CAS).valid(billList);
        if (!validDeleteCasResult.isSuccess()){
            String message = String.format(ResManager.loadKDString("“%1$s”，校验异常：%2$s", "TransBillCancelPayValidator_6", SYSTEM_TYPE),
                    BranchCodeEnum.DELETE_CAS.getName(),
                    TmcOperateServiceHelper.decodeErrorMsg(validDeleteCasResult));
            this.addErrorMessage(dataEntity,message);
        }

    }
}
