/*
 * Runs save and enable on fca_acctgroup against acctgroup.json and checks the Error or Warning
 * lines, keyed by group number, and the count of stored groups. The scenario store starts with one
 * group, so a count of 1 after a run means nothing from it was saved. op wraps bills into a run
 * spec, HEAD gives company 10, mother account 100 and currency 1, and entry builds a sub-account
 * line with its use org.
 */
package kd.tmc.fca.business.validate.acctgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/** Save and enable of account groups through the host pipeline, on the store of scenarios/acctgroup.json. */
class AcctGroupValidatorTest {

    /**
     * All three header fields that the rules check are present here; the failing cases write the
     * header out by hand to drop one of them.
     */
    private static final String HEAD = "'company': {'$ref': 'bos_org', 'id': 10}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100},"
            + " 'currency': {'$ref': 'bd_currency', 'id': 1}";

    private static String op(String key, String bills) {
        return Scenarios.run("acctgroup.json", "{'run': {'operation': '" + key + "', 'entity': 'fca_acctgroup', 'bills': [" + bills + "]}}");
    }

    /**
     * extra is appended raw and must begin with a comma, for example ", 'autotransup': {...}".
     */
    private static String entry(long acct, long org, String extra) {
        return "{'bankacct': {'$ref': 'bd_accountbanks', 'id': " + acct + "}, 'e_useorg': {'$ref': 'bos_org', 'id': " + org + "}" + extra + "}";
    }

    @Test
    void cleanGroupIsSavedAndStored() {
        String out = op("save", "{'number': 'AG-001', " + HEAD + ", 'entrys': [" + entry(201, 10, "") + "]}");
        assertTrue(out.contains("success=true"), out);
        // Two rows are expected: the group already in the scenario plus AG-001.
        assertEquals(2, Store.rows("fca_acctgroup").size());
    }

    @Test
    void saveRefusesEachBrokenRuleAndStoresNothing() {
        // Nine groups each break one rule. AG-EMPTY has no entries, and AG-COMPANY has company 11
        // against the mother account's company. AG-NOMOM and AG-NOCUR miss the mother account and
        // the currency. AG-NOACCT and AG-NOORG have an entry without an account or without a use
        // org. AG-TWICE repeats account and org, AG-STORED takes account 203 already in AG-OLD,
        // and AG-AUTOUP repeats one auto-upward setting.
        String out = op("save", String.join(",",
                "{'number': 'AG-EMPTY', " + HEAD + ", 'entrys': []}",
                "{'number': 'AG-COMPANY', 'company': {'$ref': 'bos_org', 'id': 11}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100},"
                        + " 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(201, 10, "") + "]}",
                "{'number': 'AG-NOMOM', 'company': {'$ref': 'bos_org', 'id': 10}, 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(201, 10, "") + "]}",
                "{'number': 'AG-NOCUR', 'company': {'$ref': 'bos_org', 'id': 10}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}, 'entrys': [" + entry(201, 10, "") + "]}",
                "{'number': 'AG-NOACCT', " + HEAD + ", 'entrys': [{'e_useorg': {'$ref': 'bos_org', 'id': 10}}]}",
                "{'number': 'AG-NOORG', " + HEAD + ", 'entrys': [{'bankacct': {'$ref': 'bd_accountbanks', 'id': 201}}]}",
                "{'number': 'AG-TWICE', " + HEAD + ", 'entrys': [" + entry(201, 10, "") + "," + entry(201, 10, "") + "]}",
                "{'number': 'AG-STORED', " + HEAD + ", 'entrys': [" + entry(203, 11, "") + "]}",
                "{'number': 'AG-AUTOUP', " + HEAD + ", 'entrys': [" + entry(201, 10, ", 'autotransup': {'$ref': 'fca_autotrans', 'id': 900}") + ","
                        + entry(201, 11, ", 'autotransup': {'$ref': 'fca_autotrans', 'id': 900}") + "]}"));
        assertTrue(out.contains("Error [AG-EMPTY] 子账户分录不能为空。"), out);
        assertTrue(out.contains("Error [AG-COMPANY] 母账户的开户公司与核算主体不一致。"), out);
        assertTrue(out.contains("Error [AG-NOMOM] 母账户和币种不能为空。"), out);
        assertTrue(out.contains("Error [AG-NOCUR] 母账户和币种不能为空。"), out);
        assertTrue(out.contains("Error [AG-NOACCT] 子账户不能为空。"), out);
        assertTrue(out.contains("Error [AG-NOORG] 子账户“6222-SUB-1”的“使用组织”不能为空。"), out);
        assertTrue(out.contains("Error [AG-TWICE] 子账户“6222-SUB-1”与使用组织重复配置。"), out);
        assertTrue(out.contains("Error [AG-STORED] 保存失败，子账户银行账号：6222-SUB-3 币种：人民币，已被指定为母子账户组Stored group（编号：AG-OLD）"), out);
        assertTrue(out.contains("Error [AG-AUTOUP] 子账户“6222-SUB-1”自动上划设置重复配置。"), out);
        // Every group fails, so the success list is empty and the store still holds only the
        // original group.
        assertTrue(out.contains("success ids: []"), out);
        assertEquals(1, Store.rows("fca_acctgroup").size());
    }

    @Test
    void groupsOfOneBatchClashWithEachOther() {
        // save gives new groups their ids first; enable takes them as given, both with an empty id
        String groups = "{'number': 'AG-X', 'name': 'X', " + HEAD + ", 'entrys': [" + entry(201, 10, "") + "]},"
                + "{'number': 'AG-Y', 'name': 'Y', " + HEAD + ", 'entrys': [" + entry(201, 10, "") + "]}";
        // Both operations must find that AG-X and AG-Y claim sub-account 201 in the same currency,
        // and each error must name the other group.
        for (String key : new String[]{"save", "enable"}) {
            String out = op(key, groups);
            assertTrue(out.contains("Error [AG-X] 保存失败，子账户银行账号：6222-SUB-1 币种：人民币，已被指定为母子账户组Y（编号：AG-Y）"), out);
            assertTrue(out.contains("Error [AG-Y] 保存失败，子账户银行账号：6222-SUB-1 币种：人民币，已被指定为母子账户组X（编号：AG-X）"), out);
        }
    }

    @Test
    void otherBankCategoryOnlyWarnsAndTheGroupIsSaved() {
        // Sub-account 202 has a different bank category from the mother account. This gives only a
        // Warning, so the group is still stored.
        String out = op("save", "{'number': 'AG-CATE', " + HEAD + ", 'entrys': [" + entry(202, 11, "") + "]}");
        assertTrue(out.contains("Warning [AG-CATE] 子账户“6222-SUB-2”的银行类别与母账户的银行类别“工商银行”不一致，请确认。"), out);
        assertEquals(2, Store.rows("fca_acctgroup").size());
    }

    @Test
    void enableChecksTheSameRulesAndStoresThePassedGroupEnabled() {
        // AG-EN1 is the group expected to pass. AG-EN2 both clashes on stored account 203 and
        // repeats an auto-downward setting on 202. AG-EN3 has no mother account and AG-EN4 has no
        // currency.
        String out = op("enable", "{'number': 'AG-EN1', " + HEAD + ", 'entrys': [" + entry(201, 10, "") + "]},"
                + "{'number': 'AG-EN2', " + HEAD + ", 'entrys': [" + entry(203, 11, "") + "," + entry(202, 11, ", 'autotransdown': {'$ref': 'fca_autotrans', 'id': 900}")
                + "," + entry(202, 10, ", 'autotransdown': {'$ref': 'fca_autotrans', 'id': 900}") + "]},"
                + "{'number': 'AG-EN3', 'company': {'$ref': 'bos_org', 'id': 10}, 'currency': {'$ref': 'bd_currency', 'id': 1}, 'entrys': [" + entry(201, 11, "") + "]},"
                + "{'number': 'AG-EN4', 'company': {'$ref': 'bos_org', 'id': 10}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}, 'entrys': [" + entry(201, 11, "") + "]}");
        assertFalse(out.contains("[AG-EN1]"), out);
        assertTrue(out.contains("Error [AG-EN2] 保存失败，子账户银行账号：6222-SUB-3"), out);
        assertTrue(out.contains("Error [AG-EN2] 子账户“6222-SUB-2”自动下拨设置重复配置。"), out);
        assertTrue(out.contains("Error [AG-EN3] 母账户和币种不能为空。"), out);
        assertTrue(out.contains("Error [AG-EN4] 母账户和币种不能为空。"), out);
        // The passing group is stored with enable set to '1'.
        assertEquals("1", Store.rows("fca_acctgroup").stream().filter(g -> "AG-EN1".equals(g.getString("number")))
                .findFirst().orElseThrow().getString("enable"));
    }
}
