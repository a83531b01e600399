// Stand-in for the car platform's AutoManager (the head unit's device service, not served by any registry).
// Here it plays the device: it keeps the volume and mute, acts on the platform ViewModels the app holds (each
// model registers itself when created; the latest of each kind is kept), turns command(0, 0x85, key) into a
// media key event through AudioManager, and records what is sent to the device in `sent` for a test or run to read.
package com.valdetra.manger;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.valdetra.manger.module.bt.BluetoothModel;
import com.valdetra.manger.module.main.MainModel;
import com.valdetra.manger.module.radio.RadioController;
import com.valdetra.manger.module.radio.RadioModel;
import com.valdetra.manger.module.sound.SoundModel;
import com.valdetra.manger.module.vehicle.VehicleModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoManager {
    public static final int MAX_VOLUME = 36;
    private static final AutoManager INSTANCE = new AutoManager();

    /** What the app sent to the device, oldest first, e.g. "navi()", "sendOnClick(519)", "command(0, 133, 85)". */
    public final List<String> sent = new CopyOnWriteArrayList<>();

    private Application context;
    private MainModel mainModel;
    private BluetoothModel bluetoothModel;
    private RadioModel radioModel;
    private SoundModel soundModel;
    private VehicleModel vehicleModel;
    /** The device's volume and mute, kept here and handed to each SoundModel that registers. */
    private int volume = 12;
    private boolean mute = false;
    private final SoundController soundController = new SoundController();
    private final MainController mainController = new MainController();
    private final RadioController radioController = new RadioController();

    public static AutoManager requestInstance() {
        return INSTANCE;
    }

    /** Called by each platform model when it is created; the latest model of each kind is the one acted on. */
    public synchronized void register(AndroidViewModel model) {
        context = model.getApplication();
        if (model instanceof MainModel) mainModel = (MainModel) model;
        else if (model instanceof BluetoothModel) bluetoothModel = (BluetoothModel) model;
        else if (model instanceof RadioModel) radioModel = (RadioModel) model;
        else if (model instanceof SoundModel) {
            soundModel = (SoundModel) model;
            set(soundModel.mCurrentVol, volume);
            set(soundModel.isMute, mute);
        }
        else if (model instanceof VehicleModel) vehicleModel = (VehicleModel) model;
    }

    public MainModel mainModel() { return mainModel; }
    public BluetoothModel bluetoothModel() { return bluetoothModel; }
    public RadioModel radioModel() { return radioModel; }
    public SoundModel soundModel() { return soundModel; }
    public VehicleModel vehicleModel() { return vehicleModel; }

    /** Sets at once on the main thread (callers read the value right after), posts from other threads. */
    public static <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.setValue(value);
        else data.postValue(value);
    }

    /** command(0, 0x85, keyCode) presses and releases that media key; every command is recorded. */
    public void command(int target, int cmd, int value) {
        sent.add("command(" + target + ", " + cmd + ", " + value + ")");
        Context c = context;
        if (target == 0 && cmd == 0x85 && c != null) {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            long now = SystemClock.uptimeMillis();
            am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, value, 0));
            am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, value, 0));
        }
    }

    /** Switches the active audio source: the device answers by posting MainModel.appId. */
    public void openAppId(int appId) {
        MainModel m = mainModel;
        if (m != null) set(m.appId, appId);
    }

    public SoundController getSoundController() { return soundController; }

    public MainController getMainController() { return mainController; }

    public RadioController getRadioController() { return radioController; }

    public class SoundController {
        public void volumeUp() { changeVolume(1); }

        public void volumeDown() { changeVolume(-1); }

        /** Asks the device to show (true) or hide its volume bar. */
        public void volBarUi(boolean show) { sent.add("volBarUi(" + show + ")"); }

        private void changeVolume(int delta) {
            SoundModel m = soundModel;
            // A volume the device posted to the model is the current one.
            Integer cur = m == null ? null : m.mCurrentVol.getValue();
            volume = Math.max(0, Math.min(MAX_VOLUME, (cur == null ? volume : cur) + delta));
            mute = false;
            if (m == null) return;
            set(m.isMute, false);
            set(m.mCurrentVol, volume);
        }
    }

    public class MainController {
        public void navi() { sent.add("navi()"); }

        public void sendOnClick(int id) { sent.add("sendOnClick(" + id + ")"); }

        public void sendCmd(int cmd, int value) { sent.add("sendCmd(" + cmd + ", " + value + ")"); }

        public void openAppId(int appId) { AutoManager.this.openAppId(appId); }
    }
}
