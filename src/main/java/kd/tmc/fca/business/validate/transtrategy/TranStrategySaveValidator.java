/*
 * Checks a transfer strategy before it is saved. Every problem is gathered into one
 * newline-separated text per record and reported as a single error. A first pass checks the form
 * alone: unique number, at least one direction, the amounts each up or down way needs, and the
 * plan fields and subjects required for plan-driven down transfer. A second pass runs only if the
 * first found nothing and queries stored data. It stops plan fields from changing once plan-driven
 * down bills exist in the current plan period. It also requires the plan system and report type to
 * exist and rejects a second plan-driven strategy with the same plan system, report type and
 * currency.
 */
package kd.tmc.fca.business.validate.transtrategy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.errorcode.ErrorCodeUtils;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * Stateless apart from the logger, so one instance can validate any number of records; all
 * per-record state lives in the loop body.
 */
public class TranStrategySaveValidator extends AbstractTmcBizOppValidator {
    private static final Log LOGGER = LogFactory.getLog(TranStrategySaveValidator.class);
    /**
     * Records are independent: each gets its own message buffer, and an error on one record never
     * stops the checks on the next.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject entities = dataEntity.getDataEntity();
            // Collects every message for this record so the user sees all problems at once instead
            // of only the first.
            StringBuilder s = new StringBuilder();
            // On an update, the record's own id is excluded, so saving an existing strategy
            // without changing its number does not count as a duplicate.
            QFilter qFilter = new QFilter("number","=",dataEntity.getBillNo());
            if (dataEntity.getBillPkId()!=null) {
                qFilter.and("id","<>",dataEntity.getBillPkId());
            }
            boolean  isExists = QueryServiceHelper.exists("fca_transtrategy", new QFilter[]{qFilter});
            if(isExists){
                FcaException fcaException = new FcaException(new TransErrorCode().EXISTNUMBER());
                s=s.append(fcaException.getMessage()).append('\n');
            }
            // At least one direction must be enabled; a strategy with neither upward nor downward
            // transfer is rejected.
            if (!entities.getBoolean("istransup") && !entities.getBoolean("istransdown")) {
                FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPANDDOWN());
                s=s.append(fcaException.getMessage()).append('\n');
            }
            if (entities.getBoolean("istransup")) {
                // The minimum-amount comparison is skipped for the quota way and whenever
                // transupint is not above zero. Example: transupint "100", minupamt 50, way not
                // quota gives 0 < 100 and 50 < 100, so MUSTUPCOMPARE is added. With minupamt 100
                // or more, nothing is added.
                if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transupint"))) < 0 && entities.getBoolean("istransup")
                    && !FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.getString("upway"))
                    && entities.getBigDecimal("minupamt").compareTo(String2DecUtil.string2Dec(entities.getString("transupint")))<0){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTUPCOMPARE());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                if(EmptyUtil.isEmpty(entities.get("upway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPWAY());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                // A quota amount of zero or below is rejected only when the way is quota. The
                // scale check below rejects only exactly zero, and the safety amount check rejects
                // zero or below.
                if(BigDecimal.ZERO.compareTo((BigDecimal) entities.get("upquotaamt"))>=0&&FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.get("upway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPQUOTAAMT());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal) entities.get("transupscale"))==0&&FcaUpWayEnum.ISSCALE.getValue().equals(entities.get("upway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITETRANSUPSCALE());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal) entities.get("safetyamt"))>=0&&FcaUpWayEnum.ISSAFETY.getValue().equals(entities.get("upway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESAFETYAMT());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
            }
            if (entities.getBoolean("istransdown")) {
                // Unlike the upward rule, this comparison applies only when the down way is
                // ISPOLISH. Example: transdownint "200" with mindownamt 150 fails, and mindownamt
                // 200 passes.
                if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transdownint"))) < 0 &&entities.getBoolean("istransdown") &&
                    FcaDownWayEnum.ISPOLISH.getValue().equals(entities.getString("downway")) && entities.getBigDecimal("mindownamt").compareTo(String2DecUtil.string2Dec(entities.getString("transdownint")))<0){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTDOWNCOMPARE());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                // Blank covers both a missing and an empty down way, so a strategy with downward
                // transfer but no way chosen is always reported.
                if(entities.getBoolean("istransdown") && StringUtils.isBlank(entities.get("downway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNWAY());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal) entities.get("downquotaamt"))>=0&&FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(entities.get("downway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNQUOTAAMT());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                if(BigDecimal.ZERO.compareTo((BigDecimal) entities.get("solidbal"))>=0&&FcaDownWayEnum.ISPOLISH.getValue().equals(entities.get("downway"))){
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESOLIDBALANCE());
                    s=s.append(fcaException.getMessage()).append('\n');
                }
                // Plan-driven down transfer needs a plan system, a report type and at least one
                // plan subject, and the subjects are checked further.
                if (FcaDownWayEnum.ISFPM.getValue().equals(entities.getString("downway"))) {
                    // 资金计划驱动下拨判断
                    if (EmptyUtil.isEmpty(entities.get("modelid"))) {
                        s.append(ResManager.loadKDString("下拨方式为资金计划驱动下拨时，计划体系必录。","TranStrategySaveValidator_0",
                            "tmc-fca-business",new Object[0])).append('\n');
                    }
                    if (EmptyUtil.isEmpty(entities.get("reporttypeid"))) {
                        s.append(ResManager.loadKDString("请选择编报类型。","TranStrategySaveValidator_1",
                            "tmc-fca-business",new Object[0])).append('\n');
                    }
                    if (EmptyUtil.isEmpty(entities.get("subject"))) {
                        s.append(ResManager.loadKDString("下拨方式为资金计划驱动下拨时，计划科目必录。","TranStrategySaveValidator_2",
                            "tmc-fca-business",new Object[0])).append('\n');
                    }
                    else {
                        DynamicObjectCollection subjects = entities.getDynamicObjectCollection("subject");
                        // The subject field holds links to base data, so the linked ids are read
                        // from fbasedataid_id and the subject records are loaded by those ids.
                        List<Long> subjectIdList = subjects.stream().map(c -> c.getLong("fbasedataid_id")).collect(
                            Collectors.toList());

                        QFilter[] filter = {new QFilter("id", "in", subjectIdList)};
                        DynamicObjectCollection subject = QueryServiceHelper.query("fpm_membersubject", "isleaf, flow",
                            filter);
                        // Every chosen subject must be a leaf; a single non-leaf member adds one
                        // message no matter how many there are.
                        if (subject.stream().anyMatch(s0 -> !s0.getBoolean("isleaf"))) {
                            s.append(ResManager.loadKDString("存在非叶子节点的计划科目，请修改。","TranStrategySaveValidator_8",
                                "tmc-fca-business",new Object[0])).append('\n');
                        }

                        // Subjects whose flow is "A" are rejected; the message shown names that
                        // flow as balance.
                        if (subject.stream().anyMatch(s1 -> "A".equals(s1.getString("flow")))) {
                            s.append(ResManager.loadKDString("所选计划科目成员中包含“流向”为“余额”的记录，请重新选择。","TranStrategySaveValidator_9",
                                "tmc-fca-business",new Object[0])).append('\n');
                        }
                    }
                }
            }

            // Any first-pass message ends the checks for this record, so the queries below run
            // only on forms that are already consistent. A user fixing first-pass errors can meet
            // second-pass errors on the next save.
            if (s.length() != 0) {
                ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", s.toString());
                addErrorMessage(dataEntity, allException.getMessage());
            } else {
                // 如果存在由计划驱动下拨的记录，不可修改计划驱动下拨策略字段
                // 当前期间的计划驱动下拨生成的单据，并且没有被作废
                if (EmptyUtil.isNoEmpty(dataEntity.getBillPkId())) {
                    // Reads the stored version of the strategy so its saved plan settings can be
                    // compared with the values being saved; on a new record this block is skipped.
                    DynamicObject strategy = QueryServiceHelper.queryOne("fca_transtrategy",
                        "enable, istransdown, downway, modelid, reporttypeid", new QFilter("id", "=",
                            dataEntity.getBillPkId()).toArray());
                    boolean istransdown = false;
                    String downWay = null;
                    Long modelId = null;
                    Long reportTypeId = null;
                    // The defaults keep the guard below false when no stored row is found, so
                    // strategy is never read while null.
                    if (strategy != null) {
                        istransdown = strategy.getBoolean("istransdown");
                        downWay = strategy.getString("downway");
                        modelId = strategy.getLong("modelid");
                        reportTypeId = strategy.getLong("reporttypeid");
                    }
                    LOGGER.info("istransdown: {}，downWay：{}，modelId：{}，reportTypeId：{}", istransdown, downWay, modelId,
                        reportTypeId);
                    // The lock applies only if the stored strategy is already plan-driven with
                    // both plan system and report type set; switching a strategy to plan-driven
                    // for the first time is not limited here.
                    if (istransdown && FcaDownWayEnum.ISFPM.getValue().equals(downWay)
                        && EmptyUtil.isNoEmpty(modelId) && EmptyUtil.isNoEmpty(reportTypeId)) {
                        // 调用计划期间查询接口，获取当前期间
                        PeriodQueryDTO periodQueryDTO = new PeriodQueryDTO();
                        // The stored plan system and report type, not the edited ones, pick the
                        // period, because the bills to protect were created under the stored
                        // settings. Today's date sets which period counts as current.
                        periodQueryDTO.setSystemId(strategy.getLong("modelid"));
                        periodQueryDTO.setReportTypeId(strategy.getLong("reporttypeid"));
                        periodQueryDTO.setBizDate(new Date());
                        LOGGER.info("periodQueryDTO: {}", SerializationUtils.toJsonString(periodQueryDTO));

                        // Asks the fpm service for the period that contains today. A null result
                        // or a missing start or end date skips the lock.
                        PeriodQueryResultDTO result = (PeriodQueryResultDTO) DispatchServiceHelper.invokeBizService(
                            "tmc", "fpm", "FpmReportQueryRpcServiceImpl",
                            "queryPeriodInfoByParam", new Object[]{periodQueryDTO});
                        if (result != null && result.getStartDate() != null && result.getEndDate() != null) {
                            LOGGER.info("PeriodQueryResultDTO: {}", SerializationUtils.toJsonString(result));
                            // Both period bounds are inclusive, and only log rows from plan-driven
                            // runs of this strategy match.
                            QFilter[] filter = {
                                new QFilter("entry.transway", "=", FcaDownWayEnum.ISFPM.getValue()),
                                new QFilter("entry.transtrategy", "=", dataEntity.getBillPkId()),
                                new QFilter("excetime", ">=", result.getStartDate()),
                                new QFilter("excetime", "<=", result.getEndDate())};
                            DynamicObjectCollection autoTransLog = QueryServiceHelper.query("fca_autotranslog",
                                "entry.billid", filter);
                            if (!autoTransLog.isEmpty()) {
                                // A set removes repeats when several log rows point to the same
                                // down bill.
                                Set<Long> billIdSet = autoTransLog.stream().map(a -> a.getLong("entry.billid")).collect(
                                    Collectors.toSet());
                                // A bill counts only if the bill is not discarded and has a detail
                                // that is not discarded; a period whose bills were all discarded
                                // does not lock the strategy.
                                QFilter[] qFilter1 = {
                                    new QFilter("id", "in", billIdSet),
                                    new QFilter("billstatus", "<>", BillStatusEnum.DISCARD.getValue()),
                                    new QFilter("entrys.state", "<>", FcaTransDetailStatusEnum.DISCARD.getValue())};
                                // The period is shown as start~end in yyyy-MM-dd so the message
                                // tells the user which period holds the lock.
                                if (QueryServiceHelper.exists("fca_transdownbill", qFilter1)) {
                                    String periodString = DateUtils.formatString(result.getStartDate(), "yyyy-MM-dd").concat(
                                        "~").concat(
                                        DateUtils.formatString(result.getEndDate(), "yyyy-MM-dd"));
                                    // Each locked field is compared on its own and gets its own
                                    // message. Changing only the report type adds one message;
                                    // changing all three adds three.
                                    if (!Objects.equals(strategy.getLong("modelid"),
                                        entities.getLong("modelid"))) {
                                        s.append(
                                            String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“计划体系”。",
                                                "TranStrategySaveValidator_4", "tmc-fca-business", new Object[0]),
                                                periodString)).append('\n');
                                    }
                                    if (!Objects.equals(strategy.getLong("reporttypeid"),
                                        entities.getLong("reporttypeid"))) {
                                        s.append(
                                            String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“编报类型”。",
                                                "TranStrategySaveValidator_5", "tmc-fca-business", new Object[0]),
                                                periodString)).append('\n');
                                    }
                                    if (!Objects.equals(strategy.getString("downway"), entities.getString("downway"))) {
                                        s.append(
                                            String.format(ResManager.loadKDString("当前期间“%1$s”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“下拨方式”。",
                                                "TranStrategySaveValidator_6", "tmc-fca-business", new Object[0]),
                                                periodString)).append('\n');
                                    }
                                }
                            }
                        }
                    }
                }

                // 校验计划体系、编报类型是否存在，以及计划体系、编报类型、币别相同的划拨策略（同一套主数据，不允许存在两条）
                if (EmptyUtil.isNoEmpty(entities.getLong("modelid"))
                    || EmptyUtil.isNoEmpty(entities.getLong("reporttypeid"))) {

                    // Both lookups run if either id is set, so a strategy with only one of them
                    // filled also gets a not-found message for the other.
                    DynamicObject model = QueryServiceHelper.queryOne("fpm_bodysysmanage", "name",
                        new QFilter("id", "=", entities.getLong("modelid")).toArray());
                    if (model == null) {
                        s.append(String.format(ResManager.loadKDString("计划体系记录不存在。","TranStrategySaveValidator_10",
                            "tmc-fca-business",new Object[0]))).append('\n');
                    }

                    // Report type records come from fpm_orgreporttype and need only to exist;
                    // their names are used only in the duplicate message.
                    DynamicObject reportType = QueryServiceHelper.queryOne("fpm_orgreporttype", "name",
                        new QFilter("id", "=", entities.getLong("reporttypeid")).toArray());
                    if (reportType == null) {
                        s.append(String.format(ResManager.loadKDString("编报类型记录不存在。","TranStrategySaveValidator_11",
                            "tmc-fca-business",new Object[0]))).append('\n');
                    }

                    // The duplicate check needs both names for its message, so it runs only when
                    // both records were found.
                    if (model != null && reportType != null) {
                        // Two strategies clash only if both are plan-driven down transfers with
                        // the same plan system, report type and currency. A match on plan system
                        // and report type with a different currency is allowed.
                        QFilter filter1 = new QFilter("istransdown", "=", true).and("downway", "=",
                            FcaDownWayEnum.ISFPM.getValue()).and("modelid", "=",
                            entities.getLong("modelid")).and("reporttypeid", "=",
                            entities.getLong("reporttypeid")).and("currency", "=",
                            entities.getDynamicObject("currency").getPkValue());
                        // As with the number check, an existing record is excluded so it is not
                        // compared with itself.
                        if (dataEntity.getBillPkId() != null) {
                            filter1.and("id", "<>", dataEntity.getBillPkId());
                        }

                        DynamicObject strategy = QueryServiceHelper.queryOne("fca_transtrategy", "number",
                            filter1.toArray());
                        if (strategy != null) {
                            s.append(String.format(ResManager.loadKDString("已存在相同配置的划拨策略（编码：%1$s；计划体系：%2$s；编报类型：%3$s），请确认。",
                                "TranStrategySaveValidator_7", "tmc-fca-business", new Object[0]),
                                strategy.getString("number"),
                                model.getString("name"),
                                reportType.getString("name"))).append('\n');
                        }
                    }
                }

                // Second-pass messages are reported the same way as first-pass ones, as one
                // combined error per record.
                if (s.length() != 0) {
                    ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", s.toString());
                    addErrorMessage(dataEntity, allException.getMessage());
                }
            }
        }
    }
}
