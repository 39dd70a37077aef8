/*
 * Wraps the platform conversion service that pushes source bills into target bills, and looks up a
 * bill's relation table. One push path takes selected entries with no rule and returns loaded but
 * unsaved targets, throwing on failure. The other takes a named rule and hands back the raw result
 * for the caller to check.
 */
package kd.tmc.fca.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        // An empty array returns at once, before bills[0] is read for the source entity name.
        if (bills.length == 0) {
            return new DynamicObject[0];
        }
        // The source entity comes from the first bill only, so all bills passed in must be of one
        // entity.
        String sourceEntityName = bills[0].getDataEntityType().getName();
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        // No rule id is passed here, unlike pushPage; entryIds narrow the push to those source
        // entries.
        ConvertOperationResult result = ConvertServiceHelper.push(null, sourceEntityName, targetEntityName, ids, entryIds);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        // Targets are read through BusinessDataReader.loadRefence against the target entity's
        // metadata and are not saved.
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(targetEntityName));
        return targets.toArray(new DynamicObject[0]);
    }

    /**
     * 按转换规则下推源单，返回转换结果（目标单据未保存）
     * @param ruleId 转换规则
     * @param ids 源单id
     * @param sourceEntityName 源单
     * @param targetEntityName 目标单据
     */
    public static ConvertOperationResult pushPage(String ruleId, Object[] ids, String sourceEntityName, String targetEntityName) {
        return ConvertServiceHelper.push(ruleId, sourceEntityName, targetEntityName, ids, null);
    }

    /**
     * 单据对应的单据关联表id（botp_tabledefine），没有时为 0
     */
    public static Long getTableIdByEntityId(String entityId) {
        DynamicObject table = QueryServiceHelper.queryOne("botp_tabledefine", "tableid",
                new QFilter[]{new QFilter("entitynumber", "=", entityId)});
        // A missing row gives 0 rather than null.
        return table == null ? 0L : table.getLong("tableid");
    }
}
