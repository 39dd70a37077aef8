/*
 * Collects source bills into one target entity by running each enabled pull rule with status C
 * that is configured for that target. For each rule it turns the stored filter condition into a
 * query and caps how many bills may match. It then drops source ids already linked to the target
 * and pushes the rest through the rule's conversion. Before saving, the produced bills are
 * filtered by enabled account groups. A mutex keyed on the target entity number blocks a second
 * collection for the same target and is released in a finally block. Conversion and save problems
 * are copied into the inherited operation result, and a per-rule summary plus a daily running
 * total become its shown message.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.helper.FcaBotpHelper;

public class PullPayBillService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(PullPayBillService.class);

    /**
     * Upper bound on distinct source bills one rule may match; a larger match aborts the whole run
     * instead of pulling part of the set.
     */
    private static final int MAX_PULL_SIZE = 100000;// 单批次最大采集的单据数量

    private static final String SYSTEM_TYPE = "tmc-fca-business";

    /**
     * Keys the mutex and is used in the rule query, the target metadata lookup, the save operation
     * and both duplicate and daily-count lookups; process rejects a blank value before locking.
     */
    private final String targetEntityNumber;

    /**
     * Optional pull rule id; when non-empty the rule query is narrowed to that single rule,
     * otherwise every matching rule for the target runs.
     */
    private Object fcaPullRule;

    public PullPayBillService(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public PullPayBillService(String targetEntityNumber, Object fcaPullRule) {
        this.targetEntityNumber = targetEntityNumber;
        this.fcaPullRule = fcaPullRule;
    }

    /**
     * Runs every matching rule in sequence and accumulates one message line per rule into a shared
     * builder. Any exception, including the limit and missing-rule errors raised inside the try,
     * is rewrapped into one generic error that carries the original message text.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("PullPayBillService begin");
        if (StringUtils.isBlank(targetEntityNumber)) {
            throw new KDBizException(ResManager.loadKDString("目标单据类型不能为空。", "PullPayBillService_7", SYSTEM_TYPE, new Object[0]));
        }
        // Taken once before the loop so every rule's daily count is measured against the same day.
        Date currentDay = DateUtils.getCurrentDate();
        // The lock is requested outside the try, so a refused lock throws without reaching the
        // finally block and never releases a lock held by another run.
        boolean lock = MutexServiceHelper.request("pullbill", targetEntityNumber, "pullbill");
        if (!lock) {
            throw new KDBizException(ResManager.loadKDString("数据正在采集中。", "PullPayBillService_0", SYSTEM_TYPE, new Object[0]));
        }
        StringBuilder message = new StringBuilder();
        try {
            QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"))
                    .and(new QFilter("targetentity.number", "=", targetEntityNumber));
            if (EmptyUtil.isNoEmpty(fcaPullRule)) {
                filter.and(new QFilter("id", "=", fcaPullRule));
            }
            DynamicObjectCollection pullRules = QueryServiceHelper.query("fca_pullrule",
                    "number,sourceentity.number,sourceentity.name,sourceentity.dentityid,targetentity.number,targetentity.dentityid,datafilter,datafilter_TAG,rule",
                    filter.toArray());
            LOGGER.info("pullRules size:{}", pullRules.size());
            if (pullRules.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("单据没有配置数据采集方案。", "PullPayBillService_1", SYSTEM_TYPE, new Object[0]));
            }

            int pushCount = 0;
            // Source entities whose bills collected earlier today are already in pushCount.
            Set<String> countedSources = new HashSet<>(pullRules.size());
            for (DynamicObject pullRule : pullRules) {
                String number = pullRule.getString("number");
                String sourceEntity = pullRule.getString("sourceentity.dentityid");
                String targetEntity = pullRule.getString("targetentity.dentityid");
                String sourceEntityNumber = pullRule.getString("sourceentity.number");
                String sourceEntityName = pullRule.getString("sourceentity.name");
                String filterStr;
                // The tagged filter text takes precedence; the plain datafilter is used only when
                // the tag is blank.
                if (StringUtils.isNotBlank(pullRule.getString("datafilter_TAG"))) {
                    filterStr = pullRule.getString("datafilter_TAG");
                } else {
                    filterStr = pullRule.getString("datafilter");
                }
                // A rule is skipped only when both entity ids are blank or no filter text exists;
                // a rule missing just one entity id still proceeds.
                if ((StringUtils.isBlank(sourceEntity) && StringUtils.isBlank(targetEntity)) || StringUtils.isBlank(filterStr)) {
                    continue;
                }

                // The stored JSON condition is parsed and compiled against the source entity's
                // metadata into a QFilter; when that yields null, the rule is passed over without
                // adding any message line.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
                FilterBuilder fb = new FilterBuilder(dataType, crCondition.getFilterCondition(), true);
                fb.buildFilter(true);
                QFilter archiveFilter = fb.getQFilter();
                if (archiveFilter != null) {
                    // A count query yields a single row; for example 100001 matching bills throws
                    // here, and the catch turns it into the generic collection error.
                    try (DataSet billCount = QueryServiceHelper.queryDataSet(sourceEntityNumber, sourceEntityNumber,
                            "count(distinct id) as billCount", archiveFilter.toArray(), "")) {
                        for (Row row : billCount) {
                            if (row.getInteger("billCount") > MAX_PULL_SIZE) {
                                throw new KDBizException(String.format(ResManager.loadKDString("采集失败，本次待采集数量超出最大限制（待采集数：%1$d；最大支持数：%2$d），请修改采集方案（编码：%3$s）的“采集条件范围”。", "PullPayBillService_2", SYSTEM_TYPE, new Object[0]),
                                        row.getInteger("billCount"), MAX_PULL_SIZE, number));
                            }
                        }
                    }
                    DynamicObjectCollection bills = QueryServiceHelper.query(sourceEntityNumber, "id", archiveFilter.toArray(), "id");
                    LOGGER.info("push bill size:{}", bills.size());
                    // Adds bills already collected today for this source entity, counted before
                    // this rule's save, so 5 earlier plus 3 saved now gives a total of 8. A later
                    // rule of the same source adds only its own saves.
                    if (countedSources.add(sourceEntityNumber)) {
                        pushCount += getPushCount(sourceEntityNumber, currentDay);
                    }
                    if (!bills.isEmpty()) {
                        // Collected into a mutable set because duplicateRemoval removes
                        // already-linked ids from it in place.
                        Set<Long> ids = bills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                        duplicateRemoval(sourceEntity, targetEntity, sourceEntityNumber,ids);
                        int successCount = 0;
                        int failCount = 0;
                        if (!ids.isEmpty()) {
                            // Pushes by the rule's conversion rule id into the target entity, the
                            // type the loaded objects below use.
                            ConvertOperationResult convertOperationResult = FcaBotpHelper.pushPage(pullRule.getString("rule"), ids.toArray(), sourceEntityNumber, targetEntityNumber);
                            // A failed conversion does not stop the rule: its reports are recorded
                            // and whatever target objects were produced are still loaded and
                            // saved.
                            if (!convertOperationResult.isSuccess()) {
                                copyConvertOperationResult(operationResult, convertOperationResult);
                            }
                            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
                            List<DynamicObject> targetBillObject = convertOperationResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                            // May remove entries and whole bills from the list in place, so only
                            // bills that survive the account-group check reach the save.
                            findAccountGroup(targetBillObject);
                            int resultSuccessPkIdCount = 0;
                            if (!targetBillObject.isEmpty()) {
                                DynamicObject[] pushBills = targetBillObject.toArray(new DynamicObject[0]);
                                OperationResult result = OperationServiceHelper.executeOperate("save", targetEntityNumber, pushBills, OperateOption.create());
                                resultSuccessPkIdCount = result.getSuccessPkIds().size();
                                // Failures are bills submitted minus bills saved; 10 submitted
                                // with 7 saved ids gives 3.
                                failCount = result.getBillCount() - resultSuccessPkIdCount;
                                if (!result.isSuccess()) {
                                    copyOperationResult(operationResult, result);
                                }
                            }
                            successCount = resultSuccessPkIdCount;
                            pushCount += resultSuccessPkIdCount;
                            message.append(String.format(ResManager.loadKDString("数据采集已完成（编码：%1$s；来源单据：%2$s）。（本次成功采集数：%3$d；保存失败数：%4$d）", "PullPayBillService_3", SYSTEM_TYPE, new Object[0]), number, sourceEntityName, successCount, failCount)).append("\r\n");
                        } else {
                            message.append(String.format(ResManager.loadKDString("数据采集已完成（编码：%1$s；来源单据：%2$s）。（本次成功采集数：%3$d；保存失败数：%4$d）", "PullPayBillService_3", SYSTEM_TYPE, new Object[0]), number, sourceEntityName, successCount, failCount, pushCount)).append("\r\n");
                        }
                    } else {
                        message.append(String.format(ResManager.loadKDString("数据采集已完成（编码：%1$s；来源单据：%2$s）。（本次成功采集数：%3$d；保存失败数：%4$d）", "PullPayBillService_3", SYSTEM_TYPE, new Object[0]), number, sourceEntityName, 0, 0, pushCount)).append("\r\n");
                    }
                }
            }
            // Appended after all rules, so the message is never empty when it is checked below.
            message.append(String.format(ResManager.loadKDString("今日累计采集数量：%1$d。", "PullPayBillService_4", SYSTEM_TYPE, new Object[0]), pushCount));
            if (StringUtils.isNotEmpty(message)) {
                operationResult.setShowMessage(true);
                operationResult.setMessage(message.toString());
            }
        } catch (Exception e) {
            LOGGER.error("pullBill error", e);
            throw new KDBizException(String.format(ResManager.loadKDString("数据采集发生异常：%1$s。", "PullPayBillService_5", SYSTEM_TYPE, new Object[0]), e.getMessage()));
        } finally {
            // Runs on success and on every exception raised after the lock was granted.
            MutexServiceHelper.release("pullbill", targetEntityNumber, "pullbill");
        }
        LOGGER.info("PullPayBillService end");
    }

    /**
     * Removes, in place, source ids already carried into the target in two passes. The first pass
     * reads bill tracker links between the source table and the target table. The second pass
     * reads target bills whose source entries point at this source entity. The caller's set holds
     * only the remaining ids afterwards.
     */
    private void duplicateRemoval(String sourceEntity, String targetEntity,String sourceEntityNumber, Set<Long> ids) {
        Long tTableId = FcaBotpHelper.getTableIdByEntityId(targetEntity);
        Long sTableId = FcaBotpHelper.getTableIdByEntityId(sourceEntity);
        QFilter qFilter = new QFilter("sbillid", "in", ids).and(new QFilter("stableid", "=", sTableId))
                .and(new QFilter("ttableid", "=", tTableId));
        DynamicObjectCollection billTracker = QueryServiceHelper.query("botp_billtracker",
                "sbillid", qFilter.toArray());
        Set<Long> sourceIds = billTracker.stream().map(d -> d.getLong("sbillid")).collect(Collectors.toSet());
        LOGGER.info("push sourceIds exist size:{}", billTracker.size());
        // The second lookup runs only on ids the tracker did not already exclude.
        ids.removeAll(sourceIds);
        QFilter sourceEntryFilter = new QFilter("sourcebillentry.sbillid", "in", ids)
                .and(new QFilter("sourcebillentry.sourceentity", "=", sourceEntityNumber));
        DynamicObjectCollection sourceRefs = QueryServiceHelper.query(targetEntityNumber,
                "sourcebillentry.sbillid", sourceEntryFilter.toArray());
        Set<Long> sBillIds = sourceRefs.stream().map(d -> d.getLong("sourcebillentry.sbillid")).collect(Collectors.toSet());
        LOGGER.info("push sBillIds exist size:{}", sourceRefs.size());
        ids.removeAll(sBillIds);
    }

    /**
     * 查询当日采集成功的数据数量
     */
    private int getPushCount(String sourceEntity, Date begin) {
        // Counts distinct target bills whose source entry names this source entity and whose push
        // date equals the given date exactly; with no rows the result stays 0.
        int pushCount  = 0;
        QFilter qFilter = new QFilter("sourcebillentry.sourceentity", "=", sourceEntity)
                .and(new QFilter("sourcebillentry.pushdate", "=", begin));
        try (DataSet billCount = QueryServiceHelper.queryDataSet(targetEntityNumber, targetEntityNumber,
                "count(distinct id) as billCount", qFilter.toArray(), "")) {
            for (Row row : billCount) {
                pushCount = row.getInteger("billCount");
            }
        }
        return pushCount;
    }

    /**
     * copy the validation and error infos of the save result into the target result
     */
    private void copyOperationResult(OperationResult targetResult, OperationResult sourceResult) {
        // Each validation error is copied twice: its error infos go into the flat error list, and
        // the ValidateResult itself is appended to the target's validation errors. Plain error
        // infos are copied afterwards in every case.
        ValidateResultCollection validateResultCollection = sourceResult.getValidateResult();
        if(validateResultCollection != null && !validateResultCollection.getValidateErrors().isEmpty()){
            for (ValidateResult vr : validateResultCollection.getValidateErrors()) {
                targetResult.getAllErrorOrValidateInfo().addAll(vr.getAllErrorInfo());
            }
            targetResult.getValidateResult().getValidateErrors()
                    .addAll(validateResultCollection.getValidateErrors());
        }
        targetResult.getAllErrorInfo().addAll(sourceResult.getAllErrorInfo());
    }

    /**
     * Builds one ValidateResult holding a warning for each source bill report that carries a
     * failure message, then appends it to the given result's validation errors.
     */
    private void copyConvertOperationResult(OperationResult result, ConvertOperationResult convertOperationResult) {
        List<SourceBillReport> sourceBillReports = convertOperationResult.getBillReports();
        ValidateResult validateResult = new ValidateResult();
        List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Warning, "");
        operateErrorInfo.setMessage(convertOperationResult.getMessage());
        for (SourceBillReport sourceBillReport : sourceBillReports) {
            // Reports without a failure message contribute nothing.
            if (!StringUtils.isNotBlank(sourceBillReport.getFailMessage())) {
                continue;
            }
            operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Warning, "");
            // The format places the rule name as argument 1 and the bill number as argument 2,
            // although the bill number appears first in the text.
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("单据（编号：%2$s）通过转换规则（编码：%1$s）下推异常：%3$s。", "PullPayBillService_6", SYSTEM_TYPE, new Object[0]), sourceBillReport.getRuleName(), sourceBillReport.getBillNo(), sourceBillReport.getFailMessage()));
            errorInfoList.add(operateErrorInfo);
        }
        result.getValidateResult().getValidateErrors().add(validateResult);
    }

    /**
     * 账号分组过滤：只保留子账户存在于启用账户分组中的分录，没有分录的单据被移除
     */
    private void findAccountGroup(List<DynamicObject> bills) {
        // Other target entities are saved without any account-group filtering.
        if (!"fca_applytransdownbill".equals(this.targetEntityNumber)) {
            return;
        }
        // 获取子账户id
        List<Object> list = bills.stream()
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.get("subacct") != null))
                .map(e -> e.getDynamicObject("subacct").getPkValue())
                .collect(Collectors.toList());
        // When no entry in any bill has a sub-account, nothing is removed at all. If another bill
        // does have one, entries without a sub-account are dropped like any entry whose account is
        // not grouped.
        if (!list.isEmpty()) {
            QFilter accountFilter = new QFilter("entrys.bankacct", "in", list);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Only enabled groups that list one of the collected accounts are read. Grouping them
            // by bank account serves as a membership test, since only key presence is checked
            // below.
            DynamicObjectCollection accountGroup = QueryServiceHelper.query("fca_acctgroup",
                    "id, entrys.bankacct", new QFilter[]{accountFilter, enableFilter});
            // 根据账户id分组
            Map<Long, List<DynamicObject>> accountGroupMap = accountGroup.stream()
                    .collect(Collectors.groupingBy(a -> a.getLong("entrys.bankacct")));
            // Iterators are used so entries and bills can be removed from the collections while
            // they are being walked.
            Iterator<DynamicObject> billIterator = bills.iterator();
            while (billIterator.hasNext()) {
                DynamicObject bill = billIterator.next();
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                Iterator<DynamicObject> entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject entry = entryIterator.next();
                    DynamicObject subAccount = entry.getDynamicObject("subacct");
                    // 子账户存在分组
                    if (subAccount != null && accountGroupMap.containsKey(subAccount.getLong("id"))) {
                        continue;
                    }
                    entryIterator.remove();
                }
                // A bill left with no entries is removed from the list, so the save step never
                // sees it.
                if (entries.isEmpty()) {
                    billIterator.remove();
                }
            }
        }
    }
}
