/*
 * Runs the pullbill operation, which collects audited pay bills into apply bills, and checks the
 * result messages and the rows left in Store. The first call goes through Scenarios.run with the
 * service class and its target as arguments. Later calls go straight through Operations.execute
 * and reuse what the earlier run left in Store. That is how the repeat pull and the size limit are
 * tested.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.tmc.fca.testkit.Scenarios;

/**
 * The pull of pay bills into apply bills, as the operation service built with its target, on
 * scenarios/apply.json: pay bills 61 (one entry on a grouped sub-account, one not), 62 (no grouped
 * sub-account), 63 (not audited), 64 (pulled before).
 */
class PullPayBillServiceTest {

    /**
     * extra is spliced in before the run key, so it must be empty or end with a comma, as the lock
     * entry does.
     */
    private static String pull(String target, String extra) {
        return Scenarios.run("apply.json", "{" + extra + "'run': {'service': 'kd.tmc.fca.business.opservice.applytransbill.PullPayBillService',"
                + " 'args': ['" + target + "'], 'operation': 'pullbill', 'entity': '" + target + "'}}");
    }

    private static OperationResult pullAgain(String target) {
        // Passes no bills; the service and the target entity alone drive the pull.
        return Operations.execute("pullbill", target, new DynamicObject[0], OperateOption.create(), new PullPayBillService(target));
    }

    @Test
    void auditedPayBillsOnGroupedSubAccountsArePulledOnce() {
        String out = pull("fca_applytransdownbill", "");
        // Of pay bills 61 to 64 only 61 qualifies, and only its grouped entry comes across, giving
        // one bill with one entry on sub-account 201 in group 700.
        assertTrue(out.contains("message: 数据采集已完成（编码：PR-DOWN；来源单据：付款单）。（本次成功采集数：1；保存失败数：0）"), out);
        assertTrue(out.contains("今日累计采集数量：1。"), out);
        assertEquals(1, Store.rows("fca_applytransdownbill").size());
        DynamicObject bill = Store.rows("fca_applytransdownbill").iterator().next();
        assertEquals(1, bill.getDynamicObjectCollection("entrys").size());
        assertEquals(201L, bill.getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct").getPkValue());
        assertEquals(700L, bill.getDynamicObjectCollection("entrys").get(0).getDynamicObject("acctgrp").getPkValue());

        // A second pull finds 61 already pulled, collects 0, and the daily count stays at 1.
        OperationResult again = pullAgain("fca_applytransdownbill");
        assertTrue(again.getMessage().contains("（本次成功采集数：0；保存失败数：0）"), again.getMessage());
        assertTrue(again.getMessage().contains("今日累计采集数量：1。"), again.getMessage());
        assertEquals(1, Store.rows("fca_applytransdownbill").size());
    }

    @Test
    void pullIntoUpBillsGivesUpBills() {
        pull("fca_applytransupbill", "");
        assertFalse(Store.rows("fca_applytransupbill").isEmpty());
        assertTrue(Store.rows("fca_applytransdownbill").isEmpty());
    }

    @Test
    void missingTargetMissingRuleHeldLockAndTooManyBillsEndInTheirError() {
        // An empty target and a target with no collection scheme each end in their own error
        // message.
        assertTrue(pull("", "").contains("Error [-] 目标单据类型不能为空。"));
        assertTrue(pull("fca_transdownbill", "").contains("Error [-] 数据采集发生异常：单据没有配置数据采集方案。。"));
        // 100000 extra audited pay bills plus the qualifying ones in apply.json give 100003
        // candidates, 3 over the limit of 100000.
        for (int i = 0; i < 100000; i++) {
            DynamicObject pay = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_paybill"));
            pay.set("billstatus", "C");
            Store.save(pay);
        }
        OperationResult tooMany = pullAgain("fca_applytransdownbill");
        assertFalse(tooMany.isSuccess());
        assertTrue(tooMany.getMessage().contains("采集失败，本次待采集数量超出最大限制（待采集数：100003；最大支持数：100000）"), tooMany.getMessage());

        // A held lock on pullbill for the target entity makes the pull refuse with an in-progress
        // message.
        assertTrue(pull("fca_applytransdownbill", "'locks': [{'entity': 'fca_applytransdownbill', 'id': 'pullbill', 'group': 'pullbill'}],")
                .contains("Error [-] 数据正在采集中。"));
    }
}
