/*
 * Runs a launcher card for online radio playback, wiring its play, next and previous buttons to a
 * MediaPresenter bound to a radio service and showing the station title, details and icon. While
 * resumed it receives play-state and online-state callbacks, which update the text, refresh the
 * icon and re-skin the play button. The play button's drawable is chosen by a skin attribute that
 * reads the application-wide online presenter each time it is applied, not the fragment's own
 * presenter. Listeners are added in onResume and removed in onPause, so callbacks only arrive
 * between those two calls.
 */
package com.valdetra.launcher11.style.media

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.StyleModel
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

class StyleOnlineWidget : CardFragment(R.layout.auto_style_host_media), MediaPresenter.OnPlayStateChangedListener,
    IPlayer.OnlineCallback {

    override fun getBindId(): Int {
        return 7
    }

    internal var playView: ImageView? = null
    internal var titleView: TextView? = null
    internal var artistView: TextView? = null
    var mIcon: ImageView? = null
    private var mSeekBar: SeekBar? = null
    private var mOnline: MediaPresenter? = null
    private var expand: ImageView? = null
    /**
     * The getter re-reads the application's presenter on every access, so the skin attribute
     * always sees the current shared state rather than mOnline.
     */
    internal val globalOnline: MediaPresenter
        get() = LauncherApplication.me.onlinePresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playView = view.findViewById(R.id.media_play_pause)
        titleView = view.findViewById(R.id.media_title)
        artistView = view.findViewById(R.id.media_artist)
        mSeekBar = view.findViewById(R.id.media_progress)
        mIcon = view.findViewById(R.id.media_icon)
        expand = view.findViewById(R.id.media_expand)

        // Attaches mSkinAttr to the play button through the skin core, so skin changes re-apply
        // the state-dependent drawable.
        playView?.let {
            mSkinCore.addSkinAttr(it, mSkinAttr)
        }

        // Tapping expand posts false to pipWindowShowing; postValue hands the value to observers
        // on the main thread later, not at once.
        expand?.setOnClickListener {
            StyleModel.pipWindowShowing.postValue(false)
        }
        mIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.online")
            intent.setPackage("com.valdetra.media")
            startActivity(intent)
        }

        // The progress bar is disabled and hidden for this card.
        mSeekBar?.isEnabled = false
        mSeekBar?.visibility = View.GONE

        // Built here, after the views exist, so the presenter is ready before onResume registers
        // listeners on it.
        mOnline = MediaPresenter(
            requireContext(), "com.valdetra.media.online.OnlineRadioService",
            requireView().findViewById(R.id.media_play_pause),
            requireView().findViewById(R.id.media_next),
            requireView().findViewById(R.id.media_prev)
        )

        // During a call the expand button stops taking clicks; tying the observer to
        // viewLifecycleOwner ends updates when the view is destroyed.
        bluetoothModel.isCalling.observe(viewLifecycleOwner) { isCalling ->
            expand?.let {
                it.isClickable = !isCalling
            }
        }
    }

    override fun onResume() {
        mOnline?.registerOnPlayStateChangedListener(this)
        mOnline?.registerOnlineCallback(this)
        super.onResume()

        // Replays the shared presenter's current song through onChanged so the card catches up on
        // changes missed while paused; play state defaults to false when mOnline is null.
        LauncherApplication.me.onlinePresenter.playingSong?.let { song ->
            onChanged(mOnline?.isPlaying ?: false, song)
        }
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    override fun onPause() {
        mOnline?.unregisterOnPlayStateChangedListener(this)
        mOnline?.unregisterOnlineCallback(this)
        super.onPause()
    }

    override fun onChanged(isPlaying: Boolean, song: MediaSource?) {
        Log.e("Online", "Online onChanged <<${song is RadioSource}>>$isPlaying  $song ")
        mh?.let {
            // The play button is re-skinned 100 ms later, from the global presenter's state. If mh
            // is null, this refresh is skipped.
            it.postDelayed({
                // The skin is applied inside a Main-dispatcher coroutine, so the view is touched
                // on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    playView?.let {
                        mSkinAttr.apply(it, mSkinCore.skinDelegate)
                    }
                }
            }, 100)
        }

        // handleOnline resolves the song path to a station and calls back with its source and
        // bitmap; missing fields become empty strings, so country "DE", no local and type "pop"
        // gives "DE  pop".
        mIcon?.let { icon ->
            RadioRes.require().handleOnline(song?.path) { source, bmp ->
                icon.setImageBitmap(bmp)
                titleView?.let {
                    val title = source?.title ?: getString(R.string.mode_online_title)
                    it.text = title
                }
                val country = source?.country ?: ""
                val local = source?.local ?: ""
                val type = source?.type ?: ""
                artistView?.text = "$country $local $type"
            }
        }
    }

    /**
     * Both arguments are ignored; mSkinAttr reads the state itself from globalOnline.
     */
    override fun onlineChanged(source: RadioSource?, state: Int) {
        playView?.let {
            mSkinAttr.apply(it, mSkinCore.skinDelegate)
        }
    }

    /**
     * Created lazily, on first use in onViewCreated.
     */
    val mSkinCore by lazy {
        SkinCore.skinCore()
    }

    internal val mSkinAttr = object : DrawableSkinAttr(
        defId = R.drawable.icon_style_media_play
    ) {
        // Any AnimationDrawable is started even when the view is not an ImageView.
        override fun apply(view: View, newDrawable: Drawable) {
            if (view is ImageView) {
                view.setImageDrawable(newDrawable)
            }
            (newDrawable as? AnimationDrawable)?.start()
        }

        // Loading takes precedence over play state; otherwise a paused player shows the play icon
        // and a playing one the pause icon, and super.apply then works from the updated resTitle
        // and defId.
        override fun apply(view: View, delegate: SkinDelegate) {
            // Online state 1 shows the loading animation instead of play/pause
            if (globalOnline.getOnlineState() == 1) {
                resTitle = "online_loading_anim"
                defId = R.drawable.online_loading_anim
            } else {
                val isPlaying = globalOnline.isPlaying
                if (!isPlaying) {
                    resTitle = "icon_style_media_play"
                    defId = R.drawable.icon_style_media_play
                } else {
                    resTitle = "icon_style_media_pause"
                    defId = R.drawable.icon_style_media_pause
                }
            }
            super.apply(view, delegate)
        }
    }

    companion object {
        val TAG = "StyleOnlineWidget"
    }
}
