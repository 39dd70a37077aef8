/*
 * Groups a list of bills with the rule they are matched by, either an organisation rule or a
 * common rule. Every field starts null and is a plain get/set with no checks.
 */
package kd.tmc.fca.business.service.match.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 功能描述：一组待匹配单据及其匹配规则（组织规则或通用规则）
 */
public class MatchBean {

    private List<DynamicObject> billList;
    /**
     * Both rule fields may be set at once; the bean itself does not choose between them.
     */
    private DynamicObject mainOrgRule;
    private DynamicObject commonRule;

    public List<DynamicObject> getBillList() {
        return billList;
    }

    public void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    public DynamicObject getMainOrgRule() {
        return mainOrgRule;
    }

    public void setMainOrgRule(DynamicObject mainOrgRule) {
        this.mainOrgRule = mainOrgRule;
    }

    public DynamicObject getCommonRule() {
        return commonRule;
    }

    public void setCommonRule(DynamicObject commonRule) {
        this.commonRule = commonRule;
    }
}
