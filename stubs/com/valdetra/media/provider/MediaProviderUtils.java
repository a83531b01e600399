// Stand-in for the media app's (com.valdetra.media, another program) provider client: reads its lists
// from content://com.valdetra.media/list/N (see MediaProvider for the columns) and writes the favourite
// flag back. Values always travel as selection arguments / ContentValues.
package com.valdetra.media.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.valdetra.media.entities.AudioSource;
import com.valdetra.media.entities.MediaSource;
import com.valdetra.media.entities.RadioSource;

import java.util.ArrayList;
import java.util.List;

import static com.valdetra.media.provider.MediaProvider.*;

public final class MediaProviderUtils {
    private MediaProviderUtils() {
    }

    /** The play list (list 1). */
    public static List<AudioSource> playListAudios(ContentResolver cr) {
        return audios(cr, 1);
    }

    /** Songs of list 1 (play list), 2 (all songs) or 3 (favourites), in insertion order. */
    public static List<AudioSource> audios(ContentResolver cr, int listType) {
        List<AudioSource> list = new ArrayList<>();
        try (Cursor c = cr.query(listUri(listType), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                list.add(new AudioSource(c.getInt(c.getColumnIndexOrThrow(ID)), string(c, PATH), string(c, DISPLAY_NAME),
                        string(c, ARTIST), c.getInt(c.getColumnIndexOrThrow(DURATION)), c.getInt(c.getColumnIndexOrThrow(FAVORITE)) != 0));
            }
        }
        return list;
    }

    /** The online stations (list 8). */
    public static List<RadioSource> onlineRadios(ContentResolver cr) {
        List<RadioSource> list = new ArrayList<>();
        try (Cursor c = cr.query(listUri(8), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                list.add(new RadioSource(c.getInt(c.getColumnIndexOrThrow(ID)), string(c, PATH), string(c, TITLE),
                        string(c, COUNTRY), string(c, LOCAL), string(c, TYPE), c.getInt(c.getColumnIndexOrThrow(FAVORITE)) != 0));
            }
        }
        return list;
    }

    /** Saves the favourite flag of a song or station (matched by id, else by path). */
    public static void update(ContentResolver cr, MediaSource source) {
        ContentValues values = new ContentValues();
        values.put(FAVORITE, source.getFavorite() ? 1 : 0);
        boolean byId = source.getId() != null;
        cr.update(listUri(source instanceof RadioSource ? 8 : 2), values, byId ? ID + " = ?" : PATH + " = ?",
                new String[]{byId ? String.valueOf(source.getId()) : source.getPath()});
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
