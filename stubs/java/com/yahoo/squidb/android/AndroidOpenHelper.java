/*
 * Stand-in for SquiDB's com.yahoo.squidb.android.AndroidOpenHelper (SquiDB is not served by any
 * Maven registry), written from the app's callers: only the constructor the app calls, on
 * android.database.sqlite.SQLiteOpenHelper.
 */
package com.yahoo.squidb.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yahoo.squidb.data.ISQLiteDatabase;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

/** Opens the named database file in the app's database folder for a SquidDatabase. */
public class AndroidOpenHelper extends SQLiteOpenHelper implements ISQLiteOpenHelper {

    private final Context context;
    private final SquidDatabase.OpenHelperDelegate delegate;

    public AndroidOpenHelper(Context context, String name, SquidDatabase.OpenHelperDelegate delegate, int version) {
        super(context, name, null, version);
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        delegate.onCreate(() -> db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        delegate.onUpgrade(() -> db, oldVersion, newVersion);
    }

    @Override
    public ISQLiteDatabase openForWriting() {
        SQLiteDatabase db = getWritableDatabase();
        return () -> db;
    }

    @Override
    public boolean deleteDatabase() {
        return context.deleteDatabase(getDatabaseName());
    }
}
