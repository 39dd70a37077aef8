/*
 * Runs UseOrgUpgradeService through the host on use-org.json and prints fuseorgid from four entry
 * tables. The expected rows show that pending entries take the company of their account, while
 * entries that already had a use org, such as entry 2 with 99, keep it.
 */
package kd.tmc.fca.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fca.testkit.Scenarios;

/** The use-org upgrade as the host runs it after an upgrade, on the SQL rows of scenarios/use-org.json. */
class UseOrgUpgradeServiceTest {

    @Test
    void pendingRowsTakeTheCompanyOfTheirAccountAndSetRowsStay() {
        String out = Scenarios.run("use-org.json", "{'run': {'upgrade': 'kd.tmc.fca.business.upgrade.UseOrgUpgradeService'},"
                + "'print': {'sql': ['SELECT fentryid, fuseorgid FROM t_fca_acctgroup_entrys ORDER BY fentryid',"
                + " 'SELECT fentryid, fuseorgid FROM t_fca_transupbill_entry', 'SELECT fentryid, fuseorgid FROM t_fca_transdownbill_entry',"
                + " 'SELECT fentryid, fuseorgid FROM t_fca_autotranslog_entry ORDER BY fentryid']}}");
        assertTrue(out.contains("success=true"), out);
        // The newline joins the rows of entries 1 and 2, so this check relies on the ORDER BY
        // fentryid in the first query.
        assertTrue(out.contains("{\"fentryid\":1,\"fuseorgid\":10}\n{\"fentryid\":2,\"fuseorgid\":99}"), out);
        assertTrue(out.contains("{\"fentryid\":3,\"fuseorgid\":11}"), out);
        assertTrue(out.contains("{\"fentryid\":4,\"fuseorgid\":10}"), out);
        assertTrue(out.contains("{\"fentryid\":5,\"fuseorgid\":11}\n{\"fentryid\":6,\"fuseorgid\":0}"), out);
    }
}
