// Stand-in for the car platform's RadioUtils (tuner helpers of the head unit, not served by any registry).
// Frequencies: FM in 10 kHz units (9810 = 98.10 MHz, band 0x10000), AM in kHz (999, band 0). Preset indices:
// FM keys are 0x10000 + slot, AM keys are the slot; the device's local numbering puts the 18 FM slots first.
package com.valdetra.manger.module.radio;

import java.util.Locale;

public final class RadioUtils {
    public static final int BAND_FM = 0x10000;
    public static final int BAND_AM = 0;
    public static final int FM_MIN = 8750, FM_MAX = 10800, FM_STEP = 10;
    public static final int AM_MIN = 522, AM_MAX = 1620, AM_STEP = 9;
    /** Local preset numbers 0..17 are FM, the AM ones follow. */
    public static final int FM_PRESETS = 18;

    private RadioUtils() {}

    public static boolean isFm(int band) { return band >= BAND_FM; }

    public static boolean isFmFreq(int freq) { return freq >= 6400; }

    public static String freq2Text(int freq) { return freq2Text(freq, isFmFreq(freq) ? BAND_FM : BAND_AM); }

    public static String freq2Text(int freq, int band) {
        return isFm(band) ? String.format(Locale.US, "%d.%02d", freq / 100, freq % 100) : String.valueOf(freq);
    }

    public static String unitOfFreq(int freq) { return isFmFreq(freq) ? "MHz" : "KHz"; }

    /** Preset key of the UI (band | slot) to the device's local preset number. */
    public static int indexUi2Local(int index) {
        return index >= BAND_FM ? index - BAND_FM : index + FM_PRESETS;
    }
}
