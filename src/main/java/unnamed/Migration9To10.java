/*
 * Schema migration from version 9 to 10. It creates the Preference table keyed by key with a
 * long_value if absent, then runs both shared-preferences migrations with the stored context, in
 * that order.
 */
package unnamed;

import android.content.Context;

public final class Migration9To10 extends SchemaMigration {
    public final Context context;

    public Migration9To10(Context context){
        super(9, 10);
        this.context= context;
    }

    @Override
    public void migrate(SqlDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
        SharedPrefsMigration.migrate(context, db);
        SharedPrefsIdMigration.migrate(context, db);
    }
}
