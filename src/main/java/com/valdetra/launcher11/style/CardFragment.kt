package com.valdetra.launcher11.style

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.base.CardModel
import com.valdetra.launcher11.style.media.MediaExpand
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel
import syu.base.BaseFragment

/**
 * A media card of StyleMain's media_widget. [getBindId] is the appId it shows; [expand] swaps the
 * card for the expanded media view (MediaExpand) on that source.
 */
abstract class CardFragment(layoutId: Int) : BaseFragment(layoutId), CardModel {

    abstract fun getBindId(): Int

    val bluetoothModel: BluetoothModel
        get() = LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]

    val mainModel: MainModel
        get() = LauncherApplication.me.getViewModelProvider()[MainModel::class.java]

    override fun expand() {
        val expanded = expandFragment()
        expanded.mediaType = getBindId()
        expanded.isExpand = true
        // Closing the expanded view brings this card back.
        expanded.mCards[getBindId()] = this
        startFragmentWithAnimator(this, expanded, R.anim.fade_enter, R.anim.fade_exit)
    }

    override fun expandFragment(): ExpandFragment = MediaExpand.me
}
