/* Stand-in for the host platform's upgrade service: called after the upgrade's SQL has run. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
