/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.ISQLiteDatabase (SquiDB is not served by any Maven
 * registry), written from the app's callers: the app only passes it along.
 */
package com.yahoo.squidb.data;

/** An open database as handed to SquidDatabase by its open helper. */
public interface ISQLiteDatabase {

    /** The platform database object (android.database.sqlite.SQLiteDatabase on Android). */
    Object getWrappedObject();
}
