// Stand-in for the car platform's RadioController (the head unit's FM/AM tuner, not served by any registry).
// It tunes the RadioModel the app holds (the one registered with AutoManager): prev/next step through the
// band's presets, seek moves one band step (FM 0.10 MHz, AM 9 kHz, wrapping at the band edges), and
// toBand/toFreq/toChannel update mBand, mFreq, mChannel (and mArea) as the device would.
package com.valdetra.manger.module.radio;

import android.util.SparseIntArray;

import com.valdetra.manger.AutoManager;

import static com.valdetra.manger.AutoManager.set;

public class RadioController {

    public void prevStation() { step(-1); }

    public void nextStation() { step(1); }

    public void seekPrevStation() { seek(-1); }

    public void seekNextStation() { seek(1); }

    public void toBand(int band) {
        RadioModel m = model();
        if (m == null) return;
        boolean fm = RadioUtils.isFm(band);
        set(m.mBand, fm ? RadioUtils.BAND_FM : RadioUtils.BAND_AM);
        tuneFreq(m, fm ? m.lastFmFreq : m.lastAmFreq);
    }

    public void toFreq(int freq) {
        RadioModel m = model();
        if (m == null) return;
        int band = RadioUtils.isFmFreq(freq) ? RadioUtils.BAND_FM : RadioUtils.BAND_AM;
        if (!Integer.valueOf(band).equals(m.mBand.getValue())) set(m.mBand, band);
        tuneFreq(m, freq);
    }

    /** Tunes preset slot `id` of the current band. */
    public void toChannel(int id) {
        RadioModel m = model();
        if (m == null) return;
        int key = fm(m) ? RadioUtils.BAND_FM + id : id;
        int freq = presets(m).get(key, 0);
        if (freq > 0) tune(m, freq, id);
    }

    private RadioModel model() { return AutoManager.requestInstance().radioModel(); }

    private static boolean fm(RadioModel m) {
        Integer band = m.mBand.getValue();
        return band == null || RadioUtils.isFm(band);
    }

    private static SparseIntArray presets(RadioModel m) {
        SparseIntArray a = (fm(m) ? m.mFmChannels : m.mAmChannels).getValue();
        return a != null ? a : new SparseIntArray();
    }

    private static int slot(RadioModel m, int key) { return fm(m) ? key - RadioUtils.BAND_FM : key; }

    private void step(int dir) {
        RadioModel m = model();
        if (m == null) return;
        SparseIntArray p = presets(m);
        int n = 0;
        int[] keys = new int[p.size()];
        for (int i = 0; i < p.size(); i++) if (p.valueAt(i) > 0) keys[n++] = p.keyAt(i);
        if (n == 0) return;
        int freq = value(m.mFreq.getValue());
        int channel = value(m.mChannel.getValue());
        int pos = -1;
        for (int i = 0; i < n; i++) {
            if (slot(m, keys[i]) == channel && p.get(keys[i]) == freq) pos = i;
        }
        int next;
        if (pos >= 0) {
            next = Math.floorMod(pos + dir, n);
        } else {
            // not on a preset: the nearest preset in that direction, wrapping around
            next = dir > 0 ? 0 : n - 1;
            for (int i = 0; i < n; i++) {
                int j = dir > 0 ? i : n - 1 - i;
                int f = p.get(keys[j]);
                if (dir > 0 ? f > freq : f < freq) { next = j; break; }
            }
        }
        tune(m, p.get(keys[next]), slot(m, keys[next]));
    }

    private void seek(int dir) {
        RadioModel m = model();
        if (m == null) return;
        boolean fm = fm(m);
        int min = fm ? RadioUtils.FM_MIN : RadioUtils.AM_MIN;
        int max = fm ? RadioUtils.FM_MAX : RadioUtils.AM_MAX;
        int freq = value(m.mFreq.getValue()) + dir * (fm ? RadioUtils.FM_STEP : RadioUtils.AM_STEP);
        if (freq > max) freq = min;
        if (freq < min) freq = max;
        tuneFreq(m, freq);
    }

    /** Tunes a frequency of the current band; the slot is the preset holding it, else -1. */
    private void tuneFreq(RadioModel m, int freq) {
        SparseIntArray p = presets(m);
        int slot = -1;
        for (int i = 0; i < p.size(); i++) {
            if (p.valueAt(i) == freq) { slot = slot(m, p.keyAt(i)); break; }
        }
        tune(m, freq, slot);
    }

    private void tune(RadioModel m, int freq, int slot) {
        boolean fm = fm(m);
        if (fm) m.lastFmFreq = freq; else m.lastAmFreq = freq;
        set(m.mFreq, freq);
        set(m.mChannel, slot);
        int base = fm ? RadioUtils.BAND_FM : RadioUtils.BAND_AM;
        Integer area = m.mArea.getValue();
        // the preset page of the slot; off a preset the page is kept unless the band changed
        int newArea = slot >= 0 ? base + slot / 6 : (area != null && RadioUtils.isFm(area) == fm ? area : base);
        if (!Integer.valueOf(newArea).equals(area)) {
            set(m.mArea, newArea);
            // the device posts the presets of the new page
            set(fm ? m.fmChannelsChanged : m.amChannelsChanged, true);
        }
    }

    private static int value(Integer v) { return v == null ? -1 : v; }
}
