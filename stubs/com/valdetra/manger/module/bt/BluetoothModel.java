// Stand-in for the car platform's BluetoothModel (the head unit's Bluetooth phone/audio state, not served by any
// registry). The device posts the connection, track, times and devices into these LiveData; a test or run posts
// as the device would. Registers itself with AutoManager when the app's provider creates it.
package com.valdetra.manger.module.bt;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.AutoManager;

import java.util.ArrayList;
import java.util.List;

public class BluetoothModel extends AndroidViewModel {
    /** 0 disconnected; 0, 1 and 6 count as "off". */
    public final MutableLiveData<Integer> bluetoothState = new MutableLiveData<>(0);
    public final MutableLiveData<String> title = new MutableLiveData<>("");
    public final MutableLiveData<String> artist = new MutableLiveData<>("");
    /** Cover file path, "" = none. */
    public final MutableLiveData<String> iconPath = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> isMultiDevice = new MutableLiveData<>(false);
    public final MutableLiveData<List<SlaveDevice>> mDevices = new MutableLiveData<>(new ArrayList<>());
    public final MutableLiveData<String> connectedDevName = new MutableLiveData<>("");
    /** Phone battery in percent as decimal text; unset while no phone reports it. */
    public final MutableLiveData<String> phoneBattery = new MutableLiveData<>();
    public final MutableLiveData<Integer> phoneSignal = new MutableLiveData<>();
    /** Track length and position in ms. */
    public final MutableLiveData<Integer> totalTime = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> playTime = new MutableLiveData<>(0);

    private final MutableLiveData<Boolean> calling = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> a2dpConnected = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    private boolean ad2dpConnecting = false;

    public BluetoothModel(Application application) {
        super(application);
        AutoManager.requestInstance().register(this);
    }

    public MutableLiveData<Boolean> isCalling() { return calling; }

    public MutableLiveData<Boolean> isA2dpConnected() { return a2dpConnected; }

    /** Phone connected (HFP). */
    public MutableLiveData<Boolean> isConnected() { return connected; }

    /** Whether the A2DP link is up (a plain flag the device keeps; Kotlin: `isAd2dpConnecting`). */
    public boolean isAd2dpConnecting() { return ad2dpConnecting; }

    public void setAd2dpConnecting(boolean value) { ad2dpConnecting = value; }
}
