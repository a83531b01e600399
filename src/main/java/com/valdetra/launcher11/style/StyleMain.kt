/*
 * Hosts the launcher's main media screen: a source radio group, a media card with a child fragment
 * container (media_widget), and a side picture-in-picture card. Changes to MainModel.appId or the
 * Bluetooth connection state are debounced into checkRunner, which silently syncs the radio
 * selection to appId and lets fixFragment put the matching widget into media_widget. When the user
 * picks a radio button, onCheckedChanged maps it to an appId and asks AutoManager to open it.
 * While the fragment is resumed and not hidden, StyleModel.pipWindowShowing drives mObserver,
 * which fades the date and show-pip views and animates the media card's width. animatePipCard and
 * animateMediaCard share one AnimatorSet.
 */
package com.valdetra.launcher11.style

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.media.StyleBtMusicWidget
import com.valdetra.launcher11.style.media.StyleMediaWidget
import com.valdetra.launcher11.style.media.StyleMusicWidget
import com.valdetra.launcher11.style.media.StyleOnlineWidget
import com.valdetra.launcher11.style.media.StyleRadioWidget
import com.valdetra.launcher11.style.media.content.BtMusicContent
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.OnlineContent
import com.valdetra.launcher11.style.media.content.RadioContent
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.base.CardModel
import com.valdetra.launcher11.base.ExpandModel
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

import java.util.HashMap

import syu.base.BaseFragment
import syu.base.PipWindow
import syu.utils.MediaManager

/**
 * 卡片主界面
 */
class StyleMain : BaseFragment(R.layout.auto_style_host_main_01),
    RadioGroup.OnCheckedChangeListener {

    /**
     * The fragment that fixPage last showed in media_widget. It is compared by tag before each
     * swap.
     */
    private var currentFragment: Fragment? = null

    /**
     * Date view that mObserver fades in and shows while the pip window is showing, and fades out
     * and sets GONE otherwise.
     */
    private var llMainDate: View? = null
    /**
     * Button that requests the pip window by posting true, but only when pipWindowShowing
     * currently holds false. mObserver always fades it opposite to the date view.
     */
    private var ivShowPip: View? = null

    /**
     * 主界面 RadioGroup 选择
     * 根据 [MainModel.appId] 选择对应的 RadioButton
     *
     * @see MainModel.appId
     */
    private var mainRG: RadioGroup? = null

    /**
     * 副界面卡片
     */
    var pipCard: CardView? = null

    /**
     * 主界面卡片
     */
    private var mediaCard: CardView? = null

    /**
     * Both view models come from the provider on LauncherApplication.me, not from this fragment's
     * own scope, so their state does not depend on this fragment's lifecycle.
     */
    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }
    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }

    /**
     * Cache used by getFragment. Each name string maps to one instance for the life of this
     * object, so fragments found by tag in media_widget are reused rather than recreated.
     */
    private val mCards = HashMap<String, Fragment>()

    /**
     * Holds whichever card animation ran last. Starting either animation cancels the current one
     * and then replaces it.
     */
    private var animatorSet: AnimatorSet? = null
    private val mediaFocusManager: MediaManager by lazy {
        MediaManager.createManager(requireContext(), "Media")
    }
    private val mListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> }
    /**
     * Stays -1 until checkCardFragment or fixPage assigns it. openIdRunner only acts when it is
     * above 0.
     */
    private var mMediaType = -1
    /**
     * Toggles pipCard's width between auto_style_host_pip_width and 0 over 500 ms, choosing the
     * direction from the visibility read at the start. A visible card shrinks to 0, is set GONE
     * and reports GONE. A GONE card is made VISIBLE on start, grows to pip_width and reports
     * VISIBLE.
     */
    fun animatePipCard(callback: (Int) -> Unit) {
        if (pipCard == null) return
        animatorSet?.cancel()
        animatorSet = AnimatorSet()
        var start = resources.getDimension(R.dimen.auto_style_host_pip_width)
        var end = 0F
        // Captured once, so the listeners compare against the state before the animation even
        // after onAnimationStart changes it.
        val visibility = pipCard!!.visibility
        if (visibility != View.VISIBLE) {
            start = 0F
            end = resources.getDimension(R.dimen.auto_style_host_pip_width)
        }
        val animator = ValueAnimator.ofFloat(start, end)
        animator.addUpdateListener {
            // Every frame writes the animated width into layoutParams and asks the parent to
            // relayout the card.
            val layoutParams = pipCard!!.layoutParams
            layoutParams.width = (it.animatedValue as Float).toInt()
            (pipCard?.parent as? ViewGroup)?.updateViewLayout(pipCard!!, layoutParams)
        }
        animatorSet?.play(animator)
        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            // An Animator also calls onAnimationEnd after cancel(). This listener has no cancel
            // guard, so a superseded run still applies its final visibility and callback.
            override fun onAnimationEnd(animation: Animator) {
                if (visibility == View.VISIBLE) {
                    pipCard?.visibility = View.GONE
                    callback.invoke(View.GONE)
                } else {
                    callback.invoke(View.VISIBLE)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }
            }
        })
        // A positive start means the card is collapsing. That direction uses deceleration factor
        // 2; expanding uses the default factor.
        animatorSet?.interpolator =
            if (start > 0) DecelerateInterpolator(2F) else DecelerateInterpolator()
        animatorSet?.duration = 500
        animatorSet?.start()
    }

    /**
     * Resizes mediaCard between widgetWidth and fullWidth. Passing VISIBLE widens the card and
     * reports that pip is GONE; passing GONE narrows it and reveals pipCard in the freed space.
     * The callback gets (pip visibility, change): change is false when reported at the start or
     * when no resize is needed, and true after a completed resize.
     */
    private fun animateMediaCard(visibility: Int, callback: (visibility: Int, change: Boolean) -> Unit) {
        if (mediaCard == null) return
        animatorSet?.cancel()
        // animatePipCard and animateMediaCard share animatorSet, so starting either cancels
        // whatever the other is running.
        animatorSet = AnimatorSet()

        // 宽度 = widget 宽度 + 间距 + pip 宽度
        val widgetWidth = resources.getDimension(R.dimen.auto_style_host_widget_width)
        // Example: with widget 600, space 20 and pip 400 px, fullWidth is 1020. Passing VISIBLE
        // animates 600 to 1020, and passing GONE animates 1020 to 600.
        val fullWidth =
            widgetWidth + resources.getDimension(R.dimen.auto_style_host_space_min) + resources.getDimension(R.dimen.auto_style_host_pip_width)
        var fromWidth = fullWidth
        var toWidth = widgetWidth
        if (visibility == View.VISIBLE) {
            fromWidth = widgetWidth
            toWidth = fullWidth
        }
        // If the card is already at the target width, it reports the current pip visibility with
        // change=false and runs no animation.
        if (mediaCard!!.width == toWidth.toInt()) {
            callback.invoke(pipCard!!.visibility, false)
            return
        }
        val animator = ValueAnimator.ofFloat(fromWidth, toWidth)
        animator.addUpdateListener {
            val layoutParams = mediaCard!!.layoutParams
            layoutParams.width = (it.animatedValue as Float).toInt()
            (mediaCard?.parent as? ViewGroup)?.updateViewLayout(mediaCard!!, layoutParams)
        }
        animatorSet?.play(animator)
        animatorSet?.addListener(object : Animator.AnimatorListener {
            // Set by onAnimationCancel so that the onAnimationEnd Animator delivers after a cancel
            // does not report a resize that never finished.
            var isCancel = false

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isCancel) return
                if (visibility == View.VISIBLE) {
                    callback.invoke(View.GONE, true)
                } else {
                    callback.invoke(View.VISIBLE, true)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                isCancel = true
            }

            // Reports change=false first, which lets mObserver refresh child fragments before
            // resizing. When narrowing, it makes pipCard visible.
            override fun onAnimationStart(animation: Animator) {
                callback.invoke(pipCard!!.visibility, false)
                if (visibility == View.GONE) {
                    pipCard?.visibility = View.VISIBLE
                }
            }
        })
        // Any positive starting width selects the stronger deceleration factor.
        animatorSet?.interpolator =
            if (fromWidth > 0) DecelerateInterpolator(2F) else DecelerateInterpolator()
        animatorSet?.duration = 500
        animatorSet?.start()
    }

    /**
     * Binds the views and hooks up the show-pip button. Once the view is resumed, it registers
     * appId and Bluetooth observers on viewLifecycleOwner. Each change cancels any pending
     * checkRunner and reposts it after 100 ms, so a burst of changes triggers one check.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pipCard = view.findViewById(R.id.pip_app_card)
        mediaCard = view.findViewById(R.id.media_card)

        llMainDate = view.findViewById(R.id.ll_main_date)

        ivShowPip = view.findViewById(R.id.iv_show_pip)
        ivShowPip?.setOnClickListener {
            // postValue applies asynchronously on the main thread. A null value leaves the state
            // unchanged.
            if (StyleModel.pipWindowShowing.value == false) StyleModel.pipWindowShowing.postValue(
                true
            )
        }

        mainRG = view.findViewById(R.id.main_tab_layout)
        // The block runs when the view is first resumed. The observers it adds stay until the view
        // lifecycle ends.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            mainModel.appId.observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }

            bluetoothModel.isConnected().observe(viewLifecycleOwner) {
                mh?.removeCallbacks(checkRunner)
                mh?.postDelayed(checkRunner, 100)
            }
        }
    }

    /**
     * The pip observer is registered only while the fragment is both resumed and visible, matching
     * onResume. Re-observing makes LiveData redeliver the current value, so the cards animate to
     * the present state on show.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        } else if (isResumed) {
            StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
        }
    }

    /**
     * The check happens before the listener is attached, so restoring the selection does not call
     * onCheckedChanged and trigger openAppId.
     */
    override fun onResume() {
        super.onResume()
        // 选择主界面
        mainRG?.check(
            when (mainModel.appId.value) {
                // appId to button mapping. It must match checkRunner, onCheckedChanged and
                // fixPage. null, 10 and unknown ids fall back to music.
                8 -> R.id.main_style_media_music
                1 -> R.id.main_style_media_radio
                3 -> R.id.main_style_media_btav
                7 -> R.id.main_style_media_fm
                else -> R.id.main_style_media_music
            }
        )
        mainRG?.setOnCheckedChangeListener(this)
        if (!isHidden) StyleModel.pipWindowShowing.observe(viewLifecycleOwner, mObserver)
    }

    /**
     * The listener is removed before super.onPause, so later programmatic checks while paused
     * cannot open apps.
     */
    override fun onPause() {
        StyleModel.pipWindowShowing.removeObservers(viewLifecycleOwner)
        mainRG?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    /**
     * Reacts to pip showing (t). It fades the date and show-pip views over 300 ms, toggles
     * StyleHome.pipAppsBtn, and narrows or widens the media card. In the card callback,
     * change=true notifies the PipWindow in pip_content to hide or show. change=false re-registers
     * every PipWindow child and expands or closes visible children.
     */
    private val mObserver = object : Observer<Boolean> {

        var last = false
        override fun onChanged(t: Boolean) {
            val dateView = llMainDate!!
            dateView.animate().alpha(if (t) 1f else 0f).setDuration(300).withEndAction {
                dateView.visibility = if (t) View.VISIBLE else View.GONE
            }.start()
            val showPipView = ivShowPip!!
            showPipView.animate().alpha(if (t) 0f else 1f).setDuration(300).withEndAction {
                showPipView.visibility = if (t) View.GONE else View.VISIBLE
            }.start()
            if (t) StyleHome.pipAppsBtn?.visibility = View.VISIBLE else StyleHome.pipAppsBtn?.visibility = View.GONE
            // t true passes GONE, so the media card shrinks to widgetWidth and pipCard appears. t
            // false widens it back to fullWidth.
            animateMediaCard(visibility = if (t) View.GONE else View.VISIBLE) { visibility, change ->
                if (change) {
                    // Here visibility is the pip state that animateMediaCard reports once the
                    // resize finishes.
                    val fragment = currentShowFragment(childFragmentManager, R.id.pip_content)
                    (fragment as? PipWindow)?.run {
                        if (visibility == View.GONE) {
                            onHideWindow()
                        } else {
                            onShowWindow()
                        }
                    }
                } else {
                    childFragmentManager.fragments.forEach {
                        // show/hide 之后需要重新设置 PipWindow
                        if (it is PipWindow) LauncherApplication.me.mLauncherModel
                            .setPipWindow(it)
                        if (!it.isHidden) {
                            // Only children that are not hidden are adjusted. With pip hidden,
                            // CardModel children expand; with pip shown, ExpandModel children
                            // close.
                            if (!t && it is CardModel) {
                                it.expand()
                            } else if (t && it is ExpandModel) {
                                it.close()
                            }
                        }
                    }
                }
            }
            last = t
        }
    }

    /**
     * Instances returned by checkCardFragment. These are separate from the ones getFragment caches
     * by name.
     */
    private val mediaWidget = StyleMediaWidget()
    private val musicWidget = StyleMusicWidget()
    private val radioWidget = StyleRadioWidget()
    private val btavWidget = StyleBtMusicWidget()
    private val onlineWidget = StyleOnlineWidget()

    /**
     * 检查当前的显示是否正确，条件更改的时候重新检查并刷新显示内容
     */
    private val checkRunner: Runnable by lazy { Runnable {
        // Detaches the listener so the silent check cannot reach onCheckedChanged, then reattaches
        // it. When paused, it reposts itself every 200 ms until resumed, and only then runs
        // fixFragment.
        mainRG?.setOnCheckedChangeListener(null)
        mainRG?.check(
            when (mainModel.appId.value) {
                8 -> R.id.main_style_media_music
                1 -> R.id.main_style_media_radio
                3 -> R.id.main_style_media_btav
                7 -> R.id.main_style_media_fm
                else -> R.id.main_style_media_music
            }
        )
        mainRG?.setOnCheckedChangeListener(this)
        if (isResumed) fixFragment()
        else {
            mh?.removeCallbacks(this.checkRunner)
            mh?.postDelayed(this.checkRunner, 200)
        }
    } }

    /**
     * 检查当前的显示是否正确，条件更改的时候重新检查并刷新显示内容
     */
    internal fun fixFragment() {
        // Does nothing while a Bluetooth call is active. It replaces media_widget's content only
        // when the container is empty or holds a CardFragment; other fragments there are left in
        // place.
        if (bluetoothModel.isCalling().value == true) return
        val fragment = currentShowFragment(childFragmentManager, R.id.media_widget)
        val target = checkCardFragment()
        if (fragment == null || fragment is CardFragment) {
            replayContent(
                R.id.media_widget, target,
                enter = R.anim.fade_enter,
                exit = R.anim.fade_exit
            )
        }
    }

    /**
     * 根据当前应用检查并初始化对应的副界面对应的 Fragment
     */
    private fun checkCardFragment(): CardFragment {
        // A null appId becomes 0. appId 10 also requests the pip window.
        mMediaType = mainModel.appId.value ?: 0
        if (mMediaType == 10) StyleModel.pipWindowShowing.postValue(true)

        // Example: appId 3 selects btavWidget, and appId 10 selects mediaWidget even though 10 has
        // no radio button.
        return when (mainModel.appId.value) {
            8 -> musicWidget
            1 -> radioWidget
            3 -> btavWidget
            7 -> onlineWidget
            10 -> mediaWidget
            else -> musicWidget
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Reverse of the button mapping. Example: with appId at 8, tapping the radio button yields
        // 1 and calls openAppId(1); tapping the button for the active id does nothing.
        if (!isResumed) return
        // Unknown ids map to 0, and the appId > 0 test below drops them.
        val appId = when (checkedId) {
            R.id.main_style_media_music -> 8
            R.id.main_style_media_radio -> 1
            R.id.main_style_media_fm -> 7
            R.id.main_style_media_btav -> 3
            else -> 0
        }
        if (appId > 0 && (mainModel.appId.value == null || mainModel.appId.value!! != appId)) {
            AutoManager.requestInstance().openAppId(appId)
            // Audio focus is requested only when appId still reads 10 right after openAppId.
            if (mainModel.appId.value == 10) {
                mediaFocusManager.requestAudioFocus(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                    mListener
                )
            }
        }
    }

    /**
     * 根据传入的 appId 重新检查并替换副界面内容与主界面的 RadioButton 选择
     */
    private fun fixPage(appId: Int, byCheck: Boolean = false) {
        // Skipped during a Bluetooth call. It picks a fragment from the pip state: null picks
        // none, true picks a Style*Widget, false picks a *Content. With pip hidden, appId 10
        // requests the pip window and uses StyleMediaWidget.
        if (bluetoothModel.isCalling().value == true) return
        Log.i("StyleMainLog", "fixPage: " + appId + "  isCheck:" + byCheck)
        val showPip = StyleModel.pipWindowShowing.value
        val fragment = if (showPip == null) {
            null
        } else if (showPip) {
            when (appId) {
                1 -> getFragment("StyleRadioWidget")
                3 -> getFragment("StyleBtMusicWidget")
                7 -> getFragment("StyleOnlineWidget")
                8 -> getFragment("StyleMusicWidget")
                10 -> getFragment("StyleMediaWidget")
                else -> getFragment("StyleMusicWidget")
            }
        } else {
            when (appId) {
                1 -> getFragment("RadioContent")
                3 -> getFragment("BtMusicContent")
                7 -> getFragment("OnlineContent")
                8 -> getFragment("MusicContent")
                10 -> {
                    StyleModel.pipWindowShowing.postValue(true)
                    getFragment("StyleMediaWidget")
                }
                else -> getFragment("MusicContent")
            }
        }
        mMediaType = appId
        // byCheck defers opening the app through openIdRunner, debounced to 300 ms. Otherwise it
        // silently re-syncs the radio buttons to appId.
        if (byCheck) {
            mh?.removeCallbacks(this.openIdRunner)
            mh?.postDelayed(this.openIdRunner, 300)
        } else {
            val checkId = when (appId) {
                8 -> R.id.main_style_media_music
                1 -> R.id.main_style_media_radio
                3 -> R.id.main_style_media_btav
                7 -> R.id.main_style_media_fm
                10 -> null
                else -> R.id.main_style_media_music
            }
            mainRG?.apply {
                // appId 10 maps to null, so clearCheck leaves no button selected.
                if (checkId == null || checkedRadioButtonId != checkId) {
                    setOnCheckedChangeListener(null)
                    clearCheck()
                    if (checkId != null) (findViewById<RadioButton>(checkId)).isChecked = true
                    setOnCheckedChangeListener(this@StyleMain)
                }

            }
        }
        if (fragment != null) {
            Log.e("StyleMainLog", " mOnCheckedChangeListener from: $currentFragment  --- to : $fragment")

            // Tags are class simple names, so a swap happens only when the target class changes.
            // The first fragment is added directly.
            if (currentFragment?.tag != fragment.tag) {
                if (currentFragment == null) {
                    childFragmentManager.beginTransaction()
                        .add(R.id.media_widget, fragment, fragment.javaClass.simpleName)
                        .show(fragment)
                        .commit()
                } else {
                    changeFragment(currentFragment!!, fragment)
                }
                currentFragment = fragment
            }
        }
    }

    /**
     * Hides rather than removes the old fragment and adds the new one only if it is not attached,
     * so cached fragments keep their state across swaps.
     */
    private fun changeFragment(from: Fragment, to: Fragment) {
        val transaction = childFragmentManager.beginTransaction()
        if (childFragmentManager.fragments.contains(from)) transaction.hide(from)
        if (!childFragmentManager.fragments.contains(to)) transaction.add(
            R.id.media_widget,
            to,
            to.javaClass.simpleName
        )
        transaction.show(to).commit()
    }

    /**
     * Opens mMediaType when it is above 0 and differs from the current appId, requesting focus
     * under the same appId-10 condition as onCheckedChanged.
     */
    private val openIdRunner = Runnable {
        val appId = mainModel.appId.value
        Log.i("StyleMainLog", "appId:" + appId + "  " + "mMediaType:" + mMediaType)
        if (
            (mainModel.appId.value == null || mainModel.appId.value != mMediaType) && mMediaType > 0
        ) {
            AutoManager.requestInstance().openAppId(mMediaType)
            if (mainModel.appId.value == 10) {
                mediaFocusManager.requestAudioFocus(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                    mListener
                )
            }
        }
    }

    /**
     * 重新根据 [appId] 检查 RadioButton 的选择与副界面内容的显示
     */
    private val fixPageRunner = object : Runnable {
        // Retries every 200 ms until resumed. A null appId becomes 0, which fixPage treats as
        // music.
        override fun run() {
            if (isResumed) {
                val appId = mainModel.appId.value ?: 0
                Log.e("StylePageLog", " fixPageRunner  appId-- $appId")
                fixPage(appId)
            } else {
                mh?.removeCallbacks(this)
                mh?.postDelayed(this, 200)
            }
        }
    }

    /**
     * Creates fragments lazily by name. An unknown name gets a StyleMusicWidget cached under that
     * unknown name.
     */
    private fun getFragment(name: String): Fragment {
        if (mCards[name] == null) {
            val fragment = when (name) {
                "StyleMusicWidget" -> StyleMusicWidget()
                "StyleRadioWidget" -> StyleRadioWidget()
                "StyleBtMusicWidget" -> StyleBtMusicWidget()
                "StyleOnlineWidget" -> StyleOnlineWidget()
                "StyleMediaWidget" -> StyleMediaWidget()
                "MusicContent" -> MusicContent()
                "RadioContent" -> RadioContent()
                "BtMusicContent" -> BtMusicContent()
                "OnlineContent" -> OnlineContent()
                else -> StyleMusicWidget()
            }
            mCards[name] = fragment
        }
        return mCards[name]!!
    }
}
