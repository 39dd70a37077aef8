/*
 * Runs syncstate on down bills of sync.json with a detailMap keyed by entry id, then checks bill
 * status, dates, the target bills created and the cash-bill flags. sync builds the run spec and
 * always appends FLAGS, whose SQL prints one JSON row per entry so that the raw flag columns can
 * be matched. The extra argument is placed before 'run' and can add store rows. targetsOf gathers
 * the rows of an entity that point back at a source bill.
 */
package kd.tmc.fca.business.opservice.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.tmc.fca.testkit.Scenarios;

/**
 * Pay-state sync of transfer bills through the host pipeline, the observer's branches and the
 * eventual-consistency round trip (SyncTxService, CallBackService), on scenarios/sync.json: plain
 * bill 900 and inner-account bill 910 get paid, bill 920 (paid before, with its receipt bill and
 * journal) fails.
 */
class TransBillSyncStateServiceTest {

    /**
     * Rows are ordered by fentryid so the printed output has a fixed order; each row shows the
     * three flags as the strings '0' or '1'.
     */
    private static final String FLAGS = "'print': {'sql': ['SELECT fentryid, fiscashbill, fisinneracccashbill, fisifmbill FROM t_fca_transdownbill_entry ORDER BY fentryid']}";

    private static String sync(String ids, String detailMap, String extra) {
        return Scenarios.run("sync.json", "{" + extra + "'run': {'operation': 'syncstate', 'entity': 'fca_transdownbill', 'ids': [" + ids
                + "], 'variables': {'detailMap': {" + detailMap + "}}}, " + FLAGS + "}");
    }

    /**
     * The rows are returned as a list so that tests can assert either that none exist or an exact
     * count.
     */
    private static List<DynamicObject> targetsOf(String entity, long sourceBillId) {
        return Store.rows(entity).stream().filter(b -> Values.same(b.get("sourcebillid"), sourceBillId)).collect(Collectors.toList());
    }

    @Test
    void paidEntriesGetTheirBillsAndJournalAndAFailedPayRemovesThem() {
        // One call covers three cases. Entries 9001 and 9101 are paid ('D') with pay dates, and
        // 9201 fails ('C') with a message from the bank.
        String out = sync("900, 910, 920", "'9001': {'payStatus': 'D', 'payDate': '2026-12-12'}, '9101': {'payStatus': 'D', 'payDate': '2026-12-13'},"
                + " '9201': {'payStatus': 'C', 'payReturninfo': 'refused by the bank'}", "");
        assertTrue(out.contains("success=true"), out);
        DynamicObject plain = Store.find("fca_transdownbill", 900L);
        // The paid plain bill moves to status 'E' with one success counted. Its pay date,
        // 2026-12-12, is copied to paydate, the entry book date and the header book date.
        assertEquals("E", plain.getString("billstatus"));
        assertEquals(1, plain.getInt("transsuccount"));
        DynamicObject entry = plain.getDynamicObjectCollection("entrys").get(0);
        assertEquals(Values.toDate("2026-12-12"), entry.getDate("paydate"));
        assertEquals(Values.toDate("2026-12-12"), entry.getDate("bookdate"));
        assertEquals(Values.toDate("2026-12-12"), plain.getDate("transbillbookdate"));
        // The paid plain entry gets one receipt bill and one bank journal. Its iscashbill flag is
        // '1' both in the table row and on the entity.
        assertEquals(1, targetsOf("cas_recbill", 900).size());
        assertEquals(1, targetsOf("cas_bankjournal", 900).size());
        assertTrue(out.contains("{\"fentryid\":9001,\"fiscashbill\":\"1\",\"fisinneracccashbill\":\"0\",\"fisifmbill\":\"0\"}"), out);
        assertEquals("1", entry.getString("iscashbill"));

        // The inner-account bill gets a pay bill and an ifm handle bill instead, sets all three
        // flags to '1' and gets no bank journal.
        assertEquals(1, targetsOf("cas_paybill", 910).size());
        assertEquals(1, targetsOf("ifm_transhandlebill", 910).size());
        assertTrue(out.contains("{\"fentryid\":9101,\"fiscashbill\":\"1\",\"fisinneracccashbill\":\"1\",\"fisifmbill\":\"1\"}"), out);
        assertEquals(0, targetsOf("cas_bankjournal", 910).size());
        DynamicObject inner = Store.find("fca_transdownbill", 910L).getDynamicObjectCollection("entrys").get(0);
        assertEquals("111", inner.getString("iscashbill") + inner.getString("isinneracccashbill") + inner.getString("isifmbill"));

        DynamicObject failed = Store.find("fca_transdownbill", 920L);
        // The failed bill goes to 'C' with the bank's text. Receipt bill 930 and journal 940 from
        // its earlier pay are removed, and iscashbill drops back to '0'.
        assertEquals("C", failed.getString("billstatus"));
        assertEquals("refused by the bank", failed.getDynamicObjectCollection("entrys").get(0).getString("payreturninfo"));
        assertNull(Store.find("cas_recbill", 930L));
        assertNull(Store.find("cas_bankjournal", 940L));
        assertEquals("0", failed.getDynamicObjectCollection("entrys").get(0).getString("iscashbill"));
        assertTrue(out.contains("{\"fentryid\":9201,\"fiscashbill\":\"0\","), out);
    }

    @Test
    void innerBillPaidThenFailedLosesItsCashAndIfmBills() {
        // Two runs in one scenario, paid and then failed: the second run must undo everything the
        // first one created and clear all three flags.
        String out = Scenarios.run("sync.json", "{'run': ["
                + "{'operation': 'syncstate', 'entity': 'fca_transdownbill', 'ids': [910], 'variables': {'detailMap': {'9101': {'payStatus': 'D'}}}},"
                + "{'operation': 'syncstate', 'entity': 'fca_transdownbill', 'ids': [910], 'variables': {'detailMap': {'9101': {'payStatus': 'C'}}}}], " + FLAGS + "}");
        assertTrue(out.contains("{\"fentryid\":9101,\"fiscashbill\":\"0\",\"fisinneracccashbill\":\"0\",\"fisifmbill\":\"0\"}"), out);
        assertEquals(0, targetsOf("cas_paybill", 910).size());
        assertEquals(0, targetsOf("ifm_transhandlebill", 910).size());
    }

    @Test
    void bankChannelBillStaysPayingADiscardIsRecordedAndBookDateFollowsThePayDate() {
        // Bill 960 is supplied through 'store' with three bank-channel entries in status 'D', and
        // the isupdatebookdate parameter is turned on for org 10.
        String out = sync("960", "'9601': {'payStatus': 'D', 'payDate': '2026-12-14'}, '9602': {'payStatus': 'C'},"
                        + " '9603': {'isDiscard': true, 'discardReason': 'wrong account', 'discardUser': 1}",
                "'store': {'bos_appparam': [{'app': 'fca', 'org': 10, 'isupdatebookdate': true}], 'fca_transdownbill': ["
                        + "{'id': 960, 'billno': 'DOWN-BEI', 'billstatus': 'D', 'sourcetype': 'manual', 'company': {'$ref': 'bos_org', 'id': 10},"
                        + " 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}, 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': ["
                        + "{'id': 9601, 'subacct': {'$ref': 'bd_accountbanks', 'id': 201}, 'transamt': 10.00, 'paychanel': 'bei', 'paystatus': 'A', 'state': 'A', 'iscashbill': '0'},"
                        + "{'id': 9602, 'subacct': {'$ref': 'bd_accountbanks', 'id': 201}, 'transamt': 20.00, 'paychanel': 'bei', 'paystatus': 'A', 'state': 'A', 'iscashbill': '0'},"
                        + "{'id': 9603, 'subacct': {'$ref': 'bd_accountbanks', 'id': 201}, 'transamt': 30.00, 'paychanel': 'bei', 'paystatus': 'A', 'state': 'A', 'iscashbill': '0'}]}]},");
        assertTrue(out.contains("success=true"), out);
        DynamicObject bill = Store.find("fca_transdownbill", 960L);
        // Only 9601 succeeds, so the bill stays 'D' with one success and a success amount of
        // 10.00; compareTo is used so the scale does not matter.
        assertEquals("D", bill.getString("billstatus"));
        assertEquals(1, bill.getInt("transsuccount"));
        assertEquals(0, new java.math.BigDecimal("10.00").compareTo(bill.getBigDecimal("transsucamt")));
        assertEquals(Values.toDate("2026-12-14"), bill.getDynamicObjectCollection("entrys").get(0).getDate("bookdate"));
        // Entry 9603 carries a discard instead of a pay status; it ends in state 'C' with its
        // reason recorded.
        DynamicObject discarded = bill.getDynamicObjectCollection("entrys").get(2);
        assertEquals("C", discarded.getString("state"));
        assertEquals("wrong account", discarded.getString("discard_reason"));
    }
}
