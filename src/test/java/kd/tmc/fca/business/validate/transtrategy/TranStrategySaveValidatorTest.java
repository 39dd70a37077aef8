/*
 * Saves transfer strategies through Scenarios.run on the transtrategy.json base scenario. Each
 * test then checks the printed output, either for the success flag or for each bill's error block:
 * its number, then its messages joined by newlines. Bills are written as single-quoted JSON, which
 * Scenarios turns into double quotes.
 */
package kd.tmc.fca.business.validate.transtrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/** Save of transfer strategies through the host pipeline, on the store of scenarios/transtrategy.json. */
class TranStrategySaveValidatorTest {

    /**
     * These are the zero amounts and currency shared by every bill. Tests override or drop one
     * amount by replacing its exact text, so the spacing and the 0.00 spelling must match those
     * replace calls, or the default stays in place.
     */
    private static final String AMOUNTS = "'upquotaamt': 0.00, 'transupscale': 0.00, 'safetyamt': 0.00, 'minupamt': 0.00,"
            + " 'downquotaamt': 0.00, 'solidbal': 0.00, 'mindownamt': 0.00, 'currency': {'$ref': 'bd_currency', 'id': 1}";

    private static String save(String strategies) {
        // All the given bills go into one save operation on fca_transtrategy, so they are
        // validated in the same run and reported together.
        return Scenarios.run("transtrategy.json", "{'run': {'operation': 'save', 'entity': 'fca_transtrategy', 'bills': [" + strategies + "]}}");
    }

    @Test
    void validStrategyIsStored() {
        // The zero upquotaamt of AMOUNTS is replaced by 5000.00 to give the quota way an amount.
        String out = save("{'number': 'TS-UP', 'istransup': true, 'upway': 'isupquota', 'transupint': '100', " + AMOUNTS.replace("'upquotaamt': 0.00", "'upquotaamt': 5000.00") + "}");
        assertTrue(out.contains("success=true"), out);
        // The count of 2 is the strategy already in the base store plus the one just saved.
        assertEquals(2, Store.rows("fca_transtrategy").size());
    }

    @Test
    void formRulesAreReportedTogether() {
        String out = save(String.join(",",
                "{'number': 'TS-FPM', 'istransup': false, 'istransdown': false, " + AMOUNTS + "}",
                "{'number': 'TS-UP', 'istransup': true, 'upway': 'isscale', 'transupint': '100', 'minupamt': 50.00, "
                        + AMOUNTS.replace("'minupamt': 0.00, ", "") + "}",
                "{'number': 'TS-DOWN', 'istransdown': true, 'downway': 'ispolish', 'transdownint': '200', 'mindownamt': 150.00, "
                        + AMOUNTS.replace("'mindownamt': 0.00, ", "") + "}",
                "{'number': 'TS-NOWAY', 'istransup': true, 'istransdown': true, " + AMOUNTS + "}"));
        // TS-FPM reuses the number of the stored strategy and also enables neither direction.
        assertTrue(out.contains("Error [TS-FPM] 编码已存在。\n上划和下拨至少选择一项。"), out);
        // The minimum 50.00 is below the rounding unit of 100, and the by-scale way has a
        // transupscale of 0.
        assertTrue(out.contains("Error [TS-UP] 最低上划金额不能小于上划取整单位。\n上划方式为按比例上划时，上划比例不能为零。"), out);
        // The minimum 150.00 is below the unit of 200, and the top-up way has a solidbal of 0.
        assertTrue(out.contains("Error [TS-DOWN] 最低下拨金额不能小于下拨取整单位。\n下拨方式为补足余额下拨时，固定余额必须大于零。"), out);
        // Both directions are enabled, but upway and downway are missing.
        assertTrue(out.contains("Error [TS-NOWAY] 请选择上划方式。\n请选择下拨方式。"), out);
    }

    @Test
    void planDrivenDownWayNeedsPlanFieldsAndLeafSubjectsOfAFlow() {
        String out = save("{'number': 'TS-P1', 'istransdown': true, 'downway': 'isfpm', " + AMOUNTS + "},"
                + "{'number': 'TS-P2', 'istransdown': true, 'downway': 'isfpm', 'modelid': 51, 'reporttypeid': 61, " + AMOUNTS
                + ", 'subject': [{'fbasedataid_id': 72}, {'fbasedataid_id': 73}]}");
        // TS-P1 lacks modelid, reporttypeid and subject, so it gets all three plan messages in
        // that order.
        assertTrue(out.contains("Error [TS-P1] 下拨方式为资金计划驱动下拨时，计划体系必录。\n请选择编报类型。\n下拨方式为资金计划驱动下拨时，计划科目必录。"), out);
        // TS-P2 has the plan fields, but its subjects 72 and 73 from the base scenario fail the
        // leaf check and the balance-flow check.
        assertTrue(out.contains("Error [TS-P2] 存在非叶子节点的计划科目，请修改。\n所选计划科目成员中包含“流向”为“余额”的记录，请重新选择。"), out);
    }

    @Test
    void planFieldsOfAStrategyWithLiveDownBillsInThePeriodAreLocked() {
        // Id 500 names a stored strategy, so this save edits it, and the modelid of 52 is refused
        // within the period shown.
        String out = save("{'id': 500, 'number': 'TS-FPM', 'istransdown': true, 'downway': 'isfpm', 'modelid': 52, 'reporttypeid': 61, "
                + AMOUNTS + ", 'subject': [{'fbasedataid_id': 71}]}");
        assertTrue(out.contains("Error [TS-FPM] 当前期间“2026-01-01~2099-12-31”，该划拨策略已存在由资金计划驱动自动下拨的单据，不允许修改“计划体系”。"), out);
    }

    @Test
    void aSecondPlanDrivenStrategyOfTheSamePlanAndCurrencyIsRefused() {
        // TS-TWIN repeats the plan, report type and currency of the stored TS-FPM, which the
        // message names.
        String out = save("{'number': 'TS-TWIN', 'istransdown': true, 'downway': 'isfpm', 'modelid': 51, 'reporttypeid': 61, "
                + AMOUNTS + ", 'subject': [{'fbasedataid_id': 71}]}");
        assertTrue(out.contains("Error [TS-TWIN] 已存在相同配置的划拨策略（编码：TS-FPM；计划体系：Plan system；编报类型：Monthly），请确认。"), out);
    }
}
