/*
 * Drives save and submit of transfer bills through Scenarios.run on transbill.json, then reads the
 * stored rows from Store to check what the pipeline filled in. HEAD gives company 10 and mother
 * account 100. entry builds a counter-channel line, and run wraps bills and optional variables
 * into one run spec. stored then finds a saved bill by its bill number. Each test first asserts
 * success in the output text and passes that text as the message, so a failed validation shows up
 * in the report.
 */
package kd.tmc.fca.business.opservice.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/**
 * Save and submit of transfer bills through the host pipeline (validator, service, write-back to
 * the workbench after commit), on the store of scenarios/transbill.json: sub-account 202 of use org
 * 11 has inner account 401 (CNY) whose bank account is 250.
 */
class TransBillSaveServiceTest {

    /**
     * Currency is left out so that each bill can choose currency 1 or currency 2 itself.
     */
    private static final String HEAD = "'company': {'$ref': 'bos_org', 'id': 10}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}";

    /**
     * The amount is spliced in unquoted, so it arrives as a number: entry(202, 11, "50.25") gives
     * transamt 50.25.
     */
    private static String entry(long subAcct, long useOrg, String amount) {
        return "{'subacct': {'$ref': 'bd_accountbanks', 'id': " + subAcct + "}, 'e_useorg': {'$ref': 'bos_org', 'id': " + useOrg
                + "}, 'transamt': " + amount + ", 'paychanel': 'counter', 'paystatus': 'A', 'state': 'A'}";
    }

    /**
     * The lookup goes by billno because the pipeline assigns the ids of new bills; orElseThrow
     * fails the test when nothing was stored.
     */
    private static DynamicObject stored(String entity, String billNo) {
        return Store.rows(entity).stream().filter(b -> billNo.equals(b.getString("billno"))).findFirst().orElseThrow();
    }

    /**
     * An empty variables string drops the 'variables' key entirely, so callers pass "" when the
     * operation needs none.
     */
    private static String run(String entity, String key, String bills, String variables) {
        return Scenarios.run("transbill.json", "{'run': {'operation': '" + key + "', 'entity': '" + entity + "', 'bills': [" + bills + "]"
                + (variables.isEmpty() ? "" : ", 'variables': {" + variables + "}") + "}}");
    }

    @Test
    void manualSaveSumsTheAmountFillsBookDatesMatchFieldsAndInnerAccountBank() {
        // M-CNY uses sub-account 202 of use org 11 twice in currency 1. M-USD mixes currency 2
        // with a 201/10 entry and sets matchflag '1' explicitly.
        String out = run("fca_transdownbill", "save", String.join(",",
                "{'billno': 'M-CNY', 'billstatus': 'A', 'sourcetype': 'manual', 'transbilldate': '2026-12-10', " + HEAD
                        + ", 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(202, 11, "100.00") + "," + entry(202, 11, "50.25") + "]}",
                "{'billno': 'M-USD', 'billstatus': 'A', 'sourcetype': 'manual', 'transbilldate': '2026-12-10', 'matchflag': '1', " + HEAD
                        + ", 'currency': {'$ref': 'bd_currency', 'id': 2}, 'entrys': [" + entry(202, 11, "10.00") + "," + entry(201, 10, "5.00") + "]}"), "");
        assertTrue(out.contains("success=true"), out);
        DynamicObject cny = stored("fca_transdownbill", "M-CNY");
        // The entry amounts are summed, 100.00 + 50.25 = 150.25, and with no matchflag given the
        // whole sum stays unmatched.
        assertEquals(new BigDecimal("150.25"), cny.getBigDecimal("amount"));
        assertEquals("0", cny.getString("matchflag"));
        assertEquals(new BigDecimal("150.25"), cny.getBigDecimal("unmatchamount"));
        // The header and each entry take the bill date as their book date.
        assertEquals(cny.getDate("transbilldate"), cny.getDate("transbillbookdate"));
        for (DynamicObject e : cny.getDynamicObjectCollection("entrys")) {
            assertEquals(250L, e.getDynamicObject("inneracctbank").getPkValue());
            assertEquals(cny.getDate("transbilldate"), e.getDate("bookdate"));
            assertEquals("0", e.getString("entrymatchflag"));
        }
        DynamicObject usd = stored("fca_transdownbill", "M-USD");
        // A matchflag of '1' given on a manual bill is kept, and matchamount stays null.
        assertEquals("1", usd.getString("matchflag"));
        assertNull(usd.get("matchamount"));
        usd.getDynamicObjectCollection("entrys").forEach(e -> assertNull(e.get("inneracctbank")));
    }

    @Test
    void pushedBillByHandTakesTheChosenAccountGroupAndWritesBackToTheWorkbench() {
        // returnDataByOpHand carries the choice made by hand (sub-account 201, group 700, remark),
        // and it replaces the 202/11 values sent in the entry.
        String out = run("fca_transdownbill", "save",
                "{'billno': 'PUSH-HAND', 'billstatus': 'A', 'sourcetype': 'paypassive', 'sourcebillid': 480, 'payflag': {'type': '1'}, " + HEAD
                        + ", 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(202, 11, "120.00") + "]}",
                "'returnDataByOpHand': {'e_remark': 'by hand', 'sonacct': 201, 'group': 700}");
        assertTrue(out.contains("success=true"), out);
        DynamicObject bill = stored("fca_transdownbill", "PUSH-HAND");
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").get(0);
        assertEquals(201L, entry.getDynamicObject("subacct").getPkValue());
        // Use org 10 is expected even though the entry was sent with use org 11.
        assertEquals(10L, entry.getDynamicObject("e_useorg").getPkValue());
        assertEquals("by hand", entry.getString("remark"));
        assertEquals(700L, bill.getDynamicObject("acctgrpid").getPkValue());
        assertEquals("1", bill.getString("matchflag"));
        assertEquals(new BigDecimal("120.00"), bill.getBigDecimal("matchamount"));
        // Detail 480, named by sourcebillid, gets the new bill number, bill id and entry id
        // written back. A down bill by hand records way 'pay' and ruleWay 'hand'.
        DynamicObject detail = Store.find("bei_transdetail", 480L);
        assertEquals("PUSH-HAND", detail.getString("recedbillnumber"));
        assertEquals(bill.getPkValue(), detail.get("recedbillid"));
        assertEquals(entry.getPkValue(), detail.get("recedbillentryid"));
        assertEquals("hand", detail.getString("ruleWay"));
        assertEquals("pay", detail.getString("way"));
    }

    @Test
    void pushedBillByRuleFindsTheGroupOfTheSubAccountAndCurrency() {
        // No hand data is passed and the entry has no use org, only a rule name, so the group and
        // use org must be found from sub-account 201 and currency 1.
        String out = run("fca_transupbill", "save",
                "{'billno': 'PUSH-RULE', 'billstatus': 'A', 'sourcetype': 'recinitiative', 'sourcebillid': 480, 'payflag': {'type': '1'}, " + HEAD
                        + ", 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [{'subacct': {'$ref': 'bd_accountbanks', 'id': 201},"
                        + " 'transamt': 120.00, 'e_rule_name': 'Rule one'}]}", "");
        assertTrue(out.contains("success=true"), out);
        DynamicObject bill = stored("fca_transupbill", "PUSH-RULE");
        assertEquals(700L, bill.getDynamicObject("acctgrpid").getPkValue());
        assertEquals(10L, bill.getDynamicObjectCollection("entrys").get(0).getDynamicObject("e_useorg").getPkValue());
        assertEquals("1", bill.getDynamicObjectCollection("entrys").get(0).getString("entrymatchflag"));
        DynamicObject detail = Store.find("bei_transdetail", 480L);
        // The rule path records ruleWay 'rule', copies e_rule_name into ruleName and marks an up
        // bill with way 'rec'.
        assertEquals("rule", detail.getString("ruleWay"));
        assertEquals("Rule one", detail.getString("ruleName"));
        assertEquals("rec", detail.getString("way"));
    }

    @Test
    void saveByAutomaticTransferTakesTheModifyTimeAsCreateTime() {
        // byAutoTrans is passed as the string 'true'; with it the stored createtime must equal the
        // given modifytime.
        run("fca_transupbill", "save", "{'billno': 'AUTO', 'billstatus': 'A', 'sourcetype': 'autotran', 'modifytime': '2026-12-01 09:30:00', " + HEAD
                + ", 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(201, 10, "10.00") + "]}", "'byAutoTrans': 'true'");
        DynamicObject bill = stored("fca_transupbill", "AUTO");
        assertEquals(bill.getDate("modifytime"), bill.getDate("createtime"));
    }

    @Test
    void submitMatchAmountsFollowTheNewEntryTotal() {
        // A header amount of 0.00 is sent so that submit has to recompute it from the entries:
        // 100.00 + 50.00 = 150.00.
        String out = run("fca_transdownbill", "submit", "{'billno': 'SUB-1', 'billstatus': 'A', 'sourcetype': 'manual', 'amount': 0.00, "
                + "'transbilldate': '2026-12-10', " + HEAD + ", 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': ["
                + entry(202, 11, "100.00") + "," + entry(202, 11, "50.00") + "]}", "");
        assertTrue(out.contains("success=true"), out);
        DynamicObject bill = stored("fca_transdownbill", "SUB-1");
        assertEquals(new BigDecimal("150.00"), bill.getBigDecimal("amount"));
        assertEquals(new BigDecimal("150.00"), bill.getBigDecimal("unmatchamount"));
        assertEquals(bill.getDate("transbilldate"), bill.getDate("transbillbookdate"));
        // The second entry is checked to show that the inner account bank is filled on each entry,
        // not only the first.
        assertEquals(250L, bill.getDynamicObjectCollection("entrys").get(1).getDynamicObject("inneracctbank").getPkValue());
    }
}
