/*
 * Checks transfer bills (up or down) before payment or submission to the bank and reports per-bill
 * error messages without throwing. validate first builds a bank-rule result per bill. It then
 * builds two BPlusTree indexes: one from the source application bills queried from the database,
 * and one from the generated bills being paid. A CompareService diffs the two trees, and the
 * results are looked up per bill and per entry. The isCommitbei flag and transType, fixed at
 * construction, turn on the bank-submission checks (pay flag, match flag, bank business status)
 * and the direction-specific account checks.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.compare.BPlusTree;
import kd.tmc.fca.common.compare.CompareData;
import kd.tmc.fca.common.compare.CompareResult;
import kd.tmc.fca.common.compare.CompareService;
import kd.tmc.fca.common.compare.CompareServiceImpl;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.enums.SymbolEnum;
import kd.tmc.fca.common.helper.CountryHelper;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Each check adds messages through addErrorMessage rather than throwing. Most failed header checks
 * skip the rest of that bill with continue, while later checks keep adding messages to the same
 * bill.
 */
public class TransBillPayValidator extends AbsTransBillValidator {

    private final static Log LOGGER = LogFactory.getLog(TransBillPayValidator.class);
    /**
     * When true, the validator runs the bank-side checks: verifyFinOrg, validBankBillStatus, the
     * pay-flag and match-flag rules, and entry bank status. When false, those are skipped and the
     * match-detail rule at the end applies instead.
     */
    private boolean isCommitbei = false;
    // 单据类型，上调或者下拨
    private FcaTransTypeEnum transType;

    /**
     * Leaves isCommitbei false and transType null, so neither the TRANSUP nor the TRANSDOWN branch
     * runs in validate or verifyFinOrg.
     */
    public TransBillPayValidator() {
    }

    public TransBillPayValidator(Boolean isCommitbei) {
        this.isCommitbei = isCommitbei;
    }

    /**
     * transType decides the direction-specific work: TRANSUP checks the parent account's bank, and
     * TRANSDOWN checks each sub-account's bank region and routing data.
     */
    public TransBillPayValidator(Boolean isCommitbei, FcaTransTypeEnum fcaTransType) {
        this.isCommitbei = isCommitbei;
        this.transType = fcaTransType;
    }

    /**
     * Extends the parent selector so that fields read later are loaded into the data entities: the
     * push target fields, entry and header region, and matchflag.
     */
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        List<String> billTargetField = TransBillPushHelper.buildSelectors();
        selector.addAll(billTargetField);
        selector.add("entrys.entrycountry");
        selector.add("entrys.entryprovince");
        selector.add("entrys.entrycity");
        selector.add("country");
        selector.add("province");
        selector.add("city");
        selector.add("matchflag");
        return selector;
    }

    /**
     * 校验表体子账户开户行的地区信息和金融机构信息
     *
     * @param transBill
     * @return error message detail
     */
    private Pair<Boolean,String> verifyFinOrg(DynamicObject transBill){
        // The default result is a pass with an empty message, returned unchanged when isCommitbei
        // is false or the bill has no entries.
        Pair<Boolean,String> pair = Pair.of(Boolean.TRUE,"");
        if(!this.isCommitbei){
            return pair;
        }
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        if(EmptyUtil.isEmpty(entries)){
            return pair;
        }
        // Sub-account ids are de-duplicated so each bank account is loaded once. For example,
        // three entries on two accounts trigger a single load of two rows.
        List<Object> ids = entries.stream().map(v -> v.getDynamicObject("subacct").getPkValue()).distinct().collect(Collectors.toList());
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "number,bank",
                new QFilter[]{new QFilter("id", "in", ids)});
        StringBuilder sb  = new StringBuilder();
        // Both maps are keyed by account number. Several entries on the same sub-account produce
        // one message, and a later put replaces an earlier one.
        Map<String,String> errorMap = new HashMap<>(accts.length);
        Map<String, String> errMap = new HashMap<>(accts.length);

        // Region data is only required for down-transfer entries whose pay channel is the BEI
        // value. Entries on other channels are not checked here.
        if (FcaTransTypeEnum.TRANSDOWN == transType) {
            for (DynamicObject entry : entries) {
                String payChanel = entry.getString("paychanel");
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                if (FcaTransPayChanEnum.BEI.getValue().equals(payChanel)) {
                    DynamicObject entryCountry = entry.getDynamicObject("entrycountry");
                    String entryProvinceTxt = entry.getString("entryprovince");
                    String entryCityTxt = entry.getString("entrycity");
                    List<String> errMessageList = new ArrayList<>(3);
                    if (entryCountry == null) {
                        errMessageList.add(ResManager.loadKDString("国家地区信息", "TransBillPayValidator_6", "tmc-fca-business"));
                    }

                    // Province and city are only demanded when the country is recognised as
                    // mainland China. For other countries, a present country alone passes.
                    boolean isChinaMainland = CountryHelper.isChina(entryCountry);
                    if (isChinaMainland) {
                        if (EmptyUtil.isEmpty(entryProvinceTxt)) {

                            errMessageList.add(ResManager.loadKDString("省份信息", "TransBillPayValidator_7", "tmc-fca-business"));
                        }

                        if (EmptyUtil.isEmpty(entryCityTxt)) {
                            errMessageList.add(ResManager.loadKDString("城市信息", "TransBillPayValidator_8", "tmc-fca-business"));
                        }
                    }
                    // Missing parts are joined with "、". For example, a mainland entry with no
                    // province and no city yields one message naming both parts for that account
                    // number.
                    if(!errMessageList.isEmpty()) {
                        errorMap.put(subAcct.getString("number"), String.join("、",errMessageList));
                    }
                }
            }
            // Region messages are appended before the bank routing messages, so the combined text
            // lists region problems first.
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                sb.append(String.format(ResManager.loadKDString("银行账户【%1$s】的开户行缺少【%2$s】，请先完善“合作金融机构”基础资料。", "TransBillPayValidator_4", "tmc-fca-business"), entry.getKey(), entry.getValue()));
            }
        }
        // Routing checks run per loaded account rather than per entry. Under TRANSUP errMsgs
        // always stays empty, so this loop adds nothing.
        for (DynamicObject acct : accts) {
            DynamicObject finOrg = acct.getDynamicObject("bank");
            List<String> errMsgs = new ArrayList<>();
            if (FcaTransTypeEnum.TRANSDOWN == transType) {
                // 下拨检查开户行联行号和行名行号
                checkSubBankAccount(finOrg, errMsgs);
            }

            if (!errMsgs.isEmpty()) {
                errMap.put(acct.getString("number"), String.join("、", errMsgs));
            }
        }

        for (Map.Entry<String, String> entry : errMap.entrySet()) {
            sb.append(String.format(ResManager.loadKDString("银行账户【%1$s】的开户行缺少【%2$s】，请先完善“合作金融机构”基础资料。", "TransBillPayValidator_4", "tmc-fca-business"), entry.getKey(), entry.getValue()));
        }

        // Any text collected from either check flips the result to a failure carrying the whole
        // concatenated message.
        if(sb.length() > 0){
            pair = Pair.of(Boolean.FALSE, sb.toString());
        }
        return pair;
    }

    /**
     * 检查开户行联行号和行名行号
     * @param finOrg 金融机构基础资料
     * @param errMsgs 错误信息
     */
    private void checkSubBankAccount(DynamicObject finOrg, List<String> errMsgs) {

        // A blank union number and a missing bebank reference are each recorded as a separate
        // missing part. The caller joins them into one message per account.
        if (StringUtils.isEmpty(finOrg.getString("union_number"))) {
            errMsgs.add(ResManager.loadKDString("联行号", "TransBillPayValidator_5", "tmc-fca-business"));
        }

        if (finOrg.get("bebank") == null) {
            errMsgs.add(ResManager.loadKDString("行名行号", "TransBillPayValidator_9", "tmc-fca-business"));
        }
    }

    /**
     * Processes every entity in the batch. The source tree, target tree, compare results, bank
     * status map and org match parameters are each built once up front and then read inside the
     * per-bill loop.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        LOGGER.info("付款校验开始");
        // With the byAutoTrans variable set to "true", the whole validation is bypassed and no
        // messages are added.
        if ("true".equals(this.getOption().getVariableValue("byAutoTrans", "false"))) {
            return;
        }
        // The entity type is read from the first element only, so the batch is expected to be
        // non-empty and to hold a single bill type. The type name later selects the source entity
        // and field metadata.
        BillEntityType billEntityType = (BillEntityType) dataEntity[0].getDataEntity().getDataEntityType();
        String entityName = billEntityType.getName();
        // 校验银行填写规则
        Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule = validateEntryRule(dataEntity);
        // 查询来源单据
        List<Long> eSourceBillEntryIdList = Arrays.stream(dataEntity).filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype")) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                .map(d -> d.getDataEntity().getDynamicObjectCollection("entrys")).flatMap(e -> e.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("e_sourcebillentryid"))).map(d-> d.getLong("e_sourcebillentryid"))).collect(Collectors.toList());

        // 存放校验条件
        BPlusTree<Long, CompareData> sourceTree = buildSourceTree(entityName, eSourceBillEntryIdList);

        // 生成比较树
        BPlusTree<Long, CompareData> targetTree = buildTargetTree(dataEntity);

        // 比较源单与当前单据
        CompareService compareService = new CompareServiceImpl(sourceTree, targetTree);
        // The result tree is keyed like the input trees: header results by source bill id and
        // amount results by source entry id. Each result carries the id of the target bill or
        // entry it belongs to.
        BPlusTree<Long, CompareResult> resultTree = compareService.invoke();
        Map<Long, List<String>> validResultMap;
        // Bank business status is queried only when submitting to the bank. Otherwise an empty map
        // is used, and it is only read under isCommitbei anyway.
        if (this.isCommitbei) {
            // 查询银企状态
            validResultMap = super.validBankBillStatus(dataEntity);
        } else {
            validResultMap = new HashMap<>(0);
        }
        // The org parameters are computed before the loop so the final match-detail rule does not
        // query once per bill.
        Map<Long, Boolean> orgMatchParam = getOrgMatchParam(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject transBill = extendedDataEntity.getDataEntity();
            String sourceType = transBill.getString("sourcetype");
            DynamicObject accountGroup = transBill.getDynamicObject("acctgrpid");
            // A disabled account group stops all further checks for that bill.
            if (!accountGroup.getBoolean("enable")) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母子组已经禁用。", "TransBillPayValidator_16", "tmc-fca-business"));
                continue;
            }
            // 账户合法性校验
            DynamicObject accountBank = transBill.getDynamicObject("accountbank");
            // Only the parent account is checked here, and a closed account, or a frozen one on a
            // down-transfer bill, skips the rest of the bill.
            boolean isCheck = validateAccountStatus(extendedDataEntity, accountBank, null);
            if (!isCheck) {
                continue;
            }
            // 上调要校验母账户开户行地区信息、行名行号、联行号是否已维护
            if (FcaTransTypeEnum.TRANSUP == transType) {
                checkMonBankAccount(extendedDataEntity, transBill);
            }

            // 校验表体子账户开户行信息
            Pair<Boolean,String> pair = verifyFinOrg(transBill);
            // A failed sub-account bank check stops the bill before the database status query
            // below runs.
            if(!pair.getLeft()){
                super.addErrorMessage(extendedDataEntity,pair.getRight());
                continue;
            }
            // 状态判断
            DynamicObject dbTransBill = QueryServiceHelper.queryOne(transBill.getDataEntityType().getName(), String.join(",", "billstatus", "ischangepaych"), new QFilter[]{new QFilter("id", "=", transBill.getPkValue())});
            // Status and the channel-change flag are re-read from the database by id, so the check
            // uses the stored values rather than the in-memory copy.
            Object billStatus = dbTransBill.get("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态不是已审核，无法付款。", "TransBillPayValidator_2", "tmc-fca-business"));
                continue;
            }
            // A bill marked as changing its pay channel cannot be paid until that flag is cleared.
            if (dbTransBill.getBoolean("ischangepaych")) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法付款。", "TransBillPayValidator_3", "tmc-fca-business"));
                continue;
            }


            // 校验银行填写规则
            if (validateEntryRule != null) {
                // The rule map may lack an entry for a bill, and a missing entry counts as a pass.
                Pair<Boolean, String> pairPay = validateEntryRule.get(extendedDataEntity);
                if (pairPay != null && !pairPay.getLeft()) {
                    super.addErrorMessage(extendedDataEntity, pairPay.getRight());
                    continue;
                }
            }
            // 校验支付渠道
            boolean isValid = validPayChanel(extendedDataEntity, super.getOperateKey());
            if (!isValid) {
                continue;
            }
            DynamicObject payFlag = extendedDataEntity.getDataEntity().getDynamicObject("payflag");
            // The three bank-submission checks below add messages but do not continue, so the
            // consistency and entry checks still run for the same bill.
            if (isCommitbei) {
                if (payFlag != null) {
                    if ("1".equals(payFlag.getString("type"))) {
                        super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("被动付款不能提交银企。", "TransBillPayValidator_15", "tmc-fca-business"));
                    }
                }
                // 匹配状态校验
                String matchFlag = transBill.getString("matchflag");
                // Only the UNSMARTMATCH and NONEEDMATCH match states may be submitted to the bank.
                // Any other state means transaction details are already matched.
                if (!MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag) && !MatchStatusEnum.NONEEDMATCH.getValue().equals(matchFlag)) {
                    super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已匹配了交易明细，不能提交银企。", "TransBillPayValidator_17", "tmc-fca-business"));
                }
                // 提交银企 校验银企业务状态
                super.addErrorMessage(extendedDataEntity, validResultMap.get(transBill.getLong("id")));
            }
            // 校验数据一致性
            String fieldName;
            String message;
            // Header comparison applies to both GENERATE and ROUNDINGAMOUNT bills, matching the
            // header facts inserted into the target tree for those source types.
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                Long sourceBillId = transBill.getLong("sourcebillid");
                // Several generated bills can share one source bill id, so the search returns
                // results for all of them.
                for (CompareResult compareResult : resultTree.search(sourceBillId)) {
                    // Results belonging to other bills are discarded by comparing ids.
                    if (!Objects.equals(transBill.getPkValue(), compareResult.getId())) {
                        continue;
                    }
                    // 表头字段
                    if (compareResult.isCheckSource()) {
                        // When a result concerns the source side, the field display name comes
                        // from the source application entity. Otherwise it comes from the current
                        // bill type.
                        fieldName = ((IDataEntityProperty) EntityMetadataCache.getDataEntityType(getSourceEntityName(entityName)).getProperties().get(compareResult.getFieldKey())).getDisplayName().getLocaleValue();
                        message = String.format(ResManager.loadKDString("源单“%1$s”应“%2$s”“%3$s”。","CompareValidator_1", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                        super.addErrorMessage(extendedDataEntity, message);
                    } else {
                        fieldName = ((IDataEntityProperty) billEntityType.getProperties().get(compareResult.getFieldKey())).getDisplayName().getLocaleValue();
                        message = String.format(ResManager.loadKDString("“%1$s”应“%2$s”“%3$s”。","CompareValidator_0", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                        super.addErrorMessage(extendedDataEntity, message);
                    }
                }
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                Long sourceBillEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                // 子账户合法性校验
                validateAccountStatus(extendedDataEntity, null, subAcct);
                // Entry amount results exist only for GENERATE bills, because buildTargetTree
                // inserts entry amounts only for that source type. ROUNDINGAMOUNT bills are
                // compared at header level only.
                if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                    for (CompareResult compareResult : resultTree.search(sourceBillEntryId)) {
                        if (!Objects.equals(entry.getPkValue(), compareResult.getId())) {
                            continue;
                        }
                        // 表体字段
                        fieldName = ((IDataEntityProperty) entry.getDataEntityType().getProperties().get(compareResult.getFieldKey())).getDisplayName().getLocaleValue();
                        message = String.format(ResManager.loadKDString("明细第“%1$d”条“%2$s”应“%3$s”“%4$s”。","CompareValidator_2", "tmc-fca-business"), i + 1, fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                        super.addErrorMessage(extendedDataEntity, message);
                    }
                }
                // Entry-level bank status messages are looked up by entry id in the same map used
                // for the bill id above.
                if (isCommitbei) {
                    // 校验分录的银企业务状态
                    super.addErrorMessage(extendedDataEntity, validResultMap.get(entry.getLong("id")));
                }
            }
            //单到单校验
            if (isCommitbei || MatchStatusEnum.SMARTMATCH.getValue().equals(transBill.getString("matchflag"))) {
                // The org's match-detail requirement only applies when not submitting to the bank
                // and the bill is not already SMARTMATCH.
                continue;
            }
            // 不提交银企且未匹配交易明细，判断组织是否需要匹配明细
            DynamicObject org = transBill.getDynamicObject("company");
            // An org missing from the map, or one whose parameter is false, passes.
            Boolean isNeedMatch = orgMatchParam.get(org.getLong("id"));
            if (isNeedMatch != null && isNeedMatch) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("需匹配交易明细才允许确认付款。", "TransBillPayValidator_18", "tmc-fca-business"));
            }
        }
    }

    /**
     * 获取各个组织是否需要匹配明细参数，用于单到单提交前校验
     *
     * @param extendedDataEntities
     * @return
     */
    private Map<Long, Boolean> getOrgMatchParam(ExtendedDataEntity[] extendedDataEntities) {
        // Caches one parameter lookup per distinct company. For example, three bills from two
        // companies call SystemParameterHelper.isNeedMatch twice.
        Map<Long, Boolean> orgParamMap = new HashMap<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject transBill = extendedDataEntity.getDataEntity();
            DynamicObject org = transBill.getDynamicObject("company");
            Long orgId = org.getLong("id");
            // A null from the cache means the org has not been seen yet, so the parameter is
            // fetched and stored.
            Boolean isNeedMatch = orgParamMap.get(orgId);
            if (isNeedMatch == null) {
                isNeedMatch = SystemParameterHelper.isNeedMatch(orgId, getEntityKey());
                orgParamMap.put(orgId, isNeedMatch);
            }
        }
        return orgParamMap;
    }

    /**
     * 检查联行号和开户行信息是否有填写
     *
     * @param extendedDataEntity
     * @param transBill
     */
    private void checkMonBankAccount(ExtendedDataEntity extendedDataEntity, DynamicObject transBill) {
        // Parent-account bank checks add messages but never stop the caller, which keeps
        // validating the bill afterwards.
        DynamicObject headCountry = transBill.getDynamicObject("country");
        String provinceTxt = transBill.getString("province");
        String cityTxt = transBill.getString("city");
        // The mainland test is evaluated before the null-country message is added. A null country
        // therefore produces its own message, and province and city are only demanded when isChina
        // returns true.
        boolean isChinaMainland = CountryHelper.isChina(headCountry);
        if (headCountry == null) {
            super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行国家地区为空，不能提交银企。", "TransBillPayValidator_12", "tmc-fca-business"));
        }

        if (isChinaMainland) {
            if (EmptyUtil.isEmpty(provinceTxt)) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行省份为空，不能提交银企。", "TransBillPayValidator_13", "tmc-fca-business"));
            }

            if (EmptyUtil.isEmpty(cityTxt)) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行城市为空，不能提交银企。", "TransBillPayValidator_14", "tmc-fca-business"));
            }
        }

        // Without an account bank on the header, the routing checks for the parent bank are
        // skipped entirely.
        DynamicObject accountBank = transBill.getDynamicObject("accountbank");
        if (!Objects.isNull(accountBank)) {
            DynamicObject bank = accountBank.getDynamicObject("bank");
            // The financial institution is loaded fresh by the account's bank id, so the bebank
            // and union_number checks use stored base data rather than fields on the bill.
            DynamicObject finOrg = BusinessDataServiceHelper.loadSingle("bd_finorginfo", String.join(",", "union_number", "country", "province", "city", "bebank"), new QFilter("id", "=", bank.getPkValue()).toArray());
            if (finOrg.getDynamicObject("bebank") == null) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行行名行号为空，不能提交银企。", "TransBillPayValidator_10", "tmc-fca-business"));
            }

            if (StringUtils.isEmpty(finOrg.getString("union_number"))) {
                super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("母账户开户行联行号为空，不能提交银企。", "TransBillPayValidator_11", "tmc-fca-business"));
            }
        }

    }

    /**
     * 银行账户的合法性校验
     *
     * @param data        单据数据包
     * @param pAccount    母账户
     * @param subAccount  子账户
     * @return false:非法
     */
    private boolean validateAccountStatus(ExtendedDataEntity data, DynamicObject pAccount, DynamicObject subAccount) {
        // Stays true unless a closed or a frozen-status rule trips. Both parent and sub rules can
        // add messages in one call.
        boolean isCheck = true;
        String entityName = data.getDataEntity().getDataEntityType().getName();
        if (pAccount != null) {
            String pAccountStatus = pAccount.getString("acctstatus");
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                isCheck = false;
                super.addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。","AbsTransBillValidator_23","tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
            // Freeze blocks the parent account only on fca_transdownbill, while a closed status
            // blocks it on any bill type.
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transdownbill", entityName)) {
                isCheck = false;
                super.addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。","AbsTransBillValidator_24","tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
        }
        if (subAccount != null) {
            String subAccountStatus = subAccount.getString("acctstatus");
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                isCheck = false;
                super.addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。","AbsTransBillValidator_25","tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
            // Freeze blocks a sub-account only on fca_transupbill, mirroring the parent rule for
            // the other direction.
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transupbill", entityName)) {
                isCheck = false;
                super.addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。","AbsTransBillValidator_26","tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
        }
        // For entries, validate ignores this return value, so sub-account messages are recorded
        // while the entry loop continues.
        return isCheck;
    }

    /**
     * 根据单据实体标识，获取源单实体标识
     */
    private String getSourceEntityName(String entityName) {
        // Maps fca_transupbill to fca_applytransupbill. Every other name, including unexpected
        // ones, maps to fca_applytransdownbill.
        if ("fca_transupbill".equals(entityName)) {
            return "fca_applytransupbill";
        }

        return "fca_applytransdownbill";
    }

    /**
     * 根据源单分录内码，构建源单比较树
     */
    private BPlusTree<Long, CompareData> buildSourceTree(String entityName, List<Long> eSourceBillEntryIdList) {
        // An empty id list returns an empty tree without querying, so bills with no source entries
        // get no source facts.
        BPlusTree<Long, CompareData> sourceTree = new BPlusTree<>();
        // The query returns one row per matching source entry. Bill-level status and currency are
        // therefore inserted once per entry row under the same bill id.
        if (!eSourceBillEntryIdList.isEmpty()) {
            DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSourceEntityName(entityName), "id, currency, currency.amtprecision, billstatus, currency.name, entrys.id, entrys.transamt", new QFilter[]{new QFilter("entrys.id", "in", eSourceBillEntryIdList)});
            for (DynamicObject sourceBill : sourceBills) {
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("billstatus", sourceBill.getString("billstatus")));
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("currency", sourceBill.getLong("currency"), sourceBill.getString("currency.name")));
                // The source amount is rounded to the currency precision with HALF_UP. For
                // example, 100.125 with precision 2 becomes 100.13, which is stored beside the raw
                // amount.
                BigDecimal sourceAmount = sourceBill.getBigDecimal("entrys.transamt").setScale(sourceBill.getInt("currency.amtprecision"), RoundingMode.HALF_UP);
                sourceTree.insert(sourceBill.getLong("entrys.id"), new CompareData("transamt", sourceBill.getBigDecimal("entrys.transamt"), sourceAmount));
            }
        }
        return sourceTree;
    }

    /**
     * Mirrors buildSourceTree key for key: header facts under the source bill id and entry amounts
     * under the source entry id. Each value also carries the target pk, which lets results be
     * matched back to bills and entries.
     */
    private BPlusTree<Long, CompareData> buildTargetTree(ExtendedDataEntity[] dataEntity) {
        // 存放校验条件
        BPlusTree<Long, CompareData> targetTree = new BPlusTree<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            Object currencyId = (currency == null ? null : currency.getPkValue());
            String sourceType = bill.getString("sourcetype");
            // 只比较生成的单据，非生成的单据不需要比较
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                // 表头字段
                if (EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
                    // Expects the source bill to be in AUDIT status. The final true flag marks
                    // this as a check on the source side, which validate uses to take the field
                    // name from the source entity.
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "billstatus", BillStatusEnum.AUDIT.getValue(), BillStatusEnum.AUDIT.getName(), true));
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "currency", currencyId, SymbolEnum.EQUALS));
                }
                // Only GENERATE bills contribute entry amounts. A ROUNDINGAMOUNT bill adds header
                // facts alone.
                if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                    // 表体明细，校验金额
                    for (DynamicObject entry : entries) {
                        // Each entry amount is registered with LESS_EQUALS against its source
                        // entry, and entries without a source entry id are skipped.
                        if (EmptyUtil.isNoEmpty(entry.getLong("e_sourcebillentryid"))) {
                            targetTree.insert(entry.getLong("e_sourcebillentryid"), new CompareData(entry.getPkValue(), "transamt", entry.getBigDecimal("transamt"), SymbolEnum.LESS_EQUALS));
                        }
                    }
                }
            }
        }
        return targetTree;
    }
}
