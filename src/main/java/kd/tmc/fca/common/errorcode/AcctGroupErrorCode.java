/*
 * Builds account-group error codes. Each call returns a new ErrorCode whose code matches the
 * method name and whose message is loaded by key from the tmc-fca-common resources.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 功能描述：母子账户组错误码
 */
public class AcctGroupErrorCode {

    private static final String SYSTEM_TYPE = "tmc-fca-common";

    /**
     * 子账户分录为空
     */
    public ErrorCode SONENTEYS_ISNULL() {
        return new ErrorCode("SONENTEYS_ISNULL", ResManager.loadKDString("子账户分录不能为空。", "AcctGroupErrorCode_0", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 母账户所属公司与核算主体不一致
     */
    public ErrorCode COMPANY_ISDIFF() {
        return new ErrorCode("COMPANY_ISDIFF", ResManager.loadKDString("母账户的开户公司与核算主体不一致。", "AcctGroupErrorCode_1", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 子账户为空
     */
    public ErrorCode SONACCT_ISNULL() {
        return new ErrorCode("SONACCT_ISNULL", ResManager.loadKDString("子账户不能为空。", "AcctGroupErrorCode_2", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * 子账户+使用组织重复，%s 为子账户银行账号
     */
    public ErrorCode SONACCT_ISREPEAT() {
        // The message keeps a %s slot for the sub-account's bank number, which the code that
        // raises the error supplies as an argument, for example through FcaException.
        return new ErrorCode("SONACCT_ISREPEAT", ResManager.loadKDString("子账户“%s”与使用组织重复配置。", "AcctGroupErrorCode_4", SYSTEM_TYPE, new Object[0]));
    }
}
