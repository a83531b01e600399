/*
 * Shows the driving home page, whose speed text, speed unit and frame animation follow the trip
 * speed, and whose picture-in-picture button reflects and toggles the shared state in StyleModel.
 * The trip listener is registered in onResume and removed in onPause, so speed updates only arrive
 * while the fragment is resumed. A positive speed starts the fixLevel tick on the main-looper
 * handler, and a speed of zero or less stops it. The animation frames are decoded once into a
 * LevelListDrawable off the main thread. Two LiveData observers pick the button icon, and onClick
 * sends the shortcut buttons to the sound and main controllers.
 */
package com.valdetra.launcher11.style

import android.app.AlarmManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.MainActivity
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.StyleModel.pipOverlayShowing
import com.valdetra.launcher11.style.StyleModel.pipWindowShowing
import com.valdetra.manger.AutoManager
import com.valdetra.manger.TripManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.utils.ActivityUtils
import com.valdetra.utils.Utils

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import qin.skin.SkinCore
import qin.skin.item.attr.base.DrawableSkinAttr

import syu.base.BaseFragment

class StyleHome : BaseFragment(R.layout.auto_style_host_home), View.OnClickListener {
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(
            MainModel::class.java
        )
    }

    val mSkinCore by lazy { SkinCore.skinCore() }

    /**
     * One skin attribute is shared by every icon state: the observers switch its name and drawable
     * with setAttr and then apply it. It is also registered with mSkinCore for pipAppsBtn in
     * onViewCreated. Its apply only sets the drawable on an ImageView and ignores any other view.
     */
    val mSkinAttr = object : DrawableSkinAttr(
        "icon_style_pip_apps",
        R.drawable.icon_style_pip_apps
    ) {
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
        }
    }

    // Moves the system clock ten minutes ahead and repeats every ten seconds
    var fixTime: Runnable = object : Runnable {
        override fun run() {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 10)
            Log.e("Jme3", " =====>>>> set Time !!!")
            (requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTime(
                calendar.time.time
            )
            mh?.removeCallbacks(this)
            mh?.postDelayed(this, 10 * 1000)
        }
    }

    /**
     * Runs the fixLevel tick. onPause removes its callbacks, so no frame change happens while the
     * fragment is paused.
     */
    val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    private var mAnim: ImageView? = null
    private var animDrawable: LevelListDrawable? = null

    /**
     * Milliseconds between animation ticks, which is 25 ticks per second.
     */
    val delay = 40L

    /**
     * Target frame step that updateSpeed derives from the speed. mSpace is the step in use, and it
     * moves toward this value by one on each tick.
     */
    var space = 1

    var mLevel = 0

    /**
     * Last speed accepted by the listener. A value of zero or less means the animation tick is
     * stopped.
     */
    var mSpeed = 0

    var mSpace = 1

    val LEVEL_CNT = 24

    /**
     * Each tick moves mSpace one unit toward space, so the animation speeds up or slows down
     * gradually. For example, going from 1 to 6 takes five ticks, or 200 ms at a delay of 40.
     */
    val fixLevel: Runnable = object : Runnable {
        override fun run() {
            if (mSpace != space) {
                mSpace = if (mSpace > space) {
                    mSpace - 1
                } else if (mSpace < space) {
                    mSpace + 1
                } else {
                    mSpace
                }
            }
            // mLevel wraps at LEVEL_CNT, e.g. mLevel 22 with mSpace 3 gives 25 % 24 = 1. The frame
            // advances by mSpace, which eases toward space.
            mLevel = (mLevel + mSpace) % LEVEL_CNT
            mAnim?.setImageLevel(mLevel)
            // Removing the callback before posting keeps at most one tick pending, even when
            // onSpeedChanged or onResume also post fixLevel.
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, delay)
        }
    }

    /**
     * The step grows linearly with speed: speed 10 gives 1.92, truncated to 1; speed 60 gives 6.5,
     * truncated to 6; speed 120 gives 12. A speed of zero or less leaves space unchanged, so the
     * next start resumes at the old step.
     */
    fun updateSpeed(speed: Int, notify: Boolean = true) {
        if (speed > 0) {
            space = (1 + 11f / 120 * speed).toInt()
        }
    }

    val mListener = object : TripManager.SimpleTripListener() {
        override fun onUnitChanged(unit: Int) {
            // A unit value of 1 selects miles per hour, and any other value selects km/h.
            val unitText = getText(if (unit == 1) R.string.speed_unit_mi_h else R.string.speed_unit_km_h)
            requireView().findViewById<View>(R.id.style_home_speed_unit).let {
                (it as? TextView)?.text = unitText
            }
        }

        override fun onSpeedChanged(speed: Int) {
            requireView().findViewById<View>(R.id.style_home_speed).let {
                (it as? TextView)?.text = speed.toString()
            }
            // Between two positive speeds only space changes and the running tick keeps going.
            // Nothing here runs while the fragment is not resumed.
            if (mSpeed != speed && isResumed) {
                updateSpeed(speed, true)
                // Going from stopped to moving schedules the first tick after 20 ms. Going from
                // moving to stopped cancels the pending tick and leaves the current frame on
                // screen.
                if (mSpeed <= 0 && speed > 0) {
                    mHandler.removeCallbacks(fixLevel)
                    mHandler.postDelayed(fixLevel, 20)
                    mSpeed = speed
                } else if (mSpeed > 0 && speed <= 0) {
                    mSpeed = speed
                    mHandler.removeCallbacks(fixLevel)
                } else {
                    mSpeed = speed
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a sidebar, the top padding comes from a system property, with 60 used when the
        // property is not set.
        if (!resources.getBoolean(R.bool.host_has_sidebar)) {
            view.setPadding(
                view.paddingLeft,
                Utils.getPropForInt("sys.lsec.status_bar_height", 60),
                view.paddingRight,
                view.paddingBottom
            )
        }

        mAnim = view.findViewById<ImageView>(R.id.style_driving_animation)
        pipAppsBtn = view.findViewById<ImageView>(R.id.pip_apps_button)?.apply {
            setOnClickListener {
                // Only an explicit false opens the pip window. A null value that has not yet been
                // set goes to the else branch and toggles the overlay instead.
                if (pipWindowShowing.value == false) {
                    pipWindowShowing.postValue(true)
                } else {
                    // already on pip, toggle the expanded overlay
                    pipOverlayShowing.postValue(pipOverlayShowing.value != true)
                }
            }
        }

        // While the pip window shows, the button uses the apps icon, in its expanded form if the
        // overlay is open. Otherwise it uses the media icon.
        pipWindowShowing.observe(viewLifecycleOwner) {
            if (it) {
                if (pipOverlayShowing.value == true) mSkinAttr.setAttr(
                    "icon_style_pip_apps_expanded",
                    R.drawable.icon_style_pip_apps_expanded
                ) else mSkinAttr.setAttr(
                    "icon_style_pip_apps",
                    R.drawable.icon_style_pip_apps
                )
                pipAppsBtn?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            } else {
                mSkinAttr.setAttr(
                    "icon_style_pip_media",
                    R.drawable.icon_style_pip_media
                )
                pipAppsBtn?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }

        pipOverlayShowing.observe(viewLifecycleOwner) {
            // Overlay changes only change the icon while the pip window is showing. Otherwise the
            // media icon set by the other observer stays.
            if (pipWindowShowing.value == true) {
                if (it) {
                    mSkinAttr.setAttr(
                        "icon_style_pip_apps_expanded",
                        R.drawable.icon_style_pip_apps_expanded
                    )
                } else {
                    mSkinAttr.setAttr(
                        "icon_style_pip_apps",
                        R.drawable.icon_style_pip_apps
                    )
                }
                pipAppsBtn?.let { mSkinAttr.apply(it, mSkinCore.skinDelegate) }
            }
        }

        // A long press anywhere on the page opens the wallpaper screen, but only when the host is
        // MainActivity. Returning true consumes the press in every case.
        view.setOnLongClickListener {
            requireActivity().let {
                if (it is MainActivity) {
                    it.startWallpaperActivity()
                }
            }
            true
        }
        pipAppsBtn?.let { mSkinCore.addSkinAttr(it, mSkinAttr) }
        view.findViewById<View>(R.id.iv_vol_down).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_vol).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_vol_up).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_navi).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_video).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_app).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_browser).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_set).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_light_down).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_light_up).setOnClickListener(this)
    }

    override fun onResume() {
        LauncherApplication.me.mTripManager.addOnTripListener(
            mListener
        )
        if (animDrawable == null) {
            // The frames are decoded off the main thread. Only the drawable swap goes back to the
            // UI thread. The load belongs to this fragment and is cancelled when it is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                loadAnimation()

                withContext(Dispatchers.Main) {
                    // mAnim is still null if the load finishes before a view has been created.
                    mAnim?.setImageDrawable(animDrawable)
                    mAnim?.setImageLevel(mLevel)
                }
            }
        }
        // The frame tick stopped by onPause goes on while the vehicle is still moving.
        if (mSpeed > 0) mHandler.postDelayed(fixLevel, 20)
        super.onResume()
    }

    override fun onPause() {
        LauncherApplication.me.mTripManager.removeOnTripListener(
            mListener
        )
        mHandler.removeCallbacks(fixLevel)
        super.onPause()
    }

    override fun onDestroyView() {
        // The static button is dropped with this view, unless a newer view has set its own.
        if (pipAppsBtn === view?.findViewById<ImageView>(R.id.pip_apps_button)) pipAppsBtn = null
        super.onDestroyView()
    }

    fun loadAnimation() {
        // Returns early so that a second call does not rebuild the drawable once it exists.
        if (animDrawable != null) return
        animDrawable = LevelListDrawable()

        // The range is inclusive, so this loads 25 frames, 000 through 024. A missing frame makes
        // getIdentifier return 0 and getDrawable throw. The application's resources stay
        // readable after this fragment is detached.
        val app = LauncherApplication.me
        for (i in 0..LEVEL_CNT) {
            val levelDrawable = app.resources.getDrawable(
                app.resources.getIdentifier(
                    String.format(
                        Locale.US, "style_negative_animation_%03d", i
                    ), "drawable", app.packageName
                ), null
            )
            // Each frame is bound to exactly one level, so setImageLevel(n) shows frame n.
            animDrawable?.addLevel(i, i, levelDrawable)
        }
    }

    companion object {
        /**
         * This is set again on every onViewCreated and holds the latest button, until that view
         * is destroyed.
         */
        var pipAppsBtn: ImageView? = null
    }

    /**
     * A missing sound controller makes the three volume buttons do nothing. The browser button
     * opens Chrome if it is installed, otherwise mark.via, and does nothing if neither is
     * installed. Every other button forwards a fixed value through the main controller.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_vol_down -> {
                AutoManager.requestInstance().getSoundController()?.volumeDown()
            }
            R.id.iv_vol -> {
                AutoManager.requestInstance().getSoundController()?.volBarUi(true)
            }
            R.id.iv_vol_up -> {
                AutoManager.requestInstance().getSoundController()?.volumeUp()
            }
            R.id.iv_navi -> {
                AutoManager.requestInstance().getMainController().navi()
            }
            R.id.iv_video -> {
                AutoManager.requestInstance().getMainController().sendOnClick(519);
            }
            R.id.iv_app -> {
                // The root fragment opens its apps page, as MainActivity does for ACTION_ALL_APPS.
                (activity?.supportFragmentManager?.findFragmentById(R.id.root_fragment) as? IGoApps)?.gotoApps()
            }
            R.id.iv_browser -> {
                if (ActivityUtils.isInstalled(activity, "com.android.chrome")) {
                    activity?.let { ActivityUtils.startActivitySafely(it.application, "com.android.chrome") }
                }
                else if (ActivityUtils.isInstalled(activity, "mark.via")) {
                    activity?.let { ActivityUtils.startActivitySafely(it.application, "mark.via") }
                }
            }
            R.id.iv_set -> {
                AutoManager.requestInstance().getMainController().sendOnClick(557);
            }
            R.id.iv_light_down -> {
                AutoManager.requestInstance().getMainController().sendOnClick(570);
            }
            R.id.iv_light_up -> {
                AutoManager.requestInstance().getMainController().sendOnClick(569);
            }
            else -> {
            }
        }
    }

}
