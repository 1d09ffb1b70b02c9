/*
 * Stand-in for the LitePal ORM (org.litepal), which the build takes from no registry: a small working
 * replacement over Android's SQLite. This class keeps the app's Context and opens the database
 * file (litepal.db in the app's databases dir); see crud.DataSupport for the tables.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LitePal {

    private static Context context;
    private static SQLiteOpenHelper helper;

    /**
     * Called from Application.onCreate. A second call (a new Application, as in each Robolectric
     * test) closes the old database so the next use opens the file of the new app.
     */
    public static synchronized void initialize(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            // Tables are made on first use by DataSupport, so the helper itself creates nothing.
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
