/*
 * Carries one bill's match outcome: the bill id, its entry id (0 when none), the matched rule and
 * rule-entry ids, and a map of extra values such as the account group.
 */
package kd.tmc.fca.business.service.match.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MatchResultBean implements Serializable {

    private Object id;

    private Object entryId;

    private Object ruleId;

    private Object entryRuleId;

    /**
     * Final and created with the bean, so it is never null; callers fill it through getData(). The
     * match service treats an empty map as "no account group found yet".
     */
    private final Map<String,Object> data = new HashMap<>(16);

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public void setEntryRuleId(Object entryRuleId) {
        this.entryRuleId = entryRuleId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public MatchResultBean(Object id) {
        this.id = id;
    }

    public MatchResultBean() {
    }

    @Override
    public String toString() {
        return "MatchResultBean{" +
                "id=" + id +
                ", ruleId=" + ruleId +
                ", entryRuleId=" + entryRuleId +
                ", data=" + data +
                '}';
    }
}
