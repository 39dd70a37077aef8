package kd.tmc.fca.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 功能描述：数据库工具
 */
public class DbUtil {

    /**
     * 在单据表所在的库上批量执行 SQL；资金调度单据在 TMC 库
     * @param entityName 单据标识
     * @param sql 带参数的 SQL
     * @param paramsList 每行参数
     */
    public static void executeBatchSql(String entityName, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRouteConst.TMC, sql, paramsList);
    }
}
