// Stand-in for the maker's syu.base library (BaseApp): an Application holding one app-wide ViewModelStore,
// so every fragment gets the same ViewModels; it also points the skin (qin.skin) at the app's resources.
package syu.base;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import qin.skin.SkinCore;

public class BaseApp extends Application {
    private final ViewModelStore store = new ViewModelStore();
    private ViewModelProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        SkinCore.skinCore().init(this);
    }

    public ViewModelProvider getViewModelProvider() {
        if (provider == null) {
            // its own factory: AndroidViewModelFactory.getInstance keeps the first Application it was given
            provider = new ViewModelProvider(store, new ViewModelProvider.AndroidViewModelFactory(this));
        }
        return provider;
    }
}
