/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.ISQLiteOpenHelper (SquiDB is not served by any
 * Maven registry), written from the app's callers: the app only creates and returns it.
 */
package com.yahoo.squidb.data;

/** Opens, closes and deletes the database file for SquidDatabase. */
public interface ISQLiteOpenHelper {

    ISQLiteDatabase openForWriting();

    boolean deleteDatabase();

    void close();
}
