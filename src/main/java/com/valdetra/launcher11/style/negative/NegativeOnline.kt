/*
 * Shows the online radio player in a card: station title and details, a logo, and a play button
 * whose icon is driven by the skin system. The fragment creates its own MediaPresenter for the
 * radio service and listens to it between onResume and onPause, while the play icon is chosen from
 * the application-wide presenter's state. Every state or online change, and each resume, reapplies
 * mSkinAttr to the play view, so the icon shows the loading animation, play or pause. Station text
 * and logo come from RadioRes, looked up by the source path.
 */
package com.valdetra.launcher11.style.negative

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.player.IPlayer
import com.valdetra.media.service.MediaPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import qin.skin.SkinCore
import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr
import syu.base.BaseFragment

class NegativeOnline : BaseFragment(R.layout.style_negative_online), MediaPresenter.OnPlayStateChangedListener, IPlayer.OnlineCallback {
    var playView: ImageView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var mOnline: MediaPresenter? = null
    var onlineState = 0
    /**
     * The skin core is fetched on first use, at the earliest in onViewCreated.
     */
    val mSkinCore: SkinCore by lazy {
        SkinCore.skinCore()
    }

    private val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    // Play button icon follows the global online player: loading animation, play or pause.
    private val mSkinAttr: DrawableSkinAttr =
        object : DrawableSkinAttr(defId = R.drawable.icon_style_media_play) {
            // Animated drawables such as the loading animation are started here, since setting one
            // on the view does not run it.
            override fun apply(view: View, newDrawable: Drawable) {
                if (view is ImageView) {
                    view.setImageDrawable(newDrawable)
                }
                if (newDrawable is AnimationDrawable) {
                    newDrawable.start()
                }
            }

            override fun apply(view: View, delegate: SkinDelegate) {
                // State 1 on the global presenter selects the loading animation; any other state
                // picks play or pause from isPlaying. resTitle and defId are set before
                // super.apply, so that call runs with the choice for the current state.
                if (1 == globalOnline.onlineState) {
                    resTitle = "online_loading_anim"
                    defId = R.drawable.online_loading_anim
                } else {
                    val isPlaying = globalOnline.isPlaying
                    Log.e("Online", "NegativeOnline apply <<  $isPlaying ")
                    resTitle = if (!isPlaying) "icon_style_media_play" else "icon_style_media_pause"
                    defId = if (!isPlaying) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
                }
                super.apply(view, delegate)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mIcon = view.findViewById(R.id.media_icon)
        if (mIcon != null) {
            mIcon!!.setOnClickListener { v: View? ->
                val intent = Intent("com.valdetra.online")
                intent.setPackage("com.valdetra.media")
                startActivity(intent)
            }
        }
        if (null != playView) {
            // Registering with the skin core lets skin changes reapply this attribute to the play
            // view.
            mSkinCore.addSkinAttr(playView!!, mSkinAttr)
        }
        mOnline = MediaPresenter(requireContext(), "com.valdetra.media.online.OnlineRadioService", requireView().findViewById(R.id.media_play_pause), requireView().findViewById(R.id.media_next),
                requireView().findViewById(R.id.media_prev))
    }

    override fun onResume() {
        if (mOnline != null) mOnline!!.registerOnPlayStateChangedListener(this)
        if (mOnline != null) mOnline!!.registerOnlineCallback(this)
        super.onResume()
        // Reapplied after resuming, so the icon catches up with state changes that happened while
        // the listeners were off.
        if (null != playView) {
            mSkinAttr.apply(playView!!, mSkinCore.skinDelegate)
        }
    }

    override fun onPause() {
        if (mOnline != null) mOnline!!.unregisterOnPlayStateChangedListener(this)
        if (mOnline != null) mOnline!!.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, source: MediaSource?) {
        Log.e("Online", "NegativeOnline onChanged <<" + (source is RadioSource) + ">>" + isPlaying + "  " + source + " ")
        // Reapplies 100 ms later on the main thread. If mh is null, this update is
        // skipped.
        mh?.postDelayed({
            CoroutineScope(Dispatchers.Main).launch {
                if (null != playView) {
                    mSkinAttr.apply(playView!!, mSkinCore.skinDelegate)
                }
            }
        }, 100)
        // Text and logo are filled from whatever RadioRes returns for the source path. With no
        // match, the title falls back to the online default and each missing detail becomes an
        // empty string, so country "X" with no local or type gives "X" followed by two spaces.
        RadioRes.require().handleOnline(source?.path) { mediaSource, bmp ->
            if (null != titleView) {
                titleView!!.text = mediaSource?.title ?: getString(R.string.mode_online_title)
            }
            if (null != artistView) {
                artistView!!.text = (mediaSource?.country ?: "") + " " + (mediaSource?.local ?: "") + " " + (mediaSource?.type ?: "")
            }
            if (mIcon != null) mIcon!!.setImageBitmap(bmp)
        }
    }

    /**
     * Both arguments are ignored; the icon is rebuilt from the global presenter's current state.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        if (null != playView) {
            mSkinAttr.apply(playView!!, mSkinCore.skinDelegate)
        }
    }

    companion object {
        const val TAG = "NegativeMusic"
    }
}
