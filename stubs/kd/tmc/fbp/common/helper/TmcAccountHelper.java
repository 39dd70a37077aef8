/* Stand-in for the treasury base framework's account helper: hands on to the module's one inner-account lookup. */
package kd.tmc.fbp.common.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.common.helper.TransBillHelper;

public class TmcAccountHelper {
    public static DynamicObject getBankAcctByInnerAcct(DynamicObject innerAcct) {
        return TransBillHelper.getBankAcctByInnerAcct(Collections.singleton(innerAcct)).get(innerAcct.getPkValue());
    }
}
