/*
 * Holds one process-wide factory for SquiDB open helpers; getCreator returns null until setCreator
 * has been called.
 */
package com.dormetor.app.utils;

import com.yahoo.squidb.data.SquidDatabase;
import com.yahoo.squidb.data.ISQLiteOpenHelper;

/**
 * Globally settable factory for creating database open helpers.
 */
public abstract class OpenHelperCreator {
    private static OpenHelperCreator sCreator;

    public static OpenHelperCreator getCreator() {
        return sCreator;
    }

    public static void setCreator(OpenHelperCreator creator) {
        sCreator = creator;
    }

    public abstract ISQLiteOpenHelper createOpenHelper(String name,
                                                      SquidDatabase.OpenHelperDelegate delegate, int version);
}
