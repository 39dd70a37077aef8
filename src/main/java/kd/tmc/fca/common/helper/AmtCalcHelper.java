/*
 * Computes the reference amount for automatic up and down transfers from a strategy. Up transfers
 * start from the account's balance as of now. Down transfers use a fixed quota, the gap to a fixed
 * balance at the given date, or the plan total from fpmTrans. Every computed amount except a quota
 * goes through roundAndLimit, which rounds down to the strategy's unit and turns anything under
 * its minimum into zero.
 */
package kd.tmc.fca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.model.FpmReportResultBean;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * 功能描述：自动划拨参考金额。余额取银企账户余额（bei_bankbalance：账户、币种、余额日期、余额），计划金额取
 * 资金计划编制数据（fpm_reportplan：计划体系、编报类型、组织、币种、计划科目、期间开始日期、金额）。
 */
public class AmtCalcHelper {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 上划参考金额：定额上划取定额（不超过余额）；按比例上划取余额×比例%；保留安全余额上划取余额−安全余额。
     * 按比例、保留安全余额两种方式按取整单位向下取整，低于最低上划金额时为零。
     */
    public static BigDecimal getBillTransUpRefTransAmt(DynamicObject subAcct, Object currencyId, DynamicObject strategy, Long orgId) {
        BigDecimal balance = getBalance(subAcct.getPkValue(), currencyId, new Date());
        // With no positive balance there is nothing to move up, whatever the way.
        if (balance.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        String upWay = strategy.getString("upway");
        if (FcaUpWayEnum.ISUPQUOTA.getValue().equals(upWay)) {
            // The quota is capped at the balance and is not rounded: a quota of 5000 with a
            // balance of 3000 gives 3000.
            return strategy.getBigDecimal("upquotaamt").min(balance);
        }
        BigDecimal amount;
        if (FcaUpWayEnum.ISSCALE.getValue().equals(upWay)) {
            // The percentage is truncated to two decimals: 12345.67 × 30 / 100 = 3703.701 gives
            // 3703.70, which a unit of 100 later turns into 3700.
            amount = balance.multiply(strategy.getBigDecimal("transupscale")).divide(HUNDRED, 2, RoundingMode.DOWN);
        } else if (FcaUpWayEnum.ISSAFETY.getValue().equals(upWay)) {
            // Moves everything above the safety amount; a balance at or below it ends as zero in
            // roundAndLimit.
            amount = balance.subtract(strategy.getBigDecimal("safetyamt"));
        } else {
            // An unknown or empty upway gives zero.
            return BigDecimal.ZERO;
        }
        return roundAndLimit(amount, strategy.getString("transupint"), strategy.getBigDecimal("minupamt"));
    }

    /**
     * 下拨参考金额：定额下拨取定额；补足余额下拨取固定余额−账户余额；资金计划驱动下拨取当期计划金额。
     * 补足余额、资金计划驱动两种方式按取整单位向下取整，低于最低下拨金额时为零。
     */
    public static BigDecimal getBillTransDownRefTransAmt(DynamicObject acct, Long useOrgId, Long currencyId, Long subjectId,
                                                         Date date, DynamicObject strategy) {
        String downWay = strategy.getString("downway");
        if (FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(downWay)) {
            // The down quota is returned as it is, with no balance lookup, rounding or minimum
            // check.
            return strategy.getBigDecimal("downquotaamt");
        }
        BigDecimal amount;
        if (FcaDownWayEnum.ISPOLISH.getValue().equals(downWay)) {
            // Tops up to the fixed balance: 10000 − 7350 = 2650, which a unit of 1000 turns into
            // 2000; a balance already at or above the fixed balance gives zero.
            amount = strategy.getBigDecimal("solidbal").subtract(getBalance(acct.getPkValue(), currencyId, date));
        } else if (FcaDownWayEnum.ISFPM.getValue().equals(downWay)) {
            // fpmTrans throws KDBizException when no plan period with both dates is found for the
            // date.
            amount = fpmTrans(useOrgId, currencyId, date, strategy).getAmount();
        } else {
            return BigDecimal.ZERO;
        }
        return roundAndLimit(amount, strategy.getString("transdownint"), strategy.getBigDecimal("mindownamt"));
    }

    /**
     * 资金计划驱动下拨：日期所在计划期间内，组织、币种、策略计划科目的计划金额合计
     */
    public static FpmReportResultBean fpmTrans(Long useOrgId, Long currencyId, Date date, DynamicObject strategy) {
        PeriodQueryDTO query = new PeriodQueryDTO();
        query.setSystemId(strategy.getLong("modelid"));
        query.setReportTypeId(strategy.getLong("reporttypeid"));
        query.setBizDate(date);
        // Asks the fpm service for the reporting period that contains the date, under the
        // strategy's plan system and report type.
        PeriodQueryResultDTO period = (PeriodQueryResultDTO) DispatchServiceHelper.invokeBizService(
                "tmc", "fpm", "FpmReportQueryRpcServiceImpl", "queryPeriodInfoByParam", new Object[]{query});
        if (period == null || period.getStartDate() == null || period.getEndDate() == null) {
            throw new KDBizException(ResManager.loadKDString("当前日期不在资金计划的编报期间内。", "AmtCalcHelper_0",
                    "tmc-fca-common", new Object[0]));
        }
        DynamicObjectCollection subjects = strategy.getDynamicObjectCollection("subject");
        List<Long> subjectIds = subjects.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Plan rows must match one of the strategy's subjects and start on the period's start
        // date.
        DynamicObjectCollection plans = QueryServiceHelper.query("fpm_reportplan", "amount", new QFilter[]{
                new QFilter("bodysys", "=", strategy.getLong("modelid")),
                new QFilter("reporttype", "=", strategy.getLong("reporttypeid")),
                new QFilter("org", "=", useOrgId),
                new QFilter("currency", "=", currencyId),
                new QFilter("subject", "in", subjectIds),
                new QFilter("startdate", "=", period.getStartDate())});
        FpmReportResultBean bean = new FpmReportResultBean();
        // Sums the amount of every matching row; no rows give zero.
        bean.setAmount(plans.stream().map(p -> p.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
        bean.setStartDate(period.getStartDate());
        bean.setEndDate(period.getEndDate());
        return bean;
    }

    /**
     * 账户在币种下截至日期的最新余额，无余额记录时为零
     */
    private static BigDecimal getBalance(Object acctId, Object currencyId, Date date) {
        // Takes only the newest row dated on or before the date, so later balances are ignored;
        // with no row the balance is zero.
        DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "amount", new QFilter[]{
                new QFilter("accountbank", "=", acctId), new QFilter("currency", "=", currencyId),
                new QFilter("bizdate", "<=", date)}, "bizdate desc", 1);
        return balances.isEmpty() ? BigDecimal.ZERO : balances.get(0).getBigDecimal("amount");
    }

    /**
     * 按取整单位向下取整；低于最低金额时为零
     */
    private static BigDecimal roundAndLimit(BigDecimal amount, String unit, BigDecimal minAmount) {
        // Non-positive amounts stop here as zero.
        if (amount.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal roundUnit = String2DecUtil.string2Dec(unit);
        if (roundUnit.signum() > 0) {
            // Drops the remainder below the unit: 3703.70 / 100 truncates to 37, and 37 × 100 is
            // 3700. A unit that is not positive leaves the amount unrounded.
            amount = amount.divide(roundUnit, 0, RoundingMode.DOWN).multiply(roundUnit);
        }
        // Rounding runs before the minimum check, so 3700 against a minimum of 5000 becomes zero.
        return amount.compareTo(minAmount) < 0 ? BigDecimal.ZERO : amount;
    }
}
