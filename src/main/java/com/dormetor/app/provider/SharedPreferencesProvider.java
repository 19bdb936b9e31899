package com.dormetor.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;

public class SharedPreferencesProvider extends ContentProvider {

    private final static String AUTHORITY = "com.dormetor.app.spProvider";
    private final static String SP_BASE_PATH = "preferences";
    private final static int PREFERENCES = 2;
    Preferences preferences;
    TranslationManager translationManager;

    /**
     * Maps only the preferences path to PREFERENCES; every other URI matches NO_MATCH, which
     * getType rejects with IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, SP_BASE_PATH, PREFERENCES);
    }

    @Override
    public String getType(Uri uri) {
        final int uriType = uriMatcher.match(uri);
        if (uriType == PREFERENCES)
            return "vnd.android.cursor.item/" + AUTHORITY + "." +SP_BASE_PATH ;
        else
            throw new IllegalArgumentException("[getType] This is an Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // query dereferences both fields without a check, so it depends on this having run first.
        preferences = Preferences.from(getContext());
        translationManager = TranslationManager.getInstance(getContext());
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
        // The matcher is not consulted here, so any URI, projection or selection returns the same
        // single row; the trailing 1 is only the initial row capacity.
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[] {
                        "kst", "userId", "tokenType", "isRegistered", "appLanguage"}, 1);
        // Column "kst" carries the stored sessionToken, and isRegistered is flattened to 1 or 0
        // because the row holds an int rather than a boolean.
        matrixCursor.addRow(new Object[] { preferences.getString("sessionToken"),
                preferences.getString("userId"),
                preferences.getInt("tokenType"),
                preferences.isUserRegistered()?1:0,
                translationManager.pullDefaultLanguage(getContext())});
        return matrixCursor;
    }
}
