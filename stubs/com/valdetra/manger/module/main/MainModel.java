// Stand-in for the car platform's MainModel (device state of the head unit, not served by any registry).
// The device posts into these LiveData; here a test or run posts as the device would, AutoManager sets appId
// and TripManager posts mLocation. Registers itself with AutoManager when the app's provider creates it.
package com.valdetra.manger.module.main;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.AutoManager;
import com.valdetra.utils.Utils;

public class MainModel extends AndroidViewModel {
    /** Active audio source: 1 radio, 3 Bluetooth audio, 7 online radio, 8 local music, 10 third-party player. */
    public final MutableLiveData<Integer> appId = new MutableLiveData<>(8);
    /** City of the current position (radio station lookups); unset until the device knows it. */
    public final MutableLiveData<String> city = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isDoorFlOpened = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isDoorFrOpened = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isDoorRlOpened = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isDoorRrOpened = new MutableLiveData<>(false);
    /** {longitude, latitude} in decimal degrees; unset until the first GPS fix. */
    public final MutableLiveData<float[]> mLocation = new MutableLiveData<>();
    /** Phone-link state, packed: low byte 5 = connected. */
    public final MutableLiveData<Integer> mobileLink = new MutableLiveData<>(Utils.make16Int(-1, 3));

    public MainModel(Application application) {
        super(application);
        AutoManager.requestInstance().register(this);
    }
}
