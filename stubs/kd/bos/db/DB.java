/* Stand-in for the host platform's database access: SQL on the in-memory H2 database, ids from one counter. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.HostDatabase;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The algoKey is not used here, and every row is read into memory before the statement
        // closes.
        try (PreparedStatement ps = HostDatabase.connection().prepareStatement(sql)) {
            bind(ps, params);
            return DataSet.of(ps.executeQuery());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = HostDatabase.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
