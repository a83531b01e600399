// Stand-in for the radio app's (com.valdetra.radio, another program) provider client: reads and writes
// station records at content://com.valdetra.radio/local_assert (see RadioProvider). Values always
// travel as selection arguments / ContentValues.
package com.valdetra.radio.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.valdetra.radio.entities.RadioStation;

import java.util.ArrayList;
import java.util.List;

import static com.valdetra.radio.provider.RadioProvider.*;

public final class RadioProviderUtils {
    private RadioProviderUtils() {
    }

    /** Records of the city on that frequency (usually one). */
    public static List<RadioStation> findRadioByCityAndFreq(ContentResolver cr, String city, int freq) {
        return query(cr, CITY + " = ? AND " + FREQ + " = ?", new String[]{city, String.valueOf(freq)}, null);
    }

    /** Every record. */
    public static List<RadioStation> queryLocalAssert(ContentResolver cr) {
        return query(cr, null, null, null);
    }

    /** The city's favourite stations, by frequency. */
    public static List<RadioStation> favoritesByCity(ContentResolver cr, String city) {
        return query(cr, CITY + " = ? AND " + FAVORITE + " = 1", new String[]{city}, FREQ);
    }

    /** Saves the record (matched by id). */
    public static void update(ContentResolver cr, RadioStation station) {
        ContentValues v = new ContentValues();
        v.put(CITY, station.getCity());
        v.put(FREQ, station.getFreq());
        v.put(TITLE, station.getTitle());
        v.put(COVER, station.getCover());
        v.put(FAVORITE, station.getFavorite() ? 1 : 0);
        cr.update(LOCAL_ASSERT, v, ID + " = ?", new String[]{String.valueOf(station.getId())});
    }

    private static List<RadioStation> query(ContentResolver cr, String selection, String[] args, String order) {
        List<RadioStation> list = new ArrayList<>();
        try (Cursor c = cr.query(LOCAL_ASSERT, null, selection, args, order)) {
            while (c != null && c.moveToNext()) {
                int freqColumn = c.getColumnIndexOrThrow(FREQ);
                list.add(new RadioStation(c.getInt(c.getColumnIndexOrThrow(ID)), c.getString(c.getColumnIndexOrThrow(CITY)),
                        c.isNull(freqColumn) ? null : c.getInt(freqColumn), c.getString(c.getColumnIndexOrThrow(TITLE)),
                        c.getString(c.getColumnIndexOrThrow(COVER)), c.getInt(c.getColumnIndexOrThrow(FAVORITE)) != 0));
            }
        }
        return list;
    }
}
