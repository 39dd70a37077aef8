/*
 * Runs cancelpay in one batch on seven paid down bills of sync.json. Only 970 passes; each other
 * bill must fail with its own blocker: a bank channel, no unpaid entry to cancel, a closed mother
 * account, a receipt already vouchered, a statement already downloaded or a reconciled journal.
 */
package kd.tmc.fca.business.validate.transbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fca.testkit.Scenarios;

/** Cancel-pay validation through the host pipeline, on the paid bills 970-979 of scenarios/sync.json. */
class TransBillCancelPayValidatorTest {

    @Test
    void paidCounterEntryWithRemovableBillsPassesAndEachBlockerFails() {
        String out = Scenarios.run("sync.json", "{'run': {'operation': 'cancelpay', 'entity': 'fca_transdownbill', 'ids': [970, 972, 973, 974, 975, 977, 979]}}");
        assertTrue(out.contains("success ids: [970]"), out);
        assertTrue(out.contains("Error [CP-BEI] 支付渠道是银企互联，不允许进行取消付款操作。"), out);
        assertTrue(out.contains("Error [CP-UNPAID] 没有符合条件的取消付款明细。"), out);
        assertTrue(out.contains("Error [CP-CLOSED] 母账户状态是已销户状态不允许操作取消付款。"), out);
        assertTrue(out.contains("Error [CP-VOUCHER] 子账户银行账号收款回单“REC-976”已生成凭证，暂不允许进行取消付款操作。"), out);
        assertTrue(out.contains("Error [CP-SENT] 付款交易明细已下载对账单，不允许进行取消付款操作。"), out);
        // This message wraps the error from the journal deletion check.
        assertTrue(out.contains("Error [CP-CHECKED] “删除银行日记账”，校验异常：journal of entry 9791 is reconciled"), out);
    }
}
