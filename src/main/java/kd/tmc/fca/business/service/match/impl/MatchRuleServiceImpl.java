/*
 * Matches bills against configured rules and records, for each bill, which rule entry matched and
 * which account group applies. match asks the IMatchDataTransfer for MatchBeans, each holding
 * bills plus a main-org rule and/or a common rule. The bills are handed to
 * SplitThreadOperationExecutor in chunks of 100. For each bill, getMatchRule walks the enabled
 * rule's entries in order and evaluates each entry's filter formula against the bill's fields,
 * using names flattened by buildFilterProperties. When no matched entry supplies an account group,
 * findAccountGroup queries fca_acctgroup by the bill's currency, sub-account and company.
 */
package kd.tmc.fca.business.service.match.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.match.IMatchDataTransfer;
import kd.tmc.fca.business.service.match.IMatchRuleService;
import kd.tmc.fca.business.service.match.bean.MatchBean;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.common.concurrent.SplitThreadOperationExecutor;

public class MatchRuleServiceImpl implements IMatchRuleService {

    private final static Log LOGGER = LogFactory.getLog(MatchRuleServiceImpl.class);

    /**
     * Shared by every batch; it supplies the entry key, filter strings and entity type used during
     * matching.
     */
    private final IMatchDataTransfer transfer;

    public MatchRuleServiceImpl(IMatchDataTransfer transfer) {
        this.transfer = transfer;
    }


    @Override
    public List<MatchResultBean> match() {
        LOGGER.info("match begin");
        return matchProcess(transfer.buildMatchBean());
    }

    private List<MatchResultBean> matchProcess(List<MatchBean> matchBeanList){
        LOGGER.info("matchProcess begin matchBeanList:{}",matchBeanList);
        List<MatchResultBean> matchResultList = new ArrayList<>();
        // A null bean list yields an empty, mutable list rather than null.
        if(matchBeanList == null){
            return matchResultList;
        }
        SplitThreadOperationExecutor<DynamicObject,MatchResultBean> splitThreadOperationExecutor = new SplitThreadOperationExecutor<>();
        for (MatchBean bean : matchBeanList) {
            // Each batch builds its own result list, and one result is produced for every bill,
            // whether or not it matched.
            List<MatchResultBean> list  = splitThreadOperationExecutor.doBatchOperation(bean.getBillList(),100, (billList) -> {
                LOGGER.info("splitThreadOperationExecutor doBatchOperation begin");
                List<MatchResultBean> resultList = new ArrayList<>();
                billList.forEach(bill ->{
                    MatchResultBean matchResultBean= new MatchResultBean(bill.getLong("id"));
                    // The entry id is read only when an entry key is set and the bill carries
                    // "<entryKey>.id". For example, key "entrys" reads "entrys.id"; otherwise 0L
                    // is stored.
                    if(EmptyUtil.isNoEmpty(transfer.getEntryKey()) &&
                            bill.containsProperty(transfer.getEntryKey().concat(".").concat("id"))){
                        matchResultBean.setEntryId(bill.get(transfer.getEntryKey().concat(".").concat("id")));
                    }else{
                        matchResultBean.setEntryId(0L);
                    }
                    // The main-org rule takes precedence: when it is present the common rule is
                    // never tried. If no main-org entry then matches, ruleId and entryRuleId stay
                    // null.
                    if(bean.getMainOrgRule() != null){
                        DynamicObject matchRule = getMatchRule(bill,bean.getMainOrgRule());
                        if(matchRule != null){
                            matchResultBean.setRuleId(bean.getMainOrgRule().getPkValue());
                            matchResultBean.setEntryRuleId(matchRule.getPkValue());
                            // Only a non-null account group is stored, so data stays empty when
                            // the matched entry has none.
                            if(matchRule.getDynamicObject("e_acctgroup") != null){
                                matchResultBean.getData().put("e_acctgroup",matchRule.getDynamicObject("e_acctgroup"));
                            }
                        }
                    }
                    else if(bean.getCommonRule() != null){
                        DynamicObject matchRule = getMatchRule(bill,bean.getCommonRule());
                        if(matchRule != null){
                            matchResultBean.setRuleId(bean.getCommonRule().getPkValue());
                            matchResultBean.setEntryRuleId(matchRule.getPkValue());
                            if(matchRule.getDynamicObject("e_acctgroup") != null){
                                matchResultBean.getData().put("e_acctgroup",matchRule.getDynamicObject("e_acctgroup"));
                            }
                        }
                    }
                    // Empty data means either no entry matched or the matched entry had no account
                    // group; both cases fall back to the database lookup.
                    if(matchResultBean.getData().isEmpty()){
                        DynamicObject accountGroup = findAccountGroup(bill);
                        if(accountGroup != null){
                            matchResultBean.getData().put("e_acctgroup",accountGroup);
                        }
                    }
                    resultList.add(matchResultBean);
                });
                return  resultList;
            });
            matchResultList.addAll(list);
        }
        LOGGER.info("matchProcess end result:{}",matchResultList);
        return matchResultList;
    }

    /**
     * Returns the first entry of an enabled rule whose filter matches the bill; a disabled or null
     * rule, or no matching entry, yields null.
     */
    private DynamicObject getMatchRule(DynamicObject bill,DynamicObject rule){
        if(rule != null && rule.getBoolean("enable")){
            DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // An entry with no filter string in the map counts as matching, so it catches
                // every bill and later entries are never reached.
                String filterString = transfer.getFilterStringMap().get(entry.getPkValue());
                Map<String, DynamicProperty> fldProperties = buildFilterProperties(bill);
                if(isMatchRule(filterString,bill,fldProperties)){
                    return entry;
                }
            }
        }
        return null;
    }
    /**
     * A blank filter means a match. Otherwise the formula is evaluated against the bill with FALSE
     * as its default, and any evaluation exception is logged and treated as no match.
     */
    private boolean isMatchRule(String filterString, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties){
        boolean isMatchRule = false;
        if (StringUtils.isNotBlank(filterString)) {
            try {
                ISingleTaskContext taskContext = new SingleTaskContext();
                // The formula resolves field names against the transfer's bill entity type.
                taskContext.setSrcEntityType(transfer.getBillEntityType());
                FormulaGetHandle<Boolean> baseBillFilterHandle = new FormulaGetHandle<>(taskContext, filterString,
                        Boolean.FALSE);
                // 单据的公式运行
                boolean baseBoolean = baseBillFilterHandle.GetVchFldValue(fldProperties,detailDy,null);
                if (baseBoolean) {
                    isMatchRule = true;
                }
            }catch (Exception e){
                LOGGER.error("match error:",e);
            }
        }else{
           isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * Maps the field names a filter formula may use to the bill's dynamic properties; the map is
     * sized to the property count.
     */
    public Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(bill.getDataEntityType().getProperties().size());
        DynamicObjectType dType = bill.getDynamicObjectType();
        DataEntityPropertyCollection dataEntityProperties = bill.getDataEntityType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            // Only the first dot splits the name: "entrys.subacct.id" gives prefix "entrys" and
            // suffix "subacct.id".
            int idx = dataEntityProperty.getName().indexOf(".");
            if (idx < 0) {
                fldProperties.put(dataEntityProperty.getName(), dType.getProperty(dataEntityProperty.getName()));
                continue;
            }
            // 获取分录字段标识集合总主键
            String preKey = dataEntityProperty.getName().substring(0, idx);
            String suffix = dataEntityProperty.getName().substring(idx + 1);
            // Fields of the configured entry are exposed without their prefix: with entry key
            // "entrys", "entrys.subacct" becomes "subacct". If a header field has the same name,
            // whichever is put last wins. Other dotted names keep their full name.
            if (EmptyUtil.isNoEmpty(transfer.getEntryKey()) && Objects.equals(transfer.getEntryKey(), preKey)) {
                fldProperties.put(suffix, dType.getProperty(dataEntityProperty.getName()));
            } else {
                fldProperties.put(dataEntityProperty.getName(), dType.getProperty(dataEntityProperty.getName()));
            }
        }
        return fldProperties;
    }

    /**
     * Returns the account group for the bill's currency, sub-account and company, or null when
     * none is found or several are found with no default.
     */
    private DynamicObject findAccountGroup(DynamicObject bill){
        LOGGER.info("findAccountGroup begin bill:{}",bill.getLong("id"));
        long currency = bill.getLong("currency.id");
        long sonAcct = bill.getLong("entrys.subacct.id");
        long company = bill.getLong("company.id");
        // Both currency and sub-account must be non-zero. Company is applied even when it reads 0,
        // which then filters on use org 0.
        if(currency != 0L && sonAcct != 0L){
            QFilter accountFilter = new QFilter("entrys.bankacct","=",sonAcct);
            QFilter currFilter = new QFilter("currency","=",currency);
            QFilter enableFilter = new QFilter("enable","=","1");
            QFilter useOrgFilter = new QFilter("entrys.e_useorg","=",company);
            DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup",
                    "id, company, accountbank, isdefault",
                    new QFilter[]{accountFilter,currFilter,enableFilter,useOrgFilter}, "isdefault desc");
            // One hit is returned directly. With several, the first one flagged isdefault is
            // returned; if none is flagged, the result is null. For example, two non-default
            // groups give null.
            if(acctGroups.length == 1){
                return acctGroups[0];
            }
            else if(acctGroups.length > 1){
                Optional<DynamicObject> optional = Arrays.stream(acctGroups).filter(acctGroup -> acctGroup.getBoolean("isdefault")).findFirst();
                if (optional.isPresent()) {
                    return optional.get();
                }
            }
        }
        // Reached only when no group is returned.
        LOGGER.info("findAccountGroup end bill:{}",bill.getLong("id"));
        return null;
    }
}
