/*
 * Runs operations on fca_transdownbill, fca_transupbill and fca_transchgbill against
 * transbill.json, then checks which bills pass and the error line each failing bill gets. entry
 * builds one line, newBill a new manual bill in status 'A', and storedBill a bill with a given id
 * in status 'C' with group 700 and one counter entry. run sends either new 'bills' or stored 'ids'
 * and can put store rows in front. Several cases reshape a built bill with String.replace, so the
 * exact text these helpers produce matters.
 */
package kd.tmc.fca.business.validate.transbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/**
 * The validators of transfer bills and their change-pay records through the host pipeline, on the
 * store of scenarios/transbill.json: audited bill 900, saved bill 901, bill 902 with a paid and a
 * failed bank-channel entry and a live bank bill.
 */
class TransBillValidatorTest {

    private static final String HEAD = "'company': {'$ref': 'bos_org', 'id': 10}, 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100},"
            + " 'currency': {'$ref': 'bd_currency', 'id': 1}";

    /**
     * A subAcct of 0 leaves the subacct key out, which the NEW-NOSUB case uses. The use org is
     * fixed at 10, so other orgs are brought in by replacing "'id': 10}".
     */
    private static String entry(long subAcct, String amount, String chanel, String extra) {
        return "{" + (subAcct == 0 ? "" : "'subacct': {'$ref': 'bd_accountbanks', 'id': " + subAcct + "}, ")
                + "'e_useorg': {'$ref': 'bos_org', 'id': 10}, 'transamt': " + amount + ", 'paychanel': '" + chanel
                + "', 'paystatus': 'A', 'state': 'A'" + extra + "}";
    }

    /**
     * header follows HEAD and must begin with a comma; the generate and push cases replace the
     * word 'manual' in sourcetype.
     */
    private static String newBill(String billNo, String header, String entries) {
        return "{'billno': '" + billNo + "', 'billstatus': 'A', 'sourcetype': 'manual', " + HEAD + header + ", 'entrys': [" + entries + "]}";
    }

    /**
     * header comes after the fixed accountbank and acctgrpid keys, so a header with one of these
     * keys sends it twice. The 903 and 904 cases expect the later value to take effect.
     */
    private static String storedBill(long id, String header) {
        return "{'id': " + id + ", 'billno': 'DOWN-" + id + "', 'billstatus': 'C', 'sourcetype': 'manual', 'matchflag': '0', " + HEAD
                + ", 'acctgrpid': {'$ref': 'fca_acctgroup', 'id': 700}" + header + ", 'entrys': [" + entry(201, "100.00", "counter", "") + "]}";
    }

    /**
     * extra goes in front of 'run' and ends with a comma when it adds a 'store' section; bills is
     * the raw 'bills' or 'ids' fragment.
     */
    private static String run(String entity, String key, String bills, String extra) {
        return Scenarios.run("transbill.json", "{" + extra + "'run': {'operation': '" + key + "', 'entity': '" + entity + "', " + bills + "}}");
    }

    @Test
    void manualBillIsSaved() {
        String out = run("fca_transdownbill", "save", "'bills': [" + newBill("NEW-OK", "", entry(201, "100.00", "bei", "")) + "]", "");
        assertTrue(out.contains("success=true"), out);
        assertTrue(Store.rows("fca_transdownbill").stream().anyMatch(b -> "NEW-OK".equals(b.getString("billno"))));
    }

    @Test
    void saveRefusesBrokenEntryRules() {
        // Each bill breaks one entry rule, and row numbers in the messages start at 1. In
        // NEW-INNER the replace moves only the second entry, on sub-account 202, to use org 11,
        // which mixes inner and non-inner accounts in one bill.
        String out = run("fca_transdownbill", "save", "'bills': [" + String.join(",",
                newBill("NEW-ZERO", "", entry(201, "0.00", "bei", "")),
                newBill("NEW-NOSUB", "", entry(0, "10.00", "bei", "")),
                newBill("NEW-NOCHAN", "", entry(201, "10.00", "", "")),
                newBill("NEW-MIXED", "", entry(201, "10.00", "bei", "") + "," + entry(201, "20.00", "counter", "")),
                newBill("NEW-INNER", "", entry(201, "10.00", "counter", "") + ","
                        + entry(202, "20.00", "counter", "").replace("'id': 10}", "'id': 11}"))) + "]", "");
        assertTrue(out.contains("Error [NEW-ZERO] 第1行划拨金额不允许为零，请输入。"), out);
        assertTrue(out.contains("Error [NEW-NOSUB] 第1行子账户银行账户不允许为空，请选择。"), out);
        assertTrue(out.contains("Error [NEW-NOCHAN] 第1行支付渠道不允许为空，请选择。"), out);
        assertTrue(out.contains("Error [NEW-MIXED] 第2行的支付渠道与第一行不一致，请修改。"), out);
        assertTrue(out.contains("Error [NEW-INNER] 划拨单内银行账户必须全部与内部账户有关或者全部无关。"), out);
        assertTrue(out.contains("success ids: []"), out);
    }

    @Test
    void saveRefusesAChannelTheAccountHasNotOpened() {
        // Sub-account 202 has opened neither the bank-enterprise link nor online banking, so both
        // channels are refused.
        String out = run("fca_transupbill", "save", "'bills': [" + newBill("UP-NOBEI", "", entry(202, "10.00", "bei", "")) + ","
                + newBill("UP-NOONLINE", "", entry(202, "10.00", "online", "")) + "]", "");
        assertTrue(out.contains("Error [UP-NOBEI] 支付渠道为[银企互联]，但是子账户银行账号未开通银企，不允许操作。"), out);
        assertTrue(out.contains("Error [UP-NOONLINE] 子账户银行账号（6222-SUB-2）未开通网上银行，“支付渠道”不能选择“网上银行”，请修改。"), out);
    }

    @Test
    void generatedBillIsComparedWithItsApplyBill() {
        // GEN-OK and GEN-BAD both point at apply entry 8011, and the error names 300.00 as the
        // limit that 500.00 exceeds. GEN-BAD also switches to currency 2. Store row 802 in status
        // 'A' gives GEN-UNAUDITED a source bill that is not audited.
        String out = run("fca_transdownbill", "save", "'bills': ["
                + newBill("GEN-OK", ", 'sourcebillid': 801", entry(201, "300.00", "bei", ", 'e_sourcebillentryid': 8011")).replace("manual", "generate") + ","
                + newBill("GEN-BAD", ", 'sourcebillid': 801", entry(201, "500.00", "bei", ", 'e_sourcebillentryid': 8011"))
                        .replace("manual", "generate").replace("'bd_currency', 'id': 1", "'bd_currency', 'id': 2") + ","
                + newBill("GEN-UNAUDITED", ", 'sourcebillid': 802", entry(201, "10.00", "bei", ", 'e_sourcebillentryid': 8021")).replace("manual", "generate")
                + "]", "'store': {'fca_applytransdownbill': [{'id': 802, 'billstatus': 'A', 'currency': {'$ref': 'bd_currency', 'id': 1},"
                + " 'entrys': [{'id': 8021, 'transamt': 10.00}]}]},");
        assertFalse(out.contains("[GEN-OK]"), out);
        assertTrue(out.contains("Error [GEN-BAD] “currency”应“等于”“人民币”。"), out);
        assertTrue(out.contains("Error [GEN-BAD] 明细第“1”条“transamt”应“小于等于”“300.00”。"), out);
        assertTrue(out.contains("Error [GEN-UNAUDITED] 源单“billstatus”应“等于”“已审核”。"), out);
    }

    @Test
    void pushedBillNeedsTheSubAccountInAnEnabledGroupOfTheMotherAccount() {
        // A pushed bill must carry payflag type '1', which PUSH-ACTIVE breaks with '2'.
        // PUSH-NOGROUP fails because sub-account 202 is not accepted in a group of mother account
        // 100, while 201 is.
        String out = run("fca_transdownbill", "save", "'bills': ["
                + newBill("PUSH-NOGROUP", ", 'payflag': {'type': '1'}", entry(202, "10.00", "bei", "")).replace("manual", "paypassive") + ","
                + newBill("PUSH-OK", ", 'payflag': {'type': '1'}", entry(201, "10.00", "bei", "")).replace("manual", "paypassive") + ","
                + newBill("PUSH-ACTIVE", ", 'payflag': {'type': '2'}", entry(201, "10.00", "bei", "")).replace("manual", "paypassive") + "]", "");
        assertTrue(out.contains("Error [PUSH-NOGROUP] 入账失败，入账账号不是母账户"), out);
        assertFalse(out.contains("[PUSH-OK]"), out);
        assertTrue(out.contains("Error [PUSH-ACTIVE] 被动付款入账下推生成的下拨单，属已发生的下拨业务，付款标识类别必须置为被动"), out);
    }

    @Test
    void saveOfABillWithALiveBankBillIsRefused() {
        // Stored bill 902 is saved by id alone, so the only failing check is its live bank bill.
        String out = run("fca_transdownbill", "save", "'ids': [902]", "");
        assertTrue(out.contains("Error [DOWN-PAID] 存在非“已打回/已失败重付”状态的关联银行划拨单记录，请确认。"), out);
    }

    @Test
    void payConfirmPassesOnAnAuditedBillAndRefusesEachBrokenRule() {
        // Bill 903 points at group 701, 904 at mother account 203 and 905 has a channel change in
        // progress; 900 is the only bill expected to pass.
        String out = run("fca_transdownbill", "barpayconfirm", "'ids': [900, 901, 902, 903, 904, 905]", "'store': {'fca_transdownbill': ["
                + storedBill(903, ", 'acctgrpid': {'$ref': 'fca_acctgroup', 'id': 701}") + ","
                + storedBill(904, ", 'accountbank': {'$ref': 'bd_accountbanks', 'id': 203}") + ","
                + storedBill(905, ", 'ischangepaych': true") + "]},");
        assertFalse(out.contains("[DOWN-AUDITED]"), out);
        assertTrue(out.contains("success ids: [900]"), out);
        assertTrue(out.contains("Error [DOWN-SAVED] 单据状态不是已审核，无法付款。"), out);
        // Bill 902 has no online or counter entry still needing pay, so pay confirmation finds
        // nothing to confirm.
        assertTrue(out.contains("Error [DOWN-PAID] 不存在支付渠道为[网上银行]或[柜台]并且需要付款的明细。"), out);
        assertTrue(out.contains("Error [DOWN-903] 母子组已经禁用。"), out);
        assertTrue(out.contains("Error [DOWN-904] 母账户（6222-SUB-3）账户状态为已销户，无法操作。"), out);
        assertTrue(out.contains("Error [DOWN-905] 单据正在变更支付渠道，无法付款。"), out);
    }

    @Test
    void needMatchParameterStopsPayConfirmOfAnUnmatchedBill() {
        // With isdownneedmatch set for org 10, the same bill 900 that passes above is refused
        // because it has not been matched.
        String out = run("fca_transdownbill", "barpayconfirm", "'ids': [900]",
                "'store': {'bos_appparam': [{'app': 'fca', 'org': 10, 'isdownneedmatch': true}]},");
        assertTrue(out.contains("Error [DOWN-AUDITED] 需匹配交易明细才允许确认付款。"), out);
    }

    @Test
    void commitToBankChecksTheBankDataAndTheLiveBankBill() {
        // Replacing the quoted 'counter' moves 906 to the bank channel; the bank of its
        // sub-account lacks country data.
        String out = run("fca_transdownbill", "commitbei", "'ids': [902, 906]", "'store': {'fca_transdownbill': ["
                + storedBill(906, "").replace("'counter'", "'bei'") + "]},");
        assertTrue(out.contains("Error [DOWN-PAID] 存在非“已打回/已失败重付”状态的关联银行划拨单记录，请确认。"), out);
        assertTrue(out.contains("Error [DOWN-906] 银行账户【S-201】的开户行缺少【国家地区信息】，请先完善“合作金融机构”基础资料。"), out);
    }

    @Test
    void cancellationDeleteDiscardUnauditAndChangePayEachKeepTheirRule() {
        String out = run("fca_transdownbill", "cancellation", "'ids': [901, 900]", "");
        assertTrue(out.contains("success ids: [901]") && out.contains("Error [DOWN-AUDITED] 暂存的单据才能作废。"), out);

        // 907 is turned to status 'A' and its entry marked iscashbill. Replacing "'C'" hits only
        // billstatus, the one place that value occurs in the stored bill text.
        out = run("fca_transdownbill", "delete", "'ids': [901, 900, 907]", "'store': {'fca_transdownbill': ["
                + storedBill(907, "").replace("'C'", "'A'").replace("'state': 'A'", "'state': 'A', 'iscashbill': true") + "]},");
        assertTrue(out.contains("Error [DOWN-AUDITED] 只有暂存状态单据才能删除。"), out);
        assertTrue(out.contains("Error [DOWN-907] 已生成子账户回单，不能删除。"), out);
        // Only the saved 901 is deleted; 900 and 907 remain stored.
        assertNull(Store.find("fca_transdownbill", 901L));
        assertNotNull(Store.find("fca_transdownbill", 900L));
        assertNotNull(Store.find("fca_transdownbill", 907L));

        // discardIndex '0' selects an entry to discard; 902 is refused because of that entry's pay
        // status.
        out = run("fca_transdownbill", "discarddetail", "'ids': [900, 902], 'variables': {'discardIndex': '0'}", "");
        assertTrue(out.contains("success ids: [900]"), out);
        assertTrue(out.contains("Error [DOWN-PAID] 操作失败，只有付款状态为交易失败或空才能作废明细。"), out);

        out = run("fca_transdownbill", "unaudit", "'ids': [900, 902]", "");
        assertTrue(out.contains("success ids: [900]"), out);
        assertTrue(out.contains("Error [DOWN-PAID] 单据号DOWN-PAID的单据中存在付款成功的明细，无法反审核。"), out);

        out = run("fca_transdownbill", "changepaych", "'ids': [900, 901]", "");
        assertTrue(out.contains("success ids: [900]"), out);
        assertTrue(out.contains("Error [DOWN-SAVED] 只有已审核的单据才能变更支付渠道。"), out);
    }

    @Test
    void changePayRecordIsCheckedOnSaveSubmitAndAudit() {
        // The same three records go through save, submit and audit. key is put in front of the
        // output in each message so a failure shows which operation it came from.
        for (String key : new String[]{"save", "submit", "audit"}) {
            String out = run("fca_transchgbill", key, "'bills': ["
                    + "{'billno': 'CHG-OK', 'sourcebilltype': 'fca_transdownbill', 'sourcebillid': 900, 'paychan': 'counter', 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}},"
                    + "{'billno': 'CHG-SAVED', 'sourcebilltype': 'fca_transdownbill', 'sourcebillid': 901, 'paychan': 'counter', 'accountbank': {'$ref': 'bd_accountbanks', 'id': 100}},"
                    + "{'billno': 'CHG-NOBEI', 'sourcebilltype': 'fca_transdownbill', 'sourcebillid': 900, 'paychan': 'bei', 'accountbank': {'$ref': 'bd_accountbanks', 'id': 202}}]",
                    "'store': {'fca_transchgbill': [{'id': 990, 'billstatus': 'A', 'sourcebillid': 902}]},");
            assertFalse(out.contains("[CHG-OK]"), key + out);
            assertTrue(out.contains("Error [CHG-SAVED] 单据状态不是已审核，无法变更支付渠道。"), key + out);
            assertTrue(out.contains("Error [CHG-NOBEI] 母账户银行账号未开通银企。"), key + out);
        }
    }
}
