package kd.tmc.fca.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 功能描述：单据转换帮助类
 */
public class FcaBotpHelper {

    /**
     * 按指定分录下推，返回未保存的目标单据
     * @param bills 源单
     * @param entryKey 源单分录标识
     * @param entryIds 下推的分录id
     * @param targetEntityName 目标单据
     */
    public static DynamicObject[] pushBySpecifiedEntry(DynamicObject[] bills, String entryKey, Set<Object> entryIds,
                                                       String targetEntityName) {
        if (bills.length == 0) {
            return new DynamicObject[0];
        }
        String sourceEntityName = bills[0].getDataEntityType().getName();
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        ConvertOperationResult result = ConvertServiceHelper.push(null, sourceEntityName, targetEntityName, ids, entryIds);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(targetEntityName));
        return targets.toArray(new DynamicObject[0]);
    }
}
