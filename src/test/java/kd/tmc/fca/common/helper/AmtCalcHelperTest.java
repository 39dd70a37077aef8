package kd.tmc.fca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fca.testkit.Scenarios;

/** The reference amounts of AmtCalcHelper on the balances and plans of scenarios/autotrans.json (sub-account 201: 10000, 202: 5000). */
class AmtCalcHelperTest {

    @BeforeEach
    void fillStore() {
        Scenarios.run("autotrans.json", "{}");
    }

    private static DynamicObject strategy(String fields) {
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("fca_transtrategy");
        for (String field : fields.split(",")) {
            String[] kv = field.split("=");
            strategy.set(kv[0].trim(), kv[1].trim().matches("-?[0-9.]+") && kv[1].contains(".") ? new BigDecimal(kv[1].trim()) : kv[1].trim());
        }
        return strategy;
    }

    private static BigDecimal up(long acct, String fields) {
        return AmtCalcHelper.getBillTransUpRefTransAmt(Store.find("bd_accountbanks", acct), 1L, strategy(fields), 10L);
    }

    private static BigDecimal down(long acct, String fields) {
        return AmtCalcHelper.getBillTransDownRefTransAmt(Store.find("bd_accountbanks", acct), 10L, 1L, 0L, new Date(), strategy(fields));
    }

    private static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "got " + actual);
    }

    @Test
    void upWaysTakeTheQuotaUpToTheBalanceAShareOrAllAboveTheSafetyBalance() {
        same("10000", up(201, "upway=isupquota, upquotaamt=20000.00"));
        same("300", up(201, "upway=isupquota, upquotaamt=300.00"));
        same("3000", up(201, "upway=isscale, transupscale=33.00, transupint=1000, minupamt=0.00"));
        same("0", up(201, "upway=isscale, transupscale=33.00, transupint=1000, minupamt=3500.00"));
        same("8000", up(201, "upway=issafety, safetyamt=2000.00, minupamt=0.00"));
        same("0", up(202, "upway=issafety, safetyamt=6000.00, minupamt=0.00"));
        same("0", up(204, "upway=isupquota, upquotaamt=300.00"));
    }

    @Test
    void downWaysSendTheQuotaTopUpToTheSolidBalanceOrThePlanAmount() {
        same("3000", down(202, "downway=isdownquota, downquotaamt=3000.00"));
        same("3000", down(202, "downway=ispolish, solidbal=8050.00, transdownint=100, mindownamt=0.00"));
        same("0", down(202, "downway=ispolish, solidbal=8050.00, transdownint=100, mindownamt=3100.00"));
        same("0", down(202, "downway=ispolish, solidbal=4000.00, mindownamt=0.00"));
        DynamicObject plan = strategy("downway=isfpm, modelid=51, reporttypeid=61, transdownint=1000, mindownamt=0.00");
        plan.getDynamicObjectCollection("subject").addNew().set("fbasedataid_id", 71L);
        same("4000", AmtCalcHelper.getBillTransDownRefTransAmt(Store.find("bd_accountbanks", 100L), 10L, 1L, 0L, new Date(), plan));
    }
}
