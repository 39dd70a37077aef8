/*
 * Builds match beans for transfer detail bills, choosing down-match rules by each bill's company.
 * It adds the company, currency and sub-account fields, loads the bills once to find their
 * companies, then gets the common rule and the rules bound to those companies. Filter fields from
 * all of those rules are gathered before the bills are loaded again, so the final rows carry every
 * field the filters need. Bills are then grouped by company, each organisation rule gets the bills
 * of its companies, and every uncovered company gets a bean with the common rule.
 */
package kd.tmc.fca.business.service.match.transfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.business.service.match.bean.MatchBean;

/**
 * 资金调拨明细
 */
public class DetailMatchDataTransfer extends AbstractMatchDataTransfer {
    /**
     * Bills are used as given, and are flattened per entrys row when they are not plain rows.
     */
    public DetailMatchDataTransfer(List<DynamicObject> bills) {
        super("fca_applytransdownbill", null, bills);
        this.entryKey = "entrys";
    }

    /**
     * Loads only id and company.id for the given ids. The rest of the fields are read later by
     * getBillList.
     */
    public DetailMatchDataTransfer(Object[] billIds) {
        super("fca_applytransdownbill", null, null);
        DynamicObjectCollection detailList = QueryServiceHelper.query(this.getNumber(),
                "id, company.id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        this.setBillList(detailList);
        this.entryKey = "entrys";
    }

    /**
     * Can return several beans: one for each organisation rule, plus one for each company that no
     * organisation rule covers.
     */
    @Override
    public List<MatchBean> buildMatchBean() {

        List<MatchBean> matchBeanList = new ArrayList<>(10);

        // 匹配规则隶属组织及通用规则
        fields.add("company.id");
        fields.add("currency.id");
        fields.add("entrys.subacct.id");
        List<DynamicObject> bills = getBillList();
        // No bills means no beans.
        if (bills.isEmpty()) {
            return matchBeanList;
        }
        DynamicObject commonRule = getCommonRule();
        Set<Object> companyIds = bills.stream().map(b -> b.get("company.id")).collect(Collectors.toSet());
        DynamicObject[] matchingRules = this.getMatchingRule(companyIds, false);
        // When no rule applies, the bills given are read with the current fields and the entry id
        // (which keys the match result), and returned as one bean that has no rule.
        if (commonRule == null && matchingRules.length == 0) {
            MatchBean matchBean = new MatchBean();
            fields.add("entrys.id");
            bills = getBillList();
            matchBean.setBillList(bills);
            matchBeanList.add(matchBean);
            return matchBeanList;
        }

        //收集向下匹配源单字段信息
        List<DynamicObject> matchingRuleList = new ArrayList<>(matchingRules.length + 1);
        if (matchingRules.length != 0) {
            matchingRuleList.addAll(Arrays.asList(matchingRules));
        }
        if (commonRule != null) {
            matchingRuleList.add(commonRule);
        }
        for (DynamicObject matchingRule : matchingRuleList) {
            DynamicObjectCollection entryEntity = matchingRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // 优先使用 e_datafilter_TAG 中的过滤条件
                String filterStr;
                if (entry.containsProperty("e_datafilter_TAG")
                        && StringUtils.isNotBlank(entry.getString("e_datafilter_TAG"))) {
                    filterStr = entry.getString("e_datafilter_TAG");
                } else {
                    filterStr = entry.getString("e_datafilter");
                }

                if (StringUtils.isNotBlank(filterStr)) {
                    CRCondition condition =
                            SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    String baseFilterStr = condition.buildFullFormula(this.srcMainType);
                    filterStringMap.put(entry.getPkValue(), baseFilterStr);
                    super.addSourceFields(condition, fields);
                }
            }
        }
        // The first load did not replace the stored list, so this call rebuilds the rows from the
        // original bills using the enlarged field set.
        bills = getBillList();

        Map<Object, List<DynamicObject>> billMap = bills.stream().collect(
                Collectors.groupingBy(b -> b.get("company.id")));

        List<Object> haveRuleCompanyId = new ArrayList<>(10);
        //构建有匹配规则的业务数据
        for (DynamicObject matchingRule : matchingRules) {
            List<DynamicObject> billList = new ArrayList<>(10);
            DynamicObjectCollection orgList = matchingRule.getDynamicObjectCollection("org_entry");
            for (DynamicObject org : orgList) {
                if (billMap.containsKey(org.getDynamicObject("u_org").getPkValue())) {
                    haveRuleCompanyId.add(org.getDynamicObject("u_org").getPkValue());
                    billList.addAll(billMap.get(org.getDynamicObject("u_org").getPkValue()));
                }
            }
            MatchBean matchBean = new MatchBean();
            matchBean.setBillList(billList);
            matchBean.setMainOrgRule(matchingRule);
            matchBeanList.add(matchBean);
        }

        // 构建无匹配规则的业务数据
        for (Map.Entry<Object, List<DynamicObject>> entry : billMap.entrySet()) {
            if (!haveRuleCompanyId.contains(entry.getKey())) {
                MatchBean matchBean = new MatchBean();
                matchBean.setCommonRule(commonRule);
                matchBean.setBillList(entry.getValue());
                matchBeanList.add(matchBean);
            }
        }

        return matchBeanList;
    }
}
