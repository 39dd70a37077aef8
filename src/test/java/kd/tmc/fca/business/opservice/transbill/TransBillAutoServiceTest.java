/*
 * Runs the doautotrans operation for one auto-transfer plan at a time through Scenarios.run,
 * optionally with extra store rows. Each test then inspects the up or down transfer bills produced
 * and the fca_autotranslog log written. Log lines are read as a map from sub-account id to status
 * and detail, so each assertion can check why a sub-account did or did not get a bill.
 */
package kd.tmc.fca.business.opservice.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/**
 * Automatic transfer by plan through the host pipeline, on scenarios/autotrans.json: plans 900 (up),
 * 901 (down by quota and top-up), 902 (down by fund plan), 903 (up and commit to the bank), 904
 * (up, skipping non-working days).
 */
class TransBillAutoServiceTest {

    /**
     * extra is inserted before the run key, so it must be empty or end with a comma.
     */
    private static String run(long plan, String extra) {
        return Scenarios.run("autotrans.json", "{" + extra + "'run': {'operation': 'doautotrans', 'entity': 'fca_autotrans', 'ids': [" + plan + "]}}");
    }

    /** The log's lines: sub-account id → status and detail. */
    private static Map<Long, String> logLines() {
        // Use only while Store holds a single log; the assertion fails otherwise.
        List<DynamicObject> logs = (List<DynamicObject>) Store.rows("fca_autotranslog");
        assertEquals(1, logs.size());
        // Lines for the same sub-account are joined with " | ", so two failures for 206 become one
        // string.
        return logs.get(0).getDynamicObjectCollection("entry").stream().collect(Collectors.toMap(
                e -> e.getLong("sbankacct"), e -> e.getString("status") + " " + e.getString("detail"), (a, b) -> a + " | " + b));
    }

    private static DynamicObject billOf(String entity, long subAcct) {
        // Returns the first stored bill with an entry on the given sub-account and throws when
        // there is none.
        return Store.rows(entity).stream().filter(b -> b.getDynamicObjectCollection("entrys").stream()
                .anyMatch(e -> e.getDynamicObject("subacct").getLong("id") == subAcct)).findFirst().orElseThrow();
    }

    @Test
    void upPlanBuildsABillPerGroupAndInnerAccountAndLogsEachEntry() {
        // sub-account 201's inner account holds no CNY, the group's currency: it stays off the bill
        run(900, "'store': {'ifm_inneracct': [{'id': 402, 'finorg': {'$ref': 'bos_org', 'id': 10}, 'org': {'$ref': 'bos_org', 'id': 10},"
                + " 'bankacct': {'$ref': 'bd_accountbanks', 'id': 201}, 'currency': [{'fbasedataid_id': 2}]}],"
                + " 'bd_accountbanks': [{'id': 251, 'number': 'IN-251', 'inneracct': {'$ref': 'ifm_inneracct', 'id': 402}}]},");
        DynamicObject scale = billOf("fca_transupbill", 201);
        assertNull(scale.getDynamicObjectCollection("entrys").get(0).get("inneracct"));
        // Plan 900 leaves the bill at status A, whereas plan 903 below audits it to C.
        assertEquals("A", scale.getString("billstatus"));
        assertEquals(0, new BigDecimal("5000").compareTo(scale.getBigDecimal("amount")));
        assertEquals(1, scale.getInt("transcount"));
        assertEquals("bei", scale.getDynamicObjectCollection("entrys").get(0).getString("paychanel"));
        assertEquals("Shenzhen", scale.getString("city"));
        // Sub-account 202 goes on a bill of its own with inner account bank 250, which makes two
        // up bills in all.
        DynamicObject inner = billOf("fca_transupbill", 202);
        assertEquals(0, new BigDecimal("3000").compareTo(inner.getBigDecimal("amount")));
        assertEquals("online", inner.getDynamicObjectCollection("entrys").get(0).getString("paychanel"));
        assertEquals(250L, inner.getDynamicObjectCollection("entrys").get(0).getDynamicObject("inneracctbank").getPkValue());
        assertEquals(2, Store.rows("fca_transupbill").size());

        Map<Long, String> log = logLines();
        assertEquals("success 生成上划单成功。", log.get(201L));
        DynamicObject line = Store.rows("fca_autotranslog").iterator().next().getDynamicObjectCollection("entry").stream()
                .filter(e -> e.getLong("sbankacct") == 201L).findFirst().orElseThrow();
        // The log line links back to the generated bill by both id and number.
        assertEquals(scale.getPkValue(), line.get("billid"));
        assertEquals(scale.getString("billno"), line.getString("billno"));
        assertEquals("fail 子账户状态不是正常，不能上划。", log.get(203L));
        assertEquals("fail 参考划拨金额为0，不生成划拨单。", log.get(204L));
        assertEquals("fail 子账户未设置划拨策略。", log.get(207L));
        assertEquals("fail 划拨策略已禁用。", log.get(208L));
        // Sub-account 206 sits in several groups with no single default, so it fails on two lines
        // and they join with " | ".
        assertEquals("fail 子账户关联多个母子组且非唯一默认。 | fail 子账户关联多个母子组且非唯一默认。", log.get(206L));
    }

    @Test
    void downPlanSendsTheQuotaAndTopsUpToTheSolidBalance() {
        run(901, "");
        // Sub-account 204 gets the 3000 quota, and 202 is topped up to its solid balance, here
        // also 3000.
        assertEquals(0, new BigDecimal("3000").compareTo(billOf("fca_transdownbill", 204).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("3000").compareTo(billOf("fca_transdownbill", 202).getBigDecimal("amount")));
        assertEquals("success 生成下拨单成功。", logLines().get(202L));
    }

    @Test
    void fundPlanDownSendsThePlanAmountOncePerPeriodAndRefusesBadSubjects() {
        run(902, "");
        // The plan amount 4560 for sub-account 201 becomes the bill amount.
        assertEquals(0, new BigDecimal("4560").compareTo(billOf("fca_transdownbill", 201).getBigDecimal("amount")));
        Map<Long, String> log = logLines();
        // Strategies whose plan subjects include a non-leaf node or a balance flow are refused
        // with their own messages.
        assertEquals("fail 划拨策略“Non-leaf”存在非叶子节点的计划科目，请修改。", log.get(204L));
        assertEquals("fail 划拨策略（编码：TS-BALANCE）中存在流向为“余额”的“计划科目”，请修改。", log.get(206L));

        // The second run seeds an earlier successful fund-plan log line pointing at bill 960,
        // which has an active entry, so 201's current period counts as already done.
        run(902, "'store': {'fca_transdownbill': [{'id': 960, 'billno': 'DONE', 'billstatus': 'A', 'entrys': [{'id': 9601, 'state': 'A', 'e_useorg': 10}]}],"
                + " 'fca_autotranslog': [{'id': 950, 'type': 'transdown', 'excetime': '2026-02-01 08:00:00', 'entry': [{'transway': 'isfpm', 'e_useorg': 10,"
                + " 'transtrategy': 521, 'currency': 1, 'billid': 960, 'status': 'success'}]}]},");
        // The new log is the one other than the seeded 950; logLines cannot be used here, since
        // Store now holds two logs.
        DynamicObject second = Store.rows("fca_autotranslog").stream().filter(l -> !Long.valueOf(950L).equals(l.getPkValue())).findFirst().orElseThrow();
        assertTrue(second.getDynamicObjectCollection("entry").stream().anyMatch(e -> e.getLong("sbankacct") == 201L
                && "当前期间（2026-01-01~2099-12-31）已成功执行资金计划驱动下拨。".equals(e.getString("detail"))));
    }

    @Test
    void payPlanAuditsAndCommitsTheBillToTheBank() {
        run(903, "");
        DynamicObject bill = billOf("fca_transupbill", 201);
        // Plan 903 audits the bill to C with auditor 7 and leaves one voucher whitelist row.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(7L, bill.getDynamicObject("auditor").getPkValue());
        assertEquals(1, Store.rows("ai_voucherwhitelist").size());
        // Sub-account 202 has no bank-enterprise link, so it cannot be committed to the bank.
        assertEquals("fail 子账户未开通银企互联，不能提交银企上划。", logLines().get(202L));
    }

    @Test
    void planSkippingNonWorkingDaysSkipsEveryEntryOnAHoliday() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Seeds a calendar row for today with datetype 3; the run then refuses sub-account 207 as
        // a holiday or rest day and makes no up bill.
        run(904, "'store': {'bd_workcalendar': [{'id': 1300, 'createorg': 1, 'isindividuation': false, 'dateentry': [{'workdate': '" + today + "', 'datetype': '3'}]}]},");
        assertEquals("fail 执行日期为节假日或休息日。", logLines().get(207L));
        assertEquals(0, Store.rows("fca_transupbill").size());

        // With no calendar rows at all, the run fails for another reason: the parent account's
        // fund org has no work calendar.
        run(904, "");
        assertEquals("fail 母账户资金组织工作日历不存在，请检查工作日历设置。", logLines().get(207L));
    }
}
