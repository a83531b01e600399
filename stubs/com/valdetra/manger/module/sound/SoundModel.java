// Stand-in for the car platform's SoundModel (the head unit's audio state, not served by any registry).
// The device posts volume (0..36), mute and spectrum bins; AutoManager's sound controller changes the volume.
// Registers itself with AutoManager when the app's provider creates it.
package com.valdetra.manger.module.sound;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.AutoManager;

public class SoundModel extends AndroidViewModel {
    public final MutableLiveData<Integer> mCurrentVol = new MutableLiveData<>(12);
    public final MutableLiveData<Boolean> isMute = new MutableLiveData<>(false);
    /** Spectrum bins of the playing audio; unset while nothing plays. */
    public final MutableLiveData<int[]> spectrumData = new MutableLiveData<>();

    public SoundModel(Application application) {
        super(application);
        AutoManager.requestInstance().register(this);
    }
}
