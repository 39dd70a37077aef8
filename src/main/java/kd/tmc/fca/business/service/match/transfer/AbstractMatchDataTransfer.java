/*
 * Turns one down-match rule and a list of business bills into match beans that carry the bills
 * together with the rule's parsed data filters. buildMatchBean reads each filter condition in the
 * rule, keeps its formula in filterStringMap and adds the source fields it refers to into the
 * shared fields set. getBillList then reshapes the bills to match that set, flattening each bill
 * into one plain row per entry line or re-querying rows that are already plain. Because fields
 * grows as filters are read, it must be complete before getBillList runs. Subclasses set entryKey
 * and may override buildMatchBean to look up rules themselves.
 */
package kd.tmc.fca.business.service.match.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.match.IMatchDataTransfer;
import kd.tmc.fca.business.service.match.bean.MatchBean;

public abstract class AbstractMatchDataTransfer implements IMatchDataTransfer {

    private static final Log LOGGER = LogFactory.getLog(AbstractMatchDataTransfer.class);

    /**
     * 向下匹配业务单据
     */
    protected String number;

    /**
     * 向下匹配规则
     */
    protected DynamicObject rule;
    // 业务单据
    private List<DynamicObject> billList;

    // 源单实体结构
    protected BillEntityType srcMainType;

    /**
     * Built in the constructor with the source bill type set, and shared by every rule compilation
     * in addSourceFields so that field references resolve against that type.
     */
    protected ConvertContext context;

    /**
     * Names of the properties to read from each bill, as dotted paths. getBillList and
     * addSourceFields add to it, and convertToPlainObject reads it, so the set only grows over the
     * object's life.
     */
    protected Set<String> fields = new HashSet<>(16);

    /**
     * Entry collection whose rows each become a separate plain row. It stays null here unless a
     * subclass sets it, so every dotted field is then treated as a header field.
     */
    protected String entryKey;


    /**
     * Full filter formula for each rule entry, keyed by that entry's primary key.
     */
    protected Map<Object, String> filterStringMap = new HashMap<>(16);

    /**
     * The bill type is resolved from number and cast to BillEntityType, so number must name a bill
     * entity. A null rule or bill list is allowed.
     */
    protected AbstractMatchDataTransfer(String number, DynamicObject rule, List<DynamicObject> billList) {
        this.number = number;
        this.srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(number);
        this.rule = rule;
        this.billList = billList;
        ConvertContext context = new ConvertContext();
        context.setSourceMainType(srcMainType);
        this.context = context;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    @Override
    public String getEntryKey(){
        return this.entryKey;
    }

    @Override
    public Map<Object, String> getFilterStringMap() {
        return this.filterStringMap;
    }

    @Override
    public BillEntityType getBillEntityType() {
        return this.srcMainType;
    }

    /**
     * Returns an empty list when there is no rule, and otherwise always exactly one bean.
     */
    @Override
    public List<MatchBean> buildMatchBean() {
        LOGGER.info("buildMatchBean begin");
        List<MatchBean> matchBeanList = new ArrayList<>(10);
        if (this.rule == null) {
            return matchBeanList;
        }

        // 收集源单字段、单据筛选条件
        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : entryEntity) {

            String filterStr;
            // A non-blank e_datafilter_TAG takes precedence over e_datafilter, and entries where
            // both are blank add no filter and no fields.
            if (entry.containsProperty("e_datafilter_TAG")
                    && StringUtils.isNotBlank(entry.getString("e_datafilter_TAG"))) {
                filterStr = entry.getString("e_datafilter_TAG");
            } else {
                filterStr = entry.getString("e_datafilter");
            }

            if (StringUtils.isNotBlank(filterStr)) {
                CRCondition condition =
                        SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                // The JSON condition is turned into a full formula against the source bill type,
                // and its field references are gathered so the bill rows will carry every field
                // the filter needs.
                String baseFilterStr = condition.buildFullFormula(this.srcMainType);
                filterStringMap.put(entry.getPkValue(), baseFilterStr);
                addSourceFields(condition, fields);
            }
        }

        // Must run after the loop, because getBillList reads the fields collected above.
        billList = getBillList();


        MatchBean matchBean = new MatchBean();

        matchBean.setBillList(billList);

        // A rule with no organisation rows is stored as the common rule, and otherwise as the
        // main-organisation rule.
        if (rule.getDynamicObjectCollection("org_entry").isEmpty()) {
            matchBean.setCommonRule(rule);
        } else {
            matchBean.setMainOrgRule(rule);
        }

        matchBeanList.add(matchBean);

        return matchBeanList;
    }

    /**
     * 获取下推单据的数据包
     *
     * @return 业务数据
     */
    protected List<DynamicObject> getBillList() {
        // A null or empty list is returned unchanged, so callers may get null back.
        if (this.billList == null || this.billList.isEmpty()) {
            return this.billList;
        }
        // The primary key is always selected, so each converted or queried row keeps its bill id.
        this.fields.add(srcMainType.getPrimaryKey().getName());
        // Only the first element's type is checked. Any other type is flattened in memory, while
        // rows already typed PlainObject are read again from the database with the full field set.
        if (!"PlainObject".equals(this.billList.get(0).getDataEntityType().getName())) {
            List<DynamicObject> plainObjectList = new ArrayList<>(this.billList.size());
            for (DynamicObject bill : billList) {
                plainObjectList.addAll(convertToPlainObject(bill));
            }
            return plainObjectList;
        }
        // 已是扁平数据时按收集的字段重新查询
        String selectString = StringUtils.join(this.fields.toArray(new Object[0]), ",");
        Object[] billIds = this.billList.stream().map(b -> b.get("id")).toArray();
        return QueryServiceHelper.query(this.number, selectString, new QFilter[]{new QFilter("id", "in", billIds)});
    }

    /**
     * 设置单据数据
     *
     * @param billList 数据
     */
    protected void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    /**
     * 获取业务数据的规则，只返回第一个通用规则
     *
     * @return 通用规则
     */
    protected DynamicObject getCommonRule() {
        // Loads every enabled, status C rule with no organisation row and returns the first one in
        // load order, or null when there is none.
        DynamicObject[] commonRule = this.getMatchingRule(null, true);
        return commonRule.length > 0 ? commonRule[0] : null;
    }

    /**
     * 获取匹配规则
     *
     * @param companyIds 公司Id
     * @param commonRule 是否获取通用规则
     * @return 规则
     */
    protected DynamicObject[] getMatchingRule(Set<Object> companyIds, boolean commonRule) {
        // Every rule must have enable = 1 and status C. Organisation rules must have a u_org row
        // in companyIds, and common rules must have a null u_org.
        QFilter ruleCommonFilter = new QFilter("enable", "=", "1")
                .and(new QFilter("status", "=", "C"));
        if (!commonRule) {
            ruleCommonFilter.and(new QFilter("org_entry.u_org", "in", companyIds));
        } else {
            ruleCommonFilter.and(QFilter.isNull("org_entry.u_org"));
        }
        DynamicObjectCollection matchRule = QueryServiceHelper.query("fca_downrule",
                "id",
                new QFilter[]{ruleCommonFilter});

        // Filtering on org_entry can return the same rule id once per matching organisation row,
        // so ids are made distinct before the full rules are loaded.
        return BusinessDataServiceHelper.load(
                matchRule.stream().map(d -> d.getLong("id")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("fca_downrule"));
    }

    /**
     * Compiles the condition as the run condition of a throwaway convert rule. Every source-field
     * variable found in its grid filter and expression executors is then added to selectFldStrings
     * by its full property path.
     */
    protected void addSourceFields(CRCondition condition, Set<String> selectFldStrings) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setRunCondition(condition);

        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler(ruleContext);
        ruleContext.setRuleCompiler(ruleCompiler);
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        IGetValueMode gridFilterExecutor = ruleCompiler.getRuleCondCompiler().getGridFilterExecuter();
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        List<IVariableMode> vars = new ArrayList<>(gridFilterExecutor.getVars());
        vars.addAll(expressExecutor.getVars());
        for (IVariableMode var : vars) {
            if (var instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable) var;
                String selectFldString = srcField.getFullPropName();
                selectFldStrings.add(selectFldString);
            }
        }
    }


    /**
     * Fields prefixed by entryKey become entry fields without the prefix, and all other fields
     * stay header fields. Example: with entryKey entrys and fields {id, company.id,
     * entrys.subacct.id}, header fields are id and company.id and entry fields are subacct.id plus
     * id. A bill with three entry rows then yields three rows, each holding id, company.id,
     * entrys.subacct.id and entrys.id.
     */
    public List<DynamicObject> convertToPlainObject(DynamicObject bill) {
        List<String> mainFields = new ArrayList<>(10);
        List<String> entryFields = new ArrayList<>(10);

        List<DynamicObject> plainObjects = new ArrayList<>(1);

        for (String field : this.fields) {
            int idx = field.indexOf(".");
            if (idx < 0) {
                mainFields.add(field);
                continue;
            }
            String preKey = field.substring(0, idx);
            String suffix = field.substring(idx + 1);
            if (EmptyUtil.isNoEmpty(entryKey) && Objects.equals(this.entryKey, preKey)) {
                entryFields.add(suffix);
            } else {
                mainFields.add(field);
            }
        }
        if (!entryFields.isEmpty()) {
            // The entry id is always added so that flattened rows from the same bill stay
            // distinct.
            entryFields.add("id");
            // A bill with entry fields but no entry rows yields no plain rows at all.
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(this.entryKey);
            for (DynamicObject entry : entries) {
                // Each row gets its own new type, because registerSimpleProperty adds properties
                // to it while filling values.
                DynamicObjectType dt = new DynamicObjectType("PlainObject");
                DynamicObject obj = new DynamicObject(dt, true);
                obj.beginInit();

                // 主属性放入dt
                registerSimpleProperty(bill, mainFields, false, dt, obj);
                registerSimpleProperty(entry, entryFields, true, dt, obj);

                obj.endInit();
                plainObjects.add(obj);
            }
        } else {
            DynamicObjectType dt = new DynamicObjectType("PlainObject");
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            registerSimpleProperty(bill, mainFields, false, dt, obj);
            obj.endInit();
            plainObjects.add(obj);
        }
        return plainObjects;
    }

    /**
     * Each property's type is taken from the runtime class of its value, or Object when the value
     * is null. Entry properties are registered as entryKey.field so that rows keep the same dotted
     * names used in fields. Must be called between beginInit and endInit of obj.
     */
    private void registerSimpleProperty(DynamicObject bill, List<String> fields, boolean isEntry, DynamicObjectType dt, DynamicObject obj) {
        for (String field : fields) {
            Class<?> propertyType;
            if (bill.get(field) != null) {
                propertyType = bill.get(field).getClass();
            } else {
                propertyType = Object.class;
            }
            if (propertyType != null) {
                String realField;
                if (isEntry) {
                    realField = this.entryKey.concat(".").concat(field);
                } else {
                    realField = field;
                }
                DynamicSimpleProperty property = new DynamicSimpleProperty(realField, propertyType, null);
                dt.registerSimpleProperty(property);
                property.setValueFast(obj, bill.get(field));
            }
        }
    }
}
