/*
 * Runs writes on the WorkProgress table: an insertion adapter for insert-or-replace, plus two
 * shared delete statements, one by work spec id and one for all rows. Each delete checks that it
 * is off the main thread, acquires its statement and executes it inside a transaction. In finally
 * it ends the transaction and releases the statement, so the statement is returned for reuse even
 * when execution throws.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class WorkProgressDao implements WorkProgressDaoContract {

    public final WorkDatabase database;
    public final InsertionAdapter insertAdapter;
    public final SharedSqlStatement deleteByIdStatement;
    public final SharedSqlStatement deleteAllStatement;

    public WorkProgressDao(WorkDatabase database) {
        this.database = database;

        insertAdapter = new InsertionAdapter(database) {

            @Override
            public String createQuery() {
                // Under SQLite's INSERT OR REPLACE, a row that hits a uniqueness conflict replaces
                // the existing row instead of failing.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(SqlStatement statement, Object value) {
                ChartDataUtils.checkNotNull(value);
                bindValues(statement, null);
            }

            public void bindValues(SqlStatement statement, WorkProgress value) {
                throw null;
            }
        };

        deleteByIdStatement = new SharedSqlStatement(database) {

            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };

        deleteAllStatement = new SharedSqlStatement(database) {

            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    /**
     * Returns the shared immutable empty list from Collections.
     */
    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public void deleteById(String workSpecId) {
        database.assertNotMainThread();
        SqlStatement statement = this.deleteByIdStatement.acquire();
        // A null id binds SQL NULL. Since "= NULL" is never true in SQL, no row is deleted.
        if (workSpecId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workSpecId);
        }

        database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            // Marked successful only after the delete runs. If execution throws, the transaction
            // is ended without that mark.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            this.deleteByIdStatement.release(statement);
        }

    }

    @Override
    public void deleteAll() {
        database.assertNotMainThread();
        SqlStatement statement = this.deleteAllStatement.acquire();

        database.beginTransaction();

        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            this.deleteAllStatement.release(statement);
        }

    }
}
