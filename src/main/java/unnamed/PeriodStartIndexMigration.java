/*
 * Database migration constructed for versions 7 and 8 that adds an index on the period_start_time
 * column of the workspec table.
 */
package unnamed;

public final class PeriodStartIndexMigration extends Migration {
    public static final PeriodStartIndexMigration INSTANCE = new PeriodStartIndexMigration();

    public PeriodStartIndexMigration() {
        super(7, 8);
    }

    @Override
    public void migrate(SupportSQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // IF NOT EXISTS makes rerunning this statement harmless when the index already exists.
        db.execSQL("\n    CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `workspec`(`period_start_time`)\n    ");
    }
}
