// Stand-in for the car platform's RadioModel (the head unit's FM/AM tuner state, not served by any registry).
// The device posts the tuned frequency, band, preset slot, area and preset lists here; RadioController (the
// tuner) changes them. Presets: SparseIntArray key = UI preset index (FM 0x10000 + slot, AM slot), value = freq
// (<= 0 empty). Registers itself with AutoManager when the app's provider creates it.
package com.valdetra.manger.module.radio;

import android.app.Application;
import android.util.SparseIntArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.AutoManager;

public class RadioModel extends AndroidViewModel {
    public final MutableLiveData<Integer> mFreq = new MutableLiveData<>(RadioUtils.FM_MIN);
    public final MutableLiveData<Integer> mBand = new MutableLiveData<>(RadioUtils.BAND_FM);
    /** Preset slot of the tuned station in its band (0-based), -1 when the frequency is no preset. */
    public final MutableLiveData<Integer> mChannel = new MutableLiveData<>(-1);
    /** Preset page, six slots each: band + slot / 6. */
    public final MutableLiveData<Integer> mArea = new MutableLiveData<>(RadioUtils.BAND_FM);
    public final MutableLiveData<SparseIntArray> mFmChannels = new MutableLiveData<>(new SparseIntArray());
    public final MutableLiveData<SparseIntArray> mAmChannels = new MutableLiveData<>(new SparseIntArray());
    public final MutableLiveData<Boolean> fmChannelsChanged = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> amChannelsChanged = new MutableLiveData<>(false);

    /** Last frequency tuned in each band, restored by a band switch. */
    int lastFmFreq = RadioUtils.FM_MIN;
    int lastAmFreq = RadioUtils.AM_MIN;

    public RadioModel(Application application) {
        super(application);
        AutoManager.requestInstance().register(this);
    }
}
