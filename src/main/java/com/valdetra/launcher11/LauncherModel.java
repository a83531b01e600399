/*
 * Builds a cached, name-sorted list of launcher activities and rebuilds it on each package add,
 * remove or change broadcast, handing each registered listener its own copy. Each AppMetaData gets
 * two callbacks: one starts the activity in a new task, the other starts it in a PipWindow and
 * records it as LauncherApplication.pipApp. resolve maps saved ComponentName lists onto the cached
 * objects in saved order.
 */
package com.valdetra.launcher11;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.valdetra.launcher11.apps.AppMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import syu.base.PipWindow;

/**
 * The installed launchable apps (the launcher itself excluded), kept up to date from the package
 * broadcasts, and the saved app lists resolved to them. Java, because its listener is overridden
 * with both a List and a MutableList parameter.
 */
public class LauncherModel {
    private static final String TAG = "LauncherModel";

    public interface OnAppsChangedListener {
        void onChanged(List<AppMetaData> apps);
    }

    private final Context mContext;
    /**
     * Filled by registerOnAppsChangedListenerForAllApps, without duplicates.
     */
    private final List<OnAppsChangedListener> mListeners = new ArrayList<>();
    /**
     * Null means stale; getApps fills it on the next call.
     */
    private List<AppMetaData> mApps;
    private PipWindow mPipWindow;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache is dropped first so getApps queries PackageManager again.
            mApps = null;
            List<AppMetaData> apps = getApps();
            // Iterating a copy lets a listener unregister itself during onChanged; each listener
            // also gets its own list, so its edits leave the cache alone.
            for (OnAppsChangedListener listener : new ArrayList<>(mListeners)) {
                listener.onChanged(new ArrayList<>(apps));
            }
        }
    };

    public LauncherModel(Context context) {
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mPackageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mPackageReceiver, filter);
        }
    }

    /** Every launchable app, sorted by name. */
    public List<AppMetaData> getApps() {
        // Between broadcasts, calls return the same list object.
        if (mApps == null) {
            PackageManager pm = mContext.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<AppMetaData> apps = new ArrayList<>();
            for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                ActivityInfo activity = info.activityInfo;
                // Entries without activity info and the launcher's own activities are skipped; an
                // app with several launcher activities gives one entry for each.
                if (activity == null || activity.packageName.equals(mContext.getPackageName())) continue;
                CharSequence label = info.loadLabel(pm);
                // A missing label falls back to the package name.
                apps.add(createApp(label == null ? activity.packageName : label.toString(),
                        new ComponentName(activity.packageName, activity.name), info.loadIcon(pm)));
            }
            // Case is ignored, so "maps" sorts between "Camera" and "Radio".
            Collections.sort(apps, (a, b) -> a.mDisplayName.compareToIgnoreCase(b.mDisplayName));
            mApps = apps;
        }
        return mApps;
    }

    private AppMetaData createApp(String name, ComponentName component, android.graphics.drawable.Drawable icon) {
        AppMetaData app = new AppMetaData(name, component, icon);
        app.mLaunchCallback = view -> {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "cannot start " + component, e);
            }
        };
        app.mPipLaunchCallback = window -> {
            window.launchTask(component);
            // LiveData.setValue must run on the main thread, so this callback has to be invoked
            // there.
            LauncherApplication.getMe().getPipApp().setValue(app);
        };
        return app;
    }

    /** Calls the listener at once with the current apps, then on every package change. */
    public void registerOnAppsChangedListenerForAllApps(OnAppsChangedListener listener) {
        // A second registration of the same listener is not added again, but still receives the
        // current list.
        if (!mListeners.contains(listener)) mListeners.add(listener);
        listener.onChanged(new ArrayList<>(getApps()));
    }

    public void unregisterOnAppsChangedListenerForAllApps(OnAppsChangedListener listener) {
        mListeners.remove(listener);
    }

    /** The saved apps that are installed, in saved order (placeholder and removed apps dropped). */
    public List<AppMetaData> getBestApps(Context context, ArrayList<ComponentName> names) {
        return resolve(names, Collections.emptyList());
    }

    /** As getBestApps, also dropping the packages that cannot run in the pip window. */
    public List<AppMetaData> checkLastApps(ArrayList<ComponentName> names, List<String> filter) {
        return resolve(names, filter);
    }

    private List<AppMetaData> resolve(List<ComponentName> names, List<String> filter) {
        List<AppMetaData> result = new ArrayList<>();
        for (ComponentName name : names) {
            // Filtered packages are skipped before any lookup.
            if (filter.contains(name.getPackageName())) continue;
            for (AppMetaData app : getApps()) {
                // AppMetaData has no equals override, so contains compares identity, which works
                // because getApps hands back the same cached objects: saved [A, B, A] gives [A,
                // B]. Names without an installed launcher activity match nothing and are dropped.
                if (app.componentName.equals(name) && !result.contains(app)) {
                    result.add(app);
                    break;
                }
            }
        }
        return result;
    }

    public PipWindow getPipWindow() {
        return mPipWindow;
    }

    public void setPipWindow(PipWindow window) {
        mPipWindow = window;
    }
}
