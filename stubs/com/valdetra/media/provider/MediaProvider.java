// Stand-in for the media app's (com.valdetra.media, another program) content provider, authority
// "com.valdetra.media", backed by SQLite. It is not in the launcher's manifest: the start example and the
// tests register it with Robolectric.setupContentProvider(MediaProvider.class, "com.valdetra.media"),
// as the installed media app would be.
//
// URIs (query / insert / update / delete):
//   content://com.valdetra.media/list/1  the play list     (songs with play_list = 1)
//   content://com.valdetra.media/list/2  all songs
//   content://com.valdetra.media/list/3  favourite songs   (songs with favorite = 1)
//   content://com.valdetra.media/list/8  online stations
// Song columns (ContentValues keys): _id (auto), path, display_name, artist, duration (ms, int),
//   favorite (0/1, default 0), play_list (0/1, default 1). Inserting at list/1 forces play_list = 1,
//   at list/3 forces favorite = 1.
// Station columns: _id (auto), path, title, country, local, type, favorite (0/1, default 0).
// Any change to songs notifies list/1, list/2 and list/3; a change to stations notifies list/8.
package com.valdetra.media.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "com.valdetra.media";
    public static final String SONGS = "songs";
    public static final String STATIONS = "stations";

    public static final String ID = "_id";
    public static final String PATH = "path";
    public static final String DISPLAY_NAME = "display_name";
    public static final String ARTIST = "artist";
    public static final String DURATION = "duration";
    public static final String FAVORITE = "favorite";
    public static final String PLAY_LIST = "play_list";
    public static final String TITLE = "title";
    public static final String COUNTRY = "country";
    public static final String LOCAL = "local";
    public static final String TYPE = "type";

    public static Uri listUri(int listType) {
        return Uri.parse("content://" + AUTHORITY + "/list/" + listType);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "valdetra_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + SONGS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PATH + " TEXT, "
                        + DISPLAY_NAME + " TEXT, " + ARTIST + " TEXT, " + DURATION + " INTEGER NOT NULL DEFAULT 0, "
                        + FAVORITE + " INTEGER NOT NULL DEFAULT 0, " + PLAY_LIST + " INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE " + STATIONS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PATH + " TEXT, "
                        + TITLE + " TEXT, " + COUNTRY + " TEXT, " + LOCAL + " TEXT, " + TYPE + " TEXT, "
                        + FAVORITE + " INTEGER NOT NULL DEFAULT 0)");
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

    /** The list number of a list/N uri. */
    private static int listType(Uri uri) {
        if (uri.getPathSegments().size() == 2 && "list".equals(uri.getPathSegments().get(0))) {
            int type = Integer.parseInt(uri.getPathSegments().get(1));
            if (type == 1 || type == 2 || type == 3 || type == 8) return type;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static String table(int type) {
        return type == 8 ? STATIONS : SONGS;
    }

    /** The rows of the list, combined with the caller's selection. */
    private static String where(int type, String selection) {
        String list = type == 1 ? PLAY_LIST + " = 1" : type == 3 ? FAVORITE + " = 1" : null;
        return DatabaseUtils.concatenateWhere(list, selection);
    }

    private void notifyLists(int type) {
        Context context = getContext();
        if (type == 8) {
            context.getContentResolver().notifyChange(listUri(8), null);
        } else {
            for (int t : new int[]{1, 2, 3}) context.getContentResolver().notifyChange(listUri(t), null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = listType(uri);
        Cursor cursor = helper.getReadableDatabase().query(table(type), projection, where(type, selection), selectionArgs,
                null, null, sortOrder != null ? sortOrder : ID);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(listType(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = listType(uri);
        ContentValues v = values != null ? new ContentValues(values) : new ContentValues();
        if (type == 1) v.put(PLAY_LIST, 1);
        if (type == 3) v.put(FAVORITE, 1);
        long id = helper.getWritableDatabase().insertOrThrow(table(type), null, v);
        notifyLists(type);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int type = listType(uri);
        int count = helper.getWritableDatabase().update(table(type), values, where(type, selection), selectionArgs);
        if (count > 0) notifyLists(type);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int type = listType(uri);
        int count = helper.getWritableDatabase().delete(table(type), where(type, selection), selectionArgs);
        if (count > 0) notifyLists(type);
        return count;
    }
}
