/*
 * Checks transfer up and down bills on save and attaches error messages to each failing bill.
 * validate does nothing when the operation sets byAutoTrans to "true" or carries a discardFlag
 * variable. Otherwise, for bills whose sourcetype is GENERATE or ROUNDINGAMOUNT, it loads the
 * referenced apply-bill rows into a source BPlusTree and builds a target tree from the bills being
 * saved. CompareServiceImpl turns the two trees into a result tree, which is then searched per
 * bill and per entry. RECINITIATIVE and PAYPASSIVE bills go instead through checkPush and
 * checkAcc, which query bank accounts and account groups.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.compare.BPlusTree;
import kd.tmc.fca.common.compare.CompareData;
import kd.tmc.fca.common.compare.CompareResult;
import kd.tmc.fca.common.compare.CompareService;
import kd.tmc.fca.common.compare.CompareServiceImpl;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.SymbolEnum;
import kd.tmc.fca.common.util.SysParameterHelp;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Save-time validator for transfer bills; it reuses validBankBillStatus and addErrorMessage from
 * AbsTransBillValidator.
 */
public class TransBillSaveValidator extends AbsTransBillValidator {

    /**
     * Runs every check per bill and only adds error messages; it never throws for a failed rule.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The variable is read with a default of "false", so a missing byAutoTrans lets validation
        // run.
        if ("true".equals(getOption().getVariableValue("byAutoTrans", "false"))) {
            return;
        } else if (getOption().getVariables().get("discardFlag") != null) {
            return;
        } else {
            // Parent-class messages keyed by bill id; each bill's list is appended only at the end
            // of its branch, after all other checks.
            Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
            // The entity type comes from the first element, so the array must be non-empty and
            // hold bills of one entity; its name later selects the source apply-bill entity.
            BillEntityType billEntityType = (BillEntityType) dataEntity[0].getDataEntity().getDataEntityType();
            String entityName = billEntityType.getName();

            // Maps each bill to an (ok, message) pair; a false left replaces every other check for
            // that bill with that single message.
            Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule = validateEntryRule(dataEntity);

            // Gathers non-empty e_sourcebillentryid values from generated and rounding bills; this
            // list drives both the duplicate query and the source tree.
            List<Long> eSourceBillEntryIdList = Arrays.stream(dataEntity)
                    .filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype"))
                            || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                    .map(d -> d.getDataEntity().getDynamicObjectCollection("entrys"))
                    .flatMap(e -> e.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("e_sourcebillentryid")))
                            .map(d -> d.getLong("e_sourcebillentryid")))
                    .collect(Collectors.toList());

            // Ids of those same bills, excluded in repeatCheck so a bill re-saving its own entries
            // is not reported as a duplicate.
            List<Long> idList = Arrays.stream(dataEntity)
                    .filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype"))
                            || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                    .map(d -> d.getDataEntity().getLong("id"))
                    .collect(Collectors.toList());

            // source entry ids already pushed down by other bills
            List<Long> existsEntryIdList = repeatCheck(idList, eSourceBillEntryIdList, entityName);

            // Source data keyed by apply-bill id for header fields and by apply-bill entry id for
            // amounts.
            BPlusTree<Long, CompareData> sourceTree = buildSourceTree(entityName, eSourceBillEntryIdList);
            // Target data uses the same keys, taken from sourcebillid and e_sourcebillentryid, so
            // matching keys line up source and target values.
            BPlusTree<Long, CompareData> targetTree = buildTargetTree(dataEntity);

            CompareService compareService = new CompareServiceImpl(sourceTree, targetTree);
            // The result tree is searched with the same keys; each CompareResult carries the id of
            // the saved bill or entry it belongs to.
            BPlusTree<Long, CompareResult> resultTree = compareService.invoke();
            for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                Pair<Boolean, String> pair;
                // When the rule check failed, only its message is added, and the push, comparison
                // and parent-class checks are skipped for this bill.
                if (validateEntryRule != null && (pair = validateEntryRule.get(extendedDataEntity)) != null && !pair.getLeft()) {
                    addErrorMessage(extendedDataEntity, pair.getRight());
                } else {
                    String sourceType = extendedDataEntity.getDataEntity().getString("sourcetype");
                    if (FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType)
                        || FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType)) {
                        // Account checks apply only to bills created from receipts or passive
                        // payments.
                        Pair<Boolean, String> pairPush = checkPush(bill);
                        if (!pairPush.getLeft()) {
                            addErrorMessage(extendedDataEntity, pairPush.getRight());
                        }
                    }
                    if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)
                            || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                        Long sourceBillId = bill.getLong("sourcebillid");
                        List<CompareResult> results = resultTree.search(sourceBillId);
                        for (CompareResult compareResult : results) {
                            if (Objects.equals(bill.getPkValue(), compareResult.getId())) {
                                // isCheckSource decides which entity supplies the field label: the
                                // source apply-bill entity or this bill's own type.
                                if (compareResult.isCheckSource()) {
                                    String fieldName = ((IDataEntityProperty) EntityMetadataCache.getDataEntityType(getSourceEntityName(entityName)).getProperties()
                                            .get(compareResult.getFieldKey())).getDisplayName().getLocaleValue();
                                    String message = String.format(ResManager.loadKDString("\u6e90\u5355\u201c%1$s\u201d\u5e94\u201c%2$s\u201d\u201c%3$s\u201d\u3002",
                                            "CompareValidator_1", "tmc-fca-business"), fieldName,
                                            compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                                    addErrorMessage(extendedDataEntity, message);
                                } else {
                                    String fieldName = ((IDataEntityProperty) billEntityType.getProperties().get(compareResult.getFieldKey()))
                                            .getDisplayName().getLocaleValue();
                                    String message = String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5e94\u201c%2$s\u201d\u201c%3$s\u201d\u3002",
                                            "CompareValidator_0", "tmc-fca-business"), fieldName,
                                            compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                                    addErrorMessage(extendedDataEntity, message);
                                }
                            }
                        }
                        // Entry rows are reported one-based, so the entry at index 0 appears as
                        // row 1.
                        for (int i = 0; i < entries.size(); i++) {
                            DynamicObject entry = entries.get(i);
                            Long sourceBillEntryId = entry.getLong("e_sourcebillentryid");
                            // A source entry already referenced by another bill gets the
                            // CompareValidator_4 message, and its comparison results are not
                            // reported.
                            if (existsEntryIdList.contains(sourceBillEntryId)) {
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                        "\u660e\u7ec6\u7b2c\u201c%1$d\u201d\u6761\u91cd\u590d\u4e0b\u63a8\u3002", "CompareValidator_4",
                                        "tmc-fca-business"), i + 1));
                            } else {
                                // Entry results are keyed by source entry id and matched to this
                                // entry's primary key, like the header results.
                                results = resultTree.search(sourceBillEntryId);
                                for (CompareResult compareResult : results) {
                                    if (Objects.equals(entry.getPkValue(), compareResult.getId())) {
                                        String fieldName = ((IDataEntityProperty) entry.getDataEntityType().getProperties().get(compareResult.getFieldKey()))
                                                .getDisplayName().getLocaleValue();
                                        String message = String.format(ResManager.loadKDString(
                                                "\u660e\u7ec6\u7b2c\u201c%1$d\u201d\u6761\u201c%2$s\u201d\u5e94\u201c%3$s\u201d\u201c%4$s\u201d\u3002", "CompareValidator_2",
                                                "tmc-fca-business"), i + 1, fieldName,
                                                compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                                        addErrorMessage(extendedDataEntity, message);
                                    }
                                }
                            }
                        }
                    }

                    // Both intel checks run for every sourcetype; each one filters by entity name
                    // and sourcetype internally.
                    validateDownIntelSourceType(bill, extendedDataEntity);

                    validateUpIntelSourceType(bill, extendedDataEntity);
                    super.addErrorMessage(extendedDataEntity, validResultMap.get(bill.getLong("id")));
                }
            }
        }
    }

    /**
     * Returns (true, "") unless payflag is set and its type is not "0". For such bills, it
     * resolves the sub-account and hands it to checkAcc with the bill's accountbank and company.
     */
    private Pair<Boolean, String> checkPush(DynamicObject dynamicObject){
        // Stays empty when returnDataByOpHand is absent, so containsKey("group") below is false
        // and group stays null.
        HashMap<String, Object> map = new HashMap<>(6);
        Long sonAccId = null;
        DynamicObject payFlag = dynamicObject.getDynamicObject("payflag");
        if(payFlag != null && !"0".equals(payFlag.getString("type"))){
            if (getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
                // The operation variable holds JSON; sonacct and group read from it take
                // precedence over values found on the bill.
                map = (HashMap<String, Object>)SerializationUtils.fromJsonString(returnDataByOpHand, Map.class);
                if(map.containsKey("sonacct")){
                    sonAccId = (Long)map.get("sonacct");
                }
            }
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entrys");
            // An empty entry list fails here, before entry 0 is read.
            if(collection.isEmpty()) {
                return Pair.of(false, ResManager.loadKDString("\u8bf7\u586b\u5199\u5212\u62e8\u660e\u7ec6\u4fe1\u606f\u3002",
                        "AbsTransBillValidator_5", "tmc-fca-business"));
            }
            DynamicObject  sonAcc = collection.get(0).getDynamicObject("subacct");
            // Example: with sonacct 88 in the JSON, endSon is 88 even if the first entry's subacct
            // is 77; without it, endSon is 77, or null when subacct is empty.
            Long endSon = sonAccId != null ? sonAccId : (sonAcc == null ? null : sonAcc.getLong("id"));
            if(endSon == null){
                return Pair.of(false, ResManager.loadKDString("\u5212\u62e8\u660e\u7ec6\u5b50\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "AbsTransBillValidator_19", "tmc-fca-business"));
            }
            // accountbank and company are dereferenced directly, so the bill must have both
            // filled.
            Long acct = dynamicObject.getDynamicObject("accountbank").getLong("id");
            Long company = dynamicObject.getDynamicObject("company").getLong("id");
            Long group = null;
            if(map.containsKey("group")){
                group = (Long)map.get("group");
            }
            // A blank result from checkAcc means every account rule passed.
            String check = checkAcc(endSon, acct, company, group);
            if(EmptyUtil.isNotBlank(check)){
                return Pair.of(false, check);
            }
            return Pair.of(true, "");
        }
        return Pair.of(true, "");
    }

    /**
     * Returns null when the accounts pass, otherwise the error text to show.
     */
    private String checkAcc(Long endSon, Long acct, Long company, Long group){
        // the parent account must belong to the bill's company
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company",
                new QFilter[]{new QFilter("id","=",acct)});
        // When no bank account row matches acct, the company check is skipped and only the group
        // rule applies.
        if(account != null){
            Long pOrg = account.getLong("company");
            if(pOrg.compareTo(company) != 0){
                return ResManager.loadKDString("\u5165\u8d26\u5931\u8d25\uff0c\u4ea4\u6613\u660e\u7ec6\u8d44\u91d1\u7ec4\u7ec7\u548c\u6bcd\u8d26\u6237\u8d44\u91d1\u7ec4\u7ec7\u4e0d\u5339\u914d\u3002",
                        "AbsTransBillValidator_22", "tmc-fca-business");
            }
        }
        // unless the parameter allows it, the accounts must form an enabled account group
        boolean isFlag = SysParameterHelp.getFcaParameterBoolean(company,"isunacctgroup");
        // isunacctgroup is read for the bill's company; when true, no account group is required.
        if(!isFlag){
            boolean exists;
            // Without a group, any enabled group whose parent is acct and whose entries list
            // endSon satisfies the rule. With a group, only that group's parent account and enable
            // flag are checked, and endSon is not matched.
            if(group == null) {
                exists = QueryServiceHelper.exists("fca_acctgroup", new QFilter[]{
                        new QFilter("entrys.bankacct", "=", endSon),
                        new QFilter("accountbank", "=", acct),
                        new QFilter("enable", "=", true)
                });
            } else {
                exists = QueryServiceHelper.exists("fca_acctgroup", new QFilter[]{
                        new QFilter("id", "=", group),
                        new QFilter("accountbank", "=", acct),
                        new QFilter("enable", "=", true)
                });
            }
            if(!exists){
                return ResManager.loadKDString("\u5165\u8d26\u5931\u8d25\uff0c\u5165\u8d26\u8d26\u53f7\u4e0d\u662f\u6bcd\u8d26\u6237\uff1b\u8bf7\u68c0\u67e5\u662f\u5426\u4e3a\u8d44\u91d1\u5212\u62e8\u4e1a\u52a1\uff0c\u5982\u660e\u786e\u662f\u5212\u62e8\u4e1a\u52a1\uff0c\u8bf7\u7ef4\u62a4\u6bcd\u5b50\u8d26\u6237\u7ec4\u4fe1\u606f\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u6253\u5f00\u8d44\u91d1\u8c03\u5ea6\u5e94\u7528\u3010\u5141\u8bb8\u975e\u6bcd\u5b50\u8d26\u6237\u7ec4\u8fdb\u884c\u4e0a\u5212\u4e0b\u62e8\u3011\u53c2\u6570\u3002",
                        "AbsTransBillValidator_21", "tmc-fca-business");
            }
        }
        return null;
    }

    /**
     * Any entity other than fca_transupbill maps to the down apply bill.
     */
    private String getSourceEntityName(String entityName){
        if ("fca_transupbill".equals(entityName)) {
            return "fca_applytransupbill";
        } else {
            return "fca_applytransdownbill";
        }
    }

    /**
     * A down bill pushed from a passive payment must have a passive pay flag.
     */
    private void validateDownIntelSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        // Runs only for fca_transdownbill with sourcetype "paypassive" and a payflag set; a
        // missing payflag adds no error.
        String entityName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if ("fca_transdownbill".equals(entityName) && "paypassive".equals(sourceBillType) && paymentEntity != null) {
            String type = paymentEntity.getString("type");
            // A payflag type other than "1" adds error AbsTransBillValidator_27.
            if (!"1".equals(type)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u88ab\u52a8\u4ed8\u6b3e\u5165\u8d26\u4e0b\u63a8\u751f\u6210\u7684\u4e0b\u62e8\u5355\uff0c\u5c5e\u5df2\u53d1\u751f\u7684\u4e0b\u62e8\u4e1a\u52a1\uff0c\u4ed8\u6b3e\u6807\u8bc6\u7c7b\u522b\u5fc5\u987b\u7f6e\u4e3a\u88ab\u52a8\uff0c\u4ee5\u514d\u91cd\u590d\u652f\u4ed8"
                                , "AbsTransBillValidator_27", "tmc-fca-business"));
            }
        }
    }

    /**
     * An up bill pushed from a receipt must have a passive pay flag.
     */
    private void validateUpIntelSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        // Mirrors the down-bill check for fca_transupbill with sourcetype "recinitiative", adding
        // AbsTransBillValidator_28 when the payflag type is not "1".
        String entityName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if ("fca_transupbill".equals(entityName) && "recinitiative".equals(sourceBillType) && paymentEntity != null) {
            String type = paymentEntity.getString("type");
            if (!"1".equals(type)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u6536\u6b3e\u5165\u8d26\u4e2d\u5fc3\u4e0b\u63a8\u751f\u6210\u7684\u4e0a\u5212\u5355\uff0c\u5c5e\u5df2\u53d1\u751f\u7684\u4e0a\u5212\u4e1a\u52a1\uff0c\u4ed8\u6b3e\u6807\u8bc6\u7c7b\u522b\u5fc5\u987b\u7f6e\u4e3a\u88ab\u52a8\uff0c\u4ee5\u514d\u91cd\u590d\u652f\u4ed8"
                                , "AbsTransBillValidator_28", "tmc-fca-business"));
            }
        }
    }

    /**
     * Finds source entry ids that other bills already reference.
     * @param idList ids of the bills being saved
     * @param eSourceBillEntryIdList source entry ids
     * @param entityName entity key of the bills
     */
    private List<Long> repeatCheck(List<Long> idList, List<Long> eSourceBillEntryIdList, String entityName) {
        // The excluded ids keep bills in this batch from counting against themselves.
        QFilter filter = new QFilter("id", "not in", idList);
        filter.and(new QFilter("entrys.e_sourcebillentryid", "in", eSourceBillEntryIdList));
        // The query returns one row per matching entry, so an id referenced by two other bills
        // appears twice in the list.
        DynamicObjectCollection applyBills = QueryServiceHelper.query(entityName, "entrys.e_sourcebillentryid", filter.toArray());
        return applyBills.stream().map(b -> b.getLong("entrys.e_sourcebillentryid")).collect(Collectors.toList());
    }

    /**
     * Each query row is one source entry. Billstatus and currency go under the source bill id once
     * per row, and the amount goes under the entry id.
     */
    private BPlusTree<Long, CompareData> buildSourceTree(String entityName, List<Long> eSourceBillEntryIdList) {
        BPlusTree<Long, CompareData> sourceTree = new BPlusTree<>();

        // With no source entry ids there is nothing to query, and an empty tree is returned.
        if (!eSourceBillEntryIdList.isEmpty()) {
            DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSourceEntityName(entityName),
                    "id, currency, currency.amtprecision, billstatus, currency.name, entrys.id, entrys.transamt",
                    new QFilter[]{new QFilter("entrys.id", "in", eSourceBillEntryIdList)});

            for (DynamicObject sourceBill : sourceBills) {
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("billstatus", sourceBill.getString("billstatus")));
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("currency", sourceBill.getLong("currency"),
                        sourceBill.getString("currency.name")));
                // The amount is rounded half-up to the currency's amtprecision. Example: 100.125
                // with precision 2 becomes 100.13, while the raw 100.125 is kept alongside it.
                BigDecimal sourceAmount = sourceBill.getBigDecimal("entrys.transamt").setScale(
                        sourceBill.getInt("currency.amtprecision"), RoundingMode.HALF_UP);
                sourceTree.insert(sourceBill.getLong("entrys.id"), new CompareData("transamt",
                        sourceBill.getBigDecimal("entrys.transamt"), sourceAmount));
            }
        }

        return sourceTree;
    }

    private BPlusTree<Long, CompareData> buildTargetTree(ExtendedDataEntity[] dataEntity) {
        BPlusTree<Long, CompareData> targetTree = new BPlusTree<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            // A bill with no currency contributes null as the target currency value.
            Object currencyId = currency == null ? null : currency.getPkValue();
            String sourceType = bill.getString("sourcetype");
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)
                    || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                // Header comparisons are added only when sourcebillid is non-empty. Billstatus is
                // paired with AUDIT and a true flag, and currency with SymbolEnum.EQUALS.
                if (EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
                    targetTree.insert(bill.getLong("sourcebillid"),
                            new CompareData(bill.getPkValue(), "billstatus", BillStatusEnum.AUDIT.getValue(),
                                    BillStatusEnum.AUDIT.getName(), true));
                    targetTree.insert(bill.getLong("sourcebillid"),
                            new CompareData(bill.getPkValue(), "currency", currencyId, SymbolEnum.EQUALS));
                }

                // entry amounts are compared only for generated bills
                if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                    // Each entry with a source entry id adds its transamt under that id with
                    // SymbolEnum.LESS_EQUALS; entries without one are not compared.
                    for (DynamicObject entry : entries) {
                        if (EmptyUtil.isNoEmpty(entry.getLong("e_sourcebillentryid"))) {
                            targetTree.insert(entry.getLong("e_sourcebillentryid"),
                                    new CompareData(entry.getPkValue(), "transamt",
                                            entry.getBigDecimal("transamt"), SymbolEnum.LESS_EQUALS));
                        }
                    }
                }
            }
        }
        return targetTree;
    }
}
