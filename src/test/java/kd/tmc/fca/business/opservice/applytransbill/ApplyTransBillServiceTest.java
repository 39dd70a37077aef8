/*
 * Saves and submits apply transfer bills written as JSON text through Scenarios.run. Each test
 * then reads the stored rows back from Store to check the totals and each entry's matched group,
 * parent bank account and inner account, plus the parent org. Tests that leave out downrules.json
 * run with no rules loaded.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/**
 * Save and submit of apply bills, with the down-rule match, through the host pipeline, on
 * scenarios/apply.json (groups 700-703) and the rules of scenarios/downrules.json: the org rule of
 * org 11 sends sub-account 202 to group 701, the common rule sends CNY bills to group 701.
 */
class ApplyTransBillServiceTest {

    /**
     * Entry template: %d is the sub-account id, and the two %s are the apply amount and the
     * transfer amount as decimal text.
     */
    private static final String ENTRY = "{'subacct': {'$ref': 'bd_accountbanks', 'id': %d}, 'applyamt': %s, 'transamt': %s}";

    /**
     * Builds one bill's JSON with a fixed sourcebillid of 5000; the submit test swaps that pair
     * for a parentorg reference.
     */
    private static String bill(String billNo, long company, long currency, String entries) {
        return "{'billno': '" + billNo + "', 'sourcebillid': 5000, 'company': {'$ref': 'bos_org', 'id': " + company + "},"
                + " 'currency': {'$ref': 'bd_currency', 'id': " + currency + "}, 'entrys': [" + entries + "]}";
    }

    private static DynamicObject stored(String entity, String billNo) {
        // Throws when no stored bill has the number, so a missing save fails the test here rather
        // than with a null later.
        return Store.rows(entity).stream().filter(b -> billNo.equals(b.getString("billno"))).findFirst().orElseThrow();
    }

    /**
     * Pk of the entry's matched account group, or null when none was set.
     */
    private static Object group(DynamicObject bill, int entry) {
        DynamicObject group = bill.getDynamicObjectCollection("entrys").get(entry).getDynamicObject("acctgrp");
        return group == null ? null : group.getPkValue();
    }

    @Test
    void downBillSaveTotalsAndMatchesByTheOrgRuleElseTheCommonRuleElseTheGroup() {
        String out = Scenarios.run("apply.json", "downrules.json", "{'run': {'operation': 'save', 'entity': 'fca_applytransdownbill', 'bills': ["
                + bill("AP-ORG", 11, 1, String.format(ENTRY, 202, "100.00", "100.00") + "," + String.format(ENTRY, 201, "50.00", "40.00")) + ","
                + bill("AP-COMMON", 12, 1, String.format(ENTRY, 203, "30.00", "30.00")) + "]}}");
        assertTrue(out.contains("success=true"), out);
        DynamicObject org = stored("fca_applytransdownbill", "AP-ORG");
        // transamount sums the transfer amounts, 100 + 40 = 140, while amount sums the apply
        // amounts, 100 + 50 = 150.
        assertEquals(0, new BigDecimal("140").compareTo(org.getBigDecimal("transamount")));
        assertEquals(0, new BigDecimal("150").compareTo(org.getBigDecimal("amount")));
        // Entry 0, org 11 with sub-account 202, hits the org rule and gets group 701. Entry 1,
        // sub-account 201, matches no rule and falls back to its group 700.
        assertEquals(701L, group(org, 0));
        assertEquals(101L, org.getDynamicObjectCollection("entrys").get(0).getDynamicObject("pbankacct").getPkValue());
        assertEquals(700L, group(org, 1));
        assertEquals(10L, org.getDynamicObject("parentorg").getPkValue());
        // Only entry 1 gets inner account 401; entry 0 is left without one.
        assertEquals(401L, org.getDynamicObjectCollection("entrys").get(1).getDynamicObject("inneracct").getPkValue());
        assertNull(org.getDynamicObjectCollection("entrys").get(0).get("inneracct"));
        // Company 12 has no org rule, so the bill in currency 1 goes through the common rule for
        // CNY and also gets group 701.
        assertEquals(701L, group(stored("fca_applytransdownbill", "AP-COMMON"), 0));
    }

    @Test
    void withoutRulesTheOneGroupOrTheDefaultGroupOfTheSubAccountIsTaken() {
        Scenarios.run("apply.json", "{'run': {'operation': 'save', 'entity': 'fca_applytransdownbill', 'bills': ["
                + bill("AP-NORULE", 11, 1, String.format(ENTRY, 201, "50.00", "50.00")) + ","
                + bill("AP-DEFAULT", 11, 2, String.format(ENTRY, 202, "20.00", "20.00")) + "]}}");
        // With no rules, sub-account 201 takes its one group, 700.
        assertEquals(700L, group(stored("fca_applytransdownbill", "AP-NORULE"), 0));
        // Sub-account 202 in currency 2 takes its default group, 702.
        assertEquals(702L, group(stored("fca_applytransdownbill", "AP-DEFAULT"), 0));
    }

    @Test
    void upBillSaveSkipsTheMatch() {
        Scenarios.run("apply.json", "downrules.json", "{'run': {'operation': 'save', 'entity': 'fca_applytransupbill', 'bills': ["
                + bill("AP-UP", 11, 1, String.format(ENTRY, 202, "100.00", "100.00")) + "]}}");
        // Up apply bills skip the match, so the group stays null even with the rules loaded.
        assertNull(group(stored("fca_applytransupbill", "AP-UP"), 0));
    }

    @Test
    void submitDropsEntriesWithoutApplyAmountAndTakesTheApplyAmount() {
        Scenarios.run("apply.json", "{'run': {'operation': 'submit', 'entity': 'fca_applytransdownbill', 'bills': ["
                + bill("AP-SUB", 11, 1, String.format(ENTRY, 201, "60.00", "10.00") + "," + String.format(ENTRY, 202, "0.00", "5.00"))
                        .replace("'sourcebillid': 5000", "'parentorg': {'$ref': 'bos_org', 'id': 10}") + "]}}");
        DynamicObject bill = stored("fca_applytransdownbill", "AP-SUB");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        // The entry with apply amount 0.00 is dropped. The remaining entry's transfer amount 10 is
        // replaced by its apply amount 60, and both totals become 60.
        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("60").compareTo(entries.get(0).getBigDecimal("transamt")));
        assertEquals(0, new BigDecimal("60").compareTo(bill.getBigDecimal("transamount")));
        assertEquals(0, new BigDecimal("60").compareTo(bill.getBigDecimal("amount")));
        assertEquals(401L, entries.get(0).getDynamicObject("inneracct").getPkValue());
    }
}
