// Stand-in for the radio app's (com.valdetra.radio, another program) content provider, authority
// "com.valdetra.radio", backed by SQLite. It is not in the launcher's manifest: the start example and the
// tests register it with Robolectric.setupContentProvider(RadioProvider.class, "com.valdetra.radio").
//
// URI: content://com.valdetra.radio/local_assert (query / insert / update / delete): station records.
// Columns (ContentValues keys): _id (auto), city, freq (int, e.g. 9810 = 98.10 MHz), title,
//   cover (image path without ".png"), favorite (0/1, default 0).
// Any change notifies content://com.valdetra.radio/local_assert.
package com.valdetra.radio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class RadioProvider extends ContentProvider {
    public static final String AUTHORITY = "com.valdetra.radio";
    public static final Uri LOCAL_ASSERT = Uri.parse("content://" + AUTHORITY + "/local_assert");
    static final String TABLE = "local_assert";

    public static final String ID = "_id";
    public static final String CITY = "city";
    public static final String FREQ = "freq";
    public static final String TITLE = "title";
    public static final String COVER = "cover";
    public static final String FAVORITE = "favorite";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "valdetra_radio.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CITY + " TEXT, "
                        + FREQ + " INTEGER, " + TITLE + " TEXT, " + COVER + " TEXT, " + FAVORITE + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    private static void check(Uri uri) {
        if (!LOCAL_ASSERT.getPath().equals(uri.getPath())) throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(LOCAL_ASSERT, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : ID);
        c.setNotificationUri(getContext().getContentResolver(), LOCAL_ASSERT);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        changed();
        return ContentUris.withAppendedId(LOCAL_ASSERT, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (n > 0) changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        if (n > 0) changed();
        return n;
    }
}
