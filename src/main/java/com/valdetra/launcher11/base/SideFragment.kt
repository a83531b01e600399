/*
 * Sizes a side panel so its height is split between a main area and two recent-apps spacers, and
 * shows or hides the all-apps view from a checkbox. When the view is created, initViews registers
 * a one-shot global-layout listener on the apps card. Once that card has a real size, the listener
 * reads the root view's size and resizes four child views through updateLayout. mSlideState holds
 * the all-apps state: the checkbox posts into it, and its observer pushes the value back to the
 * checkbox and to the all_apps visibility.
 */
package com.valdetra.launcher11.base

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import androidx.lifecycle.MutableLiveData
import com.valdetra.launcher11.R
import syu.base.BaseFragment

class SideFragment : BaseFragment(R.layout.car_side_layout) {
    val TAG = "Side"
    /**
     * Root view size captured in the first layout pass where the apps card has a non-zero size;
     * both stay 0 until then.
     */
    var mWidth: Int = 0
    var mHeight: Int = 0

    /**
     * Starts false, so the observer hides all_apps when it first becomes active.
     */
    val mSlideState = MutableLiveData<Boolean>(false)
    var appsLayout: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        val appsCard = requireView().findViewById<View>(R.id.apps_card)
        appsLayout = appsCard
        if (appsLayout != null) {
            val vto = appsLayout!!.viewTreeObserver
            // Size the panels once the apps card has been laid out
            vto?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Layout passes can run before the card is measured, so sizing waits for a
                        // positive size, and removing the listener makes the sizing run only once.
                        if (appsLayout!!.width > 0 && appsLayout!!.height > 0) {
                            appsLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                            mWidth = requireView().width
                            mHeight = requireView().height
                            val appSlide = requireView().findViewById<View>(R.id.all_apps_panel)
                            val minHeight =
                                resources.getDimensionPixelSize(R.dimen.music_album_size)
                            // The main area takes the root height minus the album-size dimension;
                            // for example, a 600 px root and a 160 px dimension give 440 px.
                            val mainHeight = mHeight - minHeight
                            updateLayout(
                                requireView().findViewById<View>(R.id.widgets_layout),
                                mWidth,
                                mainHeight
                            )
                            updateLayout(
                                requireView().findViewById<View>(R.id.all_apps),
                                mWidth,
                                mainHeight,
                                if (mSlideState.value == true) View.VISIBLE else View.GONE
                            )
                            // Both spacers get what the album-size height leaves after the
                            // all_apps_panel's own height: 160 px with a 40 px panel gives each
                            // 120 px.
                            updateLayout(
                                requireView().findViewById<View>(R.id.recent_apps_space),
                                mWidth,
                                minHeight - appSlide.height
                            )
                            updateLayout(
                                requireView().findViewById<View>(R.id.recent_apps_space1),
                                mWidth,
                                minHeight - appSlide.height
                            )
                        }
                    }
                }
            )
        }
        val slideChecker = requireView().findViewById<CheckBox>(R.id.all_apps_panel)
        slideChecker.let {
            // Tied to viewLifecycleOwner, so it stops with the view, and it only changes
            // visibility when that differs from the state. Setting isChecked to the value the box
            // already holds does not fire the change listener, so this does not loop back into
            // postValue.
            mSlideState.observe(viewLifecycleOwner) { state ->
                val allApps: View = requireView().findViewById<View>(R.id.all_apps)
                it.isChecked = state
                Log.e(
                    TAG,
                    "------------------observe ${state} - ${allApps.visibility}"
                )
                if (state && allApps.visibility == View.GONE) {
                    allApps.visibility = View.VISIBLE
                } else if (!state && allApps.visibility == View.VISIBLE) {
                    allApps.visibility = View.GONE
                }
            }
        }
        // Seeded before the listener is attached, so this initial set posts nothing.
        slideChecker.isChecked = mSlideState.value == true
        // postValue hands the value over asynchronously, and the observer applies it later on the
        // main thread.
        slideChecker.setOnCheckedChangeListener { buttonView, isChecked ->
            mSlideState.postValue(isChecked)
        }
    }

    fun updateLayout(
        view: View?,
        width: Int,
        height: Int,
        visible: Int = View.VISIBLE
    ) {
        // Writes into the view's existing layout params; if the parent is not a ViewGroup, the
        // view keeps the new params but gets no updateViewLayout call.
        if (view == null) return
        val layoutParams = view.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        (view.parent as? ViewGroup)?.updateViewLayout(view, layoutParams)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
