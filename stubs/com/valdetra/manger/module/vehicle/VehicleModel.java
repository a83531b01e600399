// Stand-in for the car platform's VehicleModel (the car body state from the vehicle bus, not served by any
// registry). The device posts the front door states; registers itself with AutoManager when created.
package com.valdetra.manger.module.vehicle;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.AutoManager;

public class VehicleModel extends AndroidViewModel {
    public final MutableLiveData<Boolean> mDoorLf = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> mDoorRf = new MutableLiveData<>(false);

    public VehicleModel(Application application) {
        super(application);
        AutoManager.requestInstance().register(this);
    }
}
