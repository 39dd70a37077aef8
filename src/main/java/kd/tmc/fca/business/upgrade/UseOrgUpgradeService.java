/*
 * Fills in the use organisation on four fund-allocation entry tables wherever it is still 0,
 * taking it from the company that owns each entry's bank account. The upgrade callback collects
 * the distinct account ids from each table on the TMC route and merges them into one set. It looks
 * up their owning companies on the BASE route in batches of 50, then runs one batched update per
 * table from the resulting map. Per-table id sets are kept apart so each table is updated only for
 * its own accounts, and all work shares one new transaction.
 */
package kd.tmc.fca.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 为使用组织为空的分录按银行账户所属公司补充使用组织。
 */
public class UseOrgUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(UseOrgUpgradeService.class);

    /**
     * Runs after the upgrade SQL; none of the four parameters are read. The result starts as
     * success and is switched to false only by the catch block.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        LOGGER.info("UseOrgUpgradeService begin");
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // Every query and update runs in this new transaction, so marking it for rollback in the
        // catch also undoes batches already executed for earlier tables.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //1.查询账户组分录表
                String queryAccountGroupSql = "SELECT fentrybankacctid FROM t_fca_acctgroup_entrys WHERE fuseorgid = 0 and fentrybankacctid <> 0  GROUP BY fentrybankacctid";
                // GROUP BY yields each account id once, and rows with account id 0 are excluded
                // because they have no account to resolve.
                DataSet accountGroupData = DB.queryDataSet("accountGroupDataQuery", DBRouteConst.TMC, queryAccountGroupSql);
                Set<Long> accountGroupIds = new HashSet<>(100);
                // Union of the ids from all four tables, so an account that appears in several
                // tables is looked up only once.
                Set<Long> accountIdSet = new HashSet<>(100);
                for (Row row : accountGroupData) {
                    accountGroupIds.add(row.getLong("fentrybankacctid"));
                }
                accountGroupData.close();
                LOGGER.info("accountGroupIds size :{}",accountGroupIds.size());
                accountIdSet.addAll(accountGroupIds);

                //2.查询上划分录表
                String queryUpBillSql = "SELECT fsubacctid FROM t_fca_transupbill_entry WHERE fuseorgid = 0 and fsubacctid <> 0 GROUP BY fsubacctid";
                DataSet upBillData = DB.queryDataSet("queryUpBillSql", DBRouteConst.TMC, queryUpBillSql);
                Set<Long> upBillIds = new HashSet<>(100);
                for (Row row : upBillData) {
                    upBillIds.add(row.getLong("fsubacctid"));
                }
                upBillData.close();
                LOGGER.info("upBillIds size :{}",upBillIds.size());
                accountIdSet.addAll(upBillIds);

                //3.查询下拨分录表
                String queryDownBillSql = "SELECT fsubacctid FROM t_fca_transdownbill_entry WHERE fuseorgid = 0 and fsubacctid <> 0 GROUP BY fsubacctid";
                DataSet downBillData = DB.queryDataSet("queryDownBillSql", DBRouteConst.TMC, queryDownBillSql);
                Set<Long> downBillIds = new HashSet<>(100);
                for (Row row : downBillData) {
                    downBillIds.add(row.getLong("fsubacctid"));
                }
                downBillData.close();
                LOGGER.info("downBillIds size :{}",downBillIds.size());
                accountIdSet.addAll(downBillIds);

                //4.查询调拨日志分录表
                String queryLogBillSql = "SELECT fsbankacctid FROM t_fca_autotranslog_entry WHERE fuseorgid = 0 and fsbankacctid <> 0 GROUP BY fsbankacctid";
                DataSet logBillData = DB.queryDataSet("queryDownBillSql", DBRouteConst.TMC, queryLogBillSql);
                Set<Long> logBillIds = new HashSet<>(100);
                for (Row row : logBillData) {
                    logBillIds.add(row.getLong("fsbankacctid"));
                }
                logBillData.close();
                LOGGER.info("logBillIds size :{}",logBillIds.size());
                accountIdSet.addAll(logBillIds);


                //5.分批查询银行账户所属公司
                Map<Long, Long> accountCompanyMap = new HashMap<>(accountIdSet.size());
                if (!accountIdSet.isEmpty()) {
                    List<Long> accountIdList = new ArrayList<>(accountIdSet);
                    // Example: 120 ids give ceil(120/50) = 3 chunks of 50, 50 and 20, so each IN
                    // list holds at most 50 ids.
                    List<List<Long>> splitAccountIdList = splitListByStream(accountIdList, 50);
                    for (List<Long> ids : splitAccountIdList) {
                        // The chunk is rendered as a parenthesised, comma-joined list of numeric
                        // ids and appended directly after "in".
                        String queryAccountCompanySql = "SELECT fid, fcompanyid FROM t_bd_accountbanks where fid in"+collectionToString(ids);
                        DataSet accountCompanyData = DB.queryDataSet("queryDownBillSql", DBRouteConst.BASE, queryAccountCompanySql);
                        for (Row row : accountCompanyData) {
                            // Accounts with no row in t_bd_accountbanks get no entry here, which
                            // the updates below must handle.
                            accountCompanyMap.put(row.getLong("fid"), row.getLong("fcompanyid"));
                        }
                        accountCompanyData.close();
                    }
                }
                LOGGER.info("accountCompanyMap size :{}",accountCompanyMap.size());

                //6.更新
                if(!accountCompanyMap.isEmpty()){
                    //更新账户组分录
                    if(!accountGroupIds.isEmpty()){
                        // The "fuseorgid = 0" guard leaves rows that already have a use
                        // organisation untouched, so running the upgrade again changes only
                        // entries still pending.
                        String updateSql = "update t_fca_acctgroup_entrys set fuseorgid = ? where fentrybankacctid = ? AND fuseorgid = 0";
                        List<Object[]> paramsList = new ArrayList<>(accountGroupIds.size());
                        for (Long id : accountGroupIds) {
                            // A missing map entry yields 0, so those rows are written back with 0
                            // and remain pending. Example: with map {5→900}, id 5 gives params
                            // (900, 5) and id 7 gives (0, 7).
                            long useOrgId = (accountCompanyMap.get(id) != null) ? accountCompanyMap.get(id) : 0;
                            Object[] params = new Object[]{
                                    useOrgId,
                                    id
                            };
                            paramsList.add(params);
                        }
                        // One batch per table, where each parameter pair updates every pending
                        // entry that references that account.
                        DB.executeBatch(DBRouteConst.TMC, updateSql, paramsList);
                    }
                    //更新上划分录
                    if(!upBillIds.isEmpty()){
                        String updateSql = "update t_fca_transupbill_entry set fuseorgid = ? where fsubacctid = ? AND fuseorgid = 0";
                        List<Object[]> paramsList = new ArrayList<>(upBillIds.size());
                        for (Long id : upBillIds) {
                            long useOrgId = (accountCompanyMap.get(id) != null) ? accountCompanyMap.get(id) : 0;
                            Object[] params = new Object[]{
                                    useOrgId,
                                    id
                            };
                            paramsList.add(params);
                        }
                        DB.executeBatch(DBRouteConst.TMC, updateSql, paramsList);
                    }
                    //更新下拨分录
                    if(!downBillIds.isEmpty()){
                        String updateSql = "update t_fca_transdownbill_entry set fuseorgid = ? where fsubacctid = ? AND fuseorgid = 0";
                        List<Object[]> paramsList = new ArrayList<>(downBillIds.size());
                        for (Long id : downBillIds) {
                            long useOrgId = (accountCompanyMap.get(id) != null) ? accountCompanyMap.get(id) : 0;
                            Object[] params = new Object[]{
                                    useOrgId,
                                    id
                            };
                            paramsList.add(params);
                        }
                        DB.executeBatch(DBRouteConst.TMC, updateSql, paramsList);
                    }
                    //更新调拨记录
                    if(!logBillIds.isEmpty()){
                        String updateSql = "update t_fca_autotranslog_entry set fuseorgid = ? where fsbankacctid = ? AND fuseorgid = 0";
                        List<Object[]> paramsList = new ArrayList<>(logBillIds.size());
                        for (Long id : logBillIds) {
                            long useOrgId = (accountCompanyMap.get(id) != null) ? accountCompanyMap.get(id) : 0;
                            Object[] params = new Object[]{
                                    useOrgId,
                                    id
                            };
                            paramsList.add(params);
                        }
                        DB.executeBatch(DBRouteConst.TMC, updateSql, paramsList);
                    }
                }
            } catch (Exception ex) {
                // Any failure in a query or update reports the whole upgrade as failed and rolls
                // back all four tables together, so none is left half-updated.
                result.setSuccess(false);
                tx.markRollback();
                LOGGER.error("UseOrgUpgradeService error：", ex);
            }
        }

        LOGGER.info("UseOrgUpgradeService end");

        return result;
    }

    // 按指定大小分批
    private static List<List<Long>> splitListByStream(List<Long> list, int chunkSize) {
        // Returns subList views over the input using ceiling division for the chunk count.
        // Example: 101 ids with size 50 give index ranges [0,50), [50,100) and [100,101). An empty
        // list gives no chunks.
        return IntStream.range(0, (int) Math.ceil((double) list.size() / chunkSize))
                .mapToObj(i -> list.subList(i * chunkSize, Math.min((i + 1) * chunkSize, list.size())))
                .collect(Collectors.toList());
    }

    private static String collectionToString(List<Long> val) {
        // Empty input yields "(null)", but the only caller passes non-empty chunks. Otherwise the
        // values kept by the filter are joined with commas inside parentheses.
        if (EmptyUtil.isEmpty(val)) return "(null)";
        return "(" + val.stream().filter((v) -> !EmptyUtil.isEmpty(v)).map(String::valueOf).collect(Collectors.joining(",")) + ")";
    }
}
