package kd.tmc.fca.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能描述：资金调拨业务提示文本
 */
public class FcaBizResource {

    private static final String SYSTEM_TYPE = "tmc-fca-common";

    /**
     * 子账户与母账户银行类别不一致的确认提示：%1$s 子账户银行账号，%2$s 母账户银行类别
     */
    public String getTipSonacctComfirm() {
        return ResManager.loadKDString("子账户“%1$s”的银行类别与母账户的银行类别“%2$s”不一致，请确认。", "FcaBizResource_0", SYSTEM_TYPE, new Object[0]);
    }
}
