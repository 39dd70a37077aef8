/*
 * Runs syncstate on sync.json with a pushcas lock already held on the bill, once for a down bill
 * and once for an up bill. It compares the output text, the stored rows and a printed SQL row. The
 * locked down bill fails with the lock message and leaves everything unchanged. The up bill goes
 * on despite its lock and creates its pay bill.
 */
package kd.tmc.fca.business.opservice.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.tmc.fca.testkit.Scenarios;

/**
 * A bill whose push lock is held elsewhere, on scenarios/sync.json. The lock service tries for
 * about a minute before it gives up, so each run here waits that long.
 */
class TransBillSyncLockTest {

    @Test
    void lockedDownBillStopsItsStepAndLockedUpBillDoesNot() {
        // The 'locks' entry holds the pushcas lock on bill 900 before the run begins.
        String down = Scenarios.run("sync.json", "{'locks': [{'entity': 'fca_transdownbill', 'id': '900', 'group': 'pushcas'}],"
                + " 'run': {'operation': 'syncstate', 'entity': 'fca_transdownbill', 'ids': [900], 'variables': {'detailMap': {'9001': {'payStatus': 'D'}}}}}");
        assertTrue(down.contains("success=false"), down);
        assertTrue(down.contains("并发冲突，“生成子账户收付款单”申请互斥锁失败，请稍后再试。"), down);
        // After the failure nothing points at 900: there is no receipt bill, the status stays 'C'
        // and the entry pay status stays 'A'.
        assertEquals(0, Store.rows("cas_recbill").stream().filter(b -> Values.same(b.get("sourcebillid"), 900)).count());
        assertEquals("C", Store.find("fca_transdownbill", 900L).getString("billstatus"));
        assertEquals("A", Store.find("fca_transdownbill", 900L).getDynamicObjectCollection("entrys").get(0).getString("paystatus"));

        String up = Scenarios.run("sync.json", "{'locks': [{'entity': 'fca_transupbill', 'id': '990', 'group': 'pushcas'}],"
                + " 'run': {'operation': 'syncstate', 'entity': 'fca_transupbill', 'ids': [990], 'variables': {'detailMap': {'9901': {'payStatus': 'D'}}}},"
                + " 'print': {'sql': ['SELECT fentryid, fiscashbill FROM t_fca_transupbill_entry']}}");
        assertTrue(up.contains("success=true"), up);
        assertEquals(1, Store.rows("cas_paybill").stream().filter(b -> Values.same(b.get("sourcebillid"), 990)).count());
        assertTrue(up.contains("{\"fentryid\":9901,\"fiscashbill\":\"1\"}"), up);
    }
}
