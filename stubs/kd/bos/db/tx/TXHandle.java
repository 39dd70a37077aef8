/* Stand-in for the host platform's transaction handle: a savepoint of the host database, rolled back when marked. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.host.HostDatabase;

/**
 * Nests each handle, requiresNew too, as a savepoint committed only when the outermost closes,
 * whereas a real new transaction commits independently.
 */
public class TXHandle implements AutoCloseable {
    private static int depth;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            Connection c = HostDatabase.connection();
            if (depth++ == 0) {
                c.setAutoCommit(false);
            }
            savepoint = c.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            Connection c = HostDatabase.connection();
            if (rollback) {
                c.rollback(savepoint);
            }
            if (--depth == 0) {
                c.commit();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
