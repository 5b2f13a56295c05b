/*
 * Schema migration from version 8 to 9 that adds a non-null run_in_foreground integer column,
 * default 0, to workspec.
 */
package unnamed;

public final class Migration8To9 extends SchemaMigration {
    public static final Migration8To9 INSTANCE= new Migration8To9();

    public Migration8To9() {
        super(8, 9);
    }

    @Override
    public void migrate(SqlDatabase db) {
        db.execSQL("ALTER TABLE workspec ADD COLUMN `run_in_foreground` INTEGER NOT NULL DEFAULT 0");
    }
}
