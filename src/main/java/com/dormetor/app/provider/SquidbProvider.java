package com.dormetor.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.OpenHelperCreator;
import com.yahoo.squidb.android.AndroidOpenHelper;
import com.yahoo.squidb.data.ISQLiteOpenHelper;
import com.yahoo.squidb.data.SquidDatabase;

public class SquidbProvider extends ContentProvider {

    private final static String AUTHORITY = "com.dormetor.app.dbProvider";
    private final static String BASE_PATH = "devices";
    private final static int DEVICES = 1;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, DEVICES);
    }

    @Override
    public String getType(Uri uri) {
        final int uriType = uriMatcher.match(uri);
        // Reports a directory MIME type because the URI addresses many rows; unknown URIs throw
        // instead of returning null.
        if (uriType == DEVICES)
            return "vnd.android.cursor.dir/" + AUTHORITY + "." +BASE_PATH ;
        else
            throw new IllegalArgumentException("[Squidb getType] This is an Unknown URI " + uri);
    }


    @Override
    public boolean onCreate() {
        // The null check leaves a creator installed elsewhere in place; this provider only fills
        // the gap.
        if (OpenHelperCreator.getCreator() == null) {
            OpenHelperCreator.setCreator(new OpenHelperCreator() {
                @Override
                public ISQLiteOpenHelper createOpenHelper(String name, SquidDatabase.OpenHelperDelegate factory, int version) {

                    return new AndroidOpenHelper(SquidbProvider.this.getContext().getApplicationContext(), name, factory, version);
                }
            });
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = uriMatcher.match(uri);
        switch(uriType) {
            case DEVICES:
                Cursor devices = DataBaseManager.getInstance().getGatesCursorOrderedByIndex().getCursor();
                // Registering the request URI means a notifyChange on that URI marks the cursor
                // changed, so observers can requery.
                devices.setNotificationUri(getContext().getContentResolver(), uri);
                return devices;
            default:
                // Any URI other than devices fails fast with IllegalArgumentException.
                throw new IllegalArgumentException("[Squidb] This is an Unknown URI " + uri);
        }
    }
}
