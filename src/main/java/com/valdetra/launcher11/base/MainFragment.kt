/*
 * Drives the home widget area: a header slot holding a media control bar and a main slot holding a
 * matching browser. It watches MainModel.appId to swap both child fragments and sync the mode
 * radio group. User taps on that group ask AutoManager to open an app, and an isSwitching flag
 * keeps the two directions from echoing each other. A slide-state LiveData shows or hides the main
 * slot, and a one-shot layout listener sizes the card and slot once the widget layout has a real
 * size.
 */
package com.valdetra.launcher11.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData

import com.valdetra.launcher.media.MediaController
import com.valdetra.launcher.media.MediaManager
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.bt.BtAvControlBar
import com.valdetra.launcher11.music.MusicBrowser
import com.valdetra.launcher11.music.MusicControlBar
import com.valdetra.launcher11.radio.RadioBrowser
import com.valdetra.launcher11.radio.RadioControlBar
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel

import syu.base.BaseFragment

/**
 * 主页小组件区域
 * 展开/收缩小组件
 */
class MainFragment : BaseFragment(R.layout.main_content_layout) {

    val TAG = "Main"

    /**
     * Whether the main widget slot is shown; starts false, and the observer in initViews turns
     * each change into a visibility change.
     */
    val mSlideState = MutableLiveData<Boolean>().apply { value = false }

    var widgetsLayout: LinearLayout? = null
    var modeGroup: RadioGroup? = null

    /**
     * Size of the fragment root, captured on the first layout pass where the widget layout is
     * non-empty; zero until then.
     */
    var mWidth = 0
    var mHeight = 0
    /**
     * True while an appId-driven update runs and for 100 ms after it, so the check changes it
     * causes don't call openAppId again.
     */
    var isSwitching = false;


    val mHandler = Handler(Looper.getMainLooper())

    /**
     * Resolved lazily from the application's ViewModelProvider, so every caller of that provider
     * gets the same MainModel instance.
     */
    private val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(view) {
            // Must run first, because modeGroup has to be set before the check-change listener is
            // attached below.
            initViews()

            //绑定模型
            mainModel.appId.observe(viewLifecycleOwner) {
                Log.e(TAG, "------  TO AppId: $it Media: ${MediaManager.mMediaApp.value} ")

                // Set before modeGroup.check runs, so the check-change listener sees it and does
                // not send the same id back to AutoManager.
                isSwitching = true
                // Id 1 selects radio, 3 BtAv, 8 music and 10 the third-party controller; any other
                // value falls back to the music bar and browser and clears the mode selection.
                when (it) {
                    1 -> {
                        replayController(RadioControlBar.me)
                        replayContent(RadioBrowser.me)
                        modeGroup?.check(R.id.mode_radio)
                    }
                    3 -> {
                        // A new BtAvControlBar is built on each call, unlike the shared .me
                        // instances, so the identity check in replayController never matches and
                        // the header is always replaced.
                        replayController(BtAvControlBar())
                        replayContent(EmptyFragment.me)
                        // postValue queues the hide for a later main-thread pass instead of
                        // applying it inside this callback.
                        mSlideState.postValue(false)
                        modeGroup?.check(R.id.mode_btav)
                    }
                    8 -> {
                        replayController(MusicControlBar.me)
                        replayContent(MusicBrowser.me)
                        modeGroup?.check(R.id.mode_music)
                    }
                    10 -> {
                        replayController(MediaController.me)
                        replayContent(EmptyFragment.me)
                        mSlideState.postValue(false)
                        modeGroup?.check(R.id.mode_third)
                    }
                    else -> {
                        replayController(MusicControlBar.me)
                        replayContent(MusicBrowser.me)
                        modeGroup?.clearCheck()
                    }
                }

                //清除AppId回调时标记
                mHandler.postDelayed({
                    isSwitching = false
                }, 100)
            }

            //模式选择按钮回调
            modeGroup?.setOnCheckedChangeListener { group, checkedId ->
                val id = when (checkedId) {
                    R.id.mode_btav -> 3
                    R.id.mode_music -> 8
                    R.id.mode_radio -> 1
                    R.id.mode_third -> 10
                    else -> -1
                }
                // Only a user-driven change to a different id asks for a switch; tapping music
                // while appId is already 8 does nothing.
                if (!isSwitching && id > 0 && mainModel.appId.value != id) {
                    AutoManager.requestInstance().openAppId(id)
                }
            }
        }

        // On each pipApp change, checks whether that package has a launcher activity in the maps
        // category, and makes all four mode buttons clickable only if it does.
        LauncherApplication.me.pipApp.observe(viewLifecycleOwner) {
            childFragmentManager.findFragmentById(R.id.pip_content)

            val pm = requireContext().packageManager
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addCategory(Intent.CATEGORY_APP_MAPS)
            intent.setPackage(it.componentName.packageName)
            // An empty result, meaning no matching activity in that package, makes isCheckable
            // false and blocks taps on every mode button.
            val reInfo = pm.queryIntentActivities(intent, 0)
            val isCheckable = reInfo.size > 0

            Log.e(TAG, "------  TO PIP: ${reInfo.size}  isCheckable: $isCheckable")
            // isClickable only governs touch input; the appId observer can still check these
            // buttons in code.
            requireView().findViewById<RadioButton>(R.id.mode_music).apply {
                isClickable = isCheckable
            }
            requireView().findViewById<RadioButton>(R.id.mode_btav).apply {
                isClickable = isCheckable
            }
            requireView().findViewById<RadioButton>(R.id.mode_radio).apply {
                isClickable = isCheckable
            }
            requireView().findViewById<RadioButton>(R.id.mode_third).apply {
                isClickable = isCheckable
            }
        }
    }

    /**
     * 设置媒体控制
     */
    private fun replayController(fragment: Fragment) {
        // Skips the transaction when this same instance already sits in the header, so repeated
        // appId values don't replay the open transition.
        if (childFragmentManager.findFragmentById(R.id.widget_header) === fragment) return
        // commitAllowingStateLoss lets the swap run even after state has been saved, at the cost
        // of it not being kept in that saved state.
        childFragmentManager.beginTransaction()
            .replace(R.id.widget_header, fragment)
            .setReorderingAllowed(true)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss()
    }

    private fun replayContent(fragment: Fragment) {
        // Same identity-guarded replace as replayController, applied to the main slot.
        if (childFragmentManager.findFragmentById(R.id.widget_main) === fragment) return
        childFragmentManager.beginTransaction()
            .replace(R.id.widget_main, fragment)
            .setReorderingAllowed(true)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commitAllowingStateLoss()
    }


    private fun initViews() {
        // Cached here for the layout listener; modeGroup is shared with the appId observer and the
        // check listener.
        widgetsLayout = requireView().findViewById<LinearLayout>(R.id.widget_layout)
        modeGroup = requireView().findViewById<RadioGroup>(R.id.widget_modes)

        //在布局初步后获得宽高
        widgetsLayout?.viewTreeObserver
            ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (widgetsLayout!!.width > 0 && widgetsLayout!!.height > 0) {
                        widgetsLayout?.viewTreeObserver
                            ?.removeOnGlobalLayoutListener(this)

                        // Size comes from the fragment root; the header height is subtracted so
                        // main_card and widget_main fill the space below it. For example, an
                        // 800x480 root with a 100 px header gives both views 800x380.
                        mWidth = requireView().width
                        mHeight = requireView().height
                        val headerHeight = requireView().findViewById<View>(R.id.widget_header).height


                        updateLayout(
                            requireView().findViewById<View>(R.id.main_card),
                            mWidth,
                            mHeight - headerHeight
                        )


                        updateLayout(
                            requireView().findViewById<View>(R.id.widget_main),
                            mWidth,
                            mHeight - headerHeight,
                            if (mSlideState.value == true) View.VISIBLE else View.GONE
                        )
                    }
                }
            })

        // Changes visibility only when it differs from the requested state, so a repeated false
        // leaves an already hidden slot as it is.
        mSlideState.observe(viewLifecycleOwner) {
            val view = requireView().findViewById<View>(R.id.widget_main)

            Log.e(TAG, "------------------observe $it - ${view.visibility}")
            if (it && view.visibility == View.GONE) {
                view.visibility = View.VISIBLE
            } else if (!it && view.visibility == View.VISIBLE) {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * A null view is ignored; otherwise the view's own layout params get the new width and height
     * in place, and its parent, when it is a ViewGroup, applies them through updateViewLayout.
     */
    fun updateLayout(view: View?, width: Int, height: Int, visibility: Int = View.VISIBLE) {
        view?.let {
            val layoutParams = it.layoutParams
            layoutParams.width = width
            layoutParams.height = height
            (it.parent as? ViewGroup)?.updateViewLayout(it, layoutParams)
        }
    }
}
