/*
 * Hosts the expanded media page, which swaps a content fragment inside R.id.media_content
 * according to an integer media type (8, 1, 3, 7 or 10). The type comes from mainModel.appId
 * through checkMediaType, is applied by setType on view creation, on resume and on unhide, and is
 * changed by the tab RadioGroup through fixPage. While bluetoothModel reports a call, the tabs are
 * not clickable and the mediaType setter keeps its old value. When a call ends, fixPageRunner runs
 * after a delay and brings the checked tab and the content back in line with appId. The
 * checked-change listener is detached around every programmatic check, so that restoring a tab
 * does not call fixPage again.
 */
package com.valdetra.launcher11.style.media

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.CardFragment
import com.valdetra.launcher11.style.ExpandFragment
import com.valdetra.launcher11.style.StyleFragment
import com.valdetra.launcher11.style.StyleModel
import com.valdetra.launcher11.style.media.content.BtMusicContent
import com.valdetra.launcher11.style.media.content.MusicContent
import com.valdetra.launcher11.style.media.content.OnlineContent
import com.valdetra.launcher11.style.media.content.RadioContent
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.bt.BluetoothModel
import com.valdetra.manger.module.main.MainModel

class MediaExpand : ExpandFragment(R.layout.auto_style_host_media_expand) {

    companion object {
        /**
         * A single shared instance, created the first time the companion is accessed.
         */
        val me = MediaExpand()
    }

    // The media type is kept unchanged while a call is in progress
    override var mediaType: Int = 0
        set(value) {
            if (field != value) {
                // A null isCalling value counts as no call, so the new value is stored.
                field = if (bluetoothModel.isCalling().value == true) field else value
            }
        }

    private var radioGroup: RadioGroup? = null
    /**
     * Content used for type 10. When it is null, setType posts pipWindowShowing true instead of
     * swapping content.
     */
    private var thirdContent: StyleFragment? = null
    /**
     * Starts true. close() clears it, so a second close() returns early.
     */
    override var isExpand: Boolean = true
    private var musicContent: StyleFragment = MusicContent()
    private var radioContent: StyleFragment = RadioContent()
    private var btMusicContent: StyleFragment = BtMusicContent()
    private var onlineContent: StyleFragment = OnlineContent()


    val mainModel: MainModel by lazy {
        LauncherApplication.me.getViewModelProvider()[MainModel::class.java]
    }

    private val bluetoothModel: BluetoothModel by lazy {
        LauncherApplication.me.getViewModelProvider()[BluetoothModel::class.java]
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.e("Qin", " onViewCreated goto type  -- " + mediaType)

        radioGroup = view.findViewById(R.id.tab_layout)
        // During a call the four media tabs stop taking clicks, which matches the mediaType setter
        // refusing changes.
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            radioGroup?.findViewById<RadioButton>(R.id.style_media_music)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_radio)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_btav)?.isClickable = !it
            radioGroup?.findViewById<RadioButton>(R.id.style_media_fm)?.isClickable = !it
        }
        // The fm tab is shown only when the online_enable resource is true.
        view.findViewById<View>(R.id.style_media_fm)
            .setVisibility(if (resources.getBoolean(R.bool.online_enable)) View.VISIBLE else View.GONE)
        // checkMediaType must run first so that setType reads the refreshed mediaType.
        checkMediaType()
        setType(mediaType)
        view.findViewById<View?>(R.id.style_media_eq)?.setOnClickListener {
            AutoManager.requestInstance().mainController.sendCmd(0x85, 0x221)
        }
        // Once a call ends, resync the selected tab with the current app
        bluetoothModel.isCalling().observe(viewLifecycleOwner) {
            if (!it) {
                // Removing any pending fixPageRunner before posting keeps one resync queued, run
                // 200 ms after the call ends.
                mh?.removeCallbacks(fixPageRunner)
                mh?.postDelayed(fixPageRunner, 200)
            }
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Detaching while hidden keeps later programmatic checks from reaching fixPage.
            radioGroup?.setOnCheckedChangeListener(null)
        } else {
            checkMediaType()
            setType(mediaType)
            // Types 8 and 10 both check the music tab, because they fall to the else branch. The
            // listener is attached only after check(), so this check does not trigger fixPage.
            radioGroup?.check(
                when (mediaType) {
                    1 -> R.id.style_media_radio
                    3 -> R.id.style_media_btav
                    7 -> R.id.style_media_fm
                    else -> R.id.style_media_music
                }
            )
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
        }

    }

    override fun onResume() {
        Log.e("Qin", " onResume goto type  -- " + mediaType)
        super.onResume()
        checkMediaType()
        setType(mediaType)
        radioGroup?.check(
            when (mediaType) {
                1 -> R.id.style_media_radio
                3 -> R.id.style_media_btav
                7 -> R.id.style_media_fm
                else -> R.id.style_media_music
            }
        )
        radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
    }

    override fun onPause() {
        // Mirrors onResume: the listener is attached only while resumed.
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    override fun close() {
        if (!isExpand) return
        isExpand = false
        // The card returned for the current type is started in place of this fragment with fade
        // animations.
        cardFragment()?.apply {
            startFragmentWithAnimator(
                this@MediaExpand, this,
                R.anim.fade_enter, R.anim.fade_exit
            )
        }

    }

    override fun cardFragment(): CardFragment? {
        checkMediaType()
        // Cards are created lazily, one per type, and stored in mCards. For example, type 3 builds
        // a StyleBtMusicWidget only on the first call, and later calls reuse it.
        if (super.cardFragment() == null) {
            when (mediaType) {
                8 -> mCards.put(
                    mediaType,
                    StyleMusicWidget()
                )

                1 -> mCards.put(
                    mediaType,
                    StyleRadioWidget()
                )

                3 -> mCards.put(
                    mediaType,
                    StyleBtMusicWidget()
                )

                7 -> mCards.put(
                    mediaType,
                    StyleOnlineWidget()
                )

                10 -> mCards.put(
                    mediaType,
                    StyleMediaWidget()
                )
            }
        }
        return super.cardFragment()
    }


    private fun setType(type: Int) {
        Log.e("Home", " setType goto type $type -- last: $mediaType")
        // Unknown types fall back to music content. Type 10 uses thirdContent, which may be null.
        val content: StyleFragment? = when (type) {
            8 -> musicContent
            1 -> radioContent
            3 -> btMusicContent
            7 -> onlineContent
            10 -> thirdContent
            else -> musicContent
        }
        if (content == null) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        content?.let {
            replayContent(
                R.id.media_content, it,
                R.anim.fade_enter, R.anim.fade_exit
            )
        }
    }


    val mOnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            Log.e("Home", "------- $group  $checkedId ${R.id.style_media_music} ${R.id.style_media_radio} ${R.id.style_media_btav}")
            val id = when (checkedId) {
                // Tab ids map to types 8, 1, 3 and 7. Any other id gives 0, and fixPage(0) opens
                // no app and only posts pipWindowShowing.
                R.id.style_media_music -> 8
                R.id.style_media_radio -> 1
                R.id.style_media_btav -> 3
                R.id.style_media_fm -> 7
                else -> 0
            }
            fixPage(id)
        }


    private fun checkMediaType(): Int {
        // During a call the current type is kept. Otherwise appId is used, with 8 when it is null.
        // Any value outside 8, 1, 3, 7 and 10 is normalised to 8, so an appId of 5 gives 8.
        val type = if (bluetoothModel.isCalling().value == true) mediaType
        else {
            mainModel.appId.value ?: 8
        }
        val newType = when (type) {
            8 -> 8
            1 -> 1
            3 -> 3
            7 -> 7
            10 -> 10
            else -> 8
        }
        Log.e("Home", " goto type $newType  -- $mediaType")
        if (newType != mediaType) {
            // The write goes through the setter, so it is dropped if a call started after the type
            // was read.
            mediaType = newType
        } else {
            // An unchanged type 10 posts pipWindowShowing again on every check.
            if (mediaType == 10) StyleModel.pipWindowShowing.postValue(true)
        }
        return newType

    }

    private val fixPageRunner = Runnable {
        // Only appId values 7, 1, 3 and 8 select a tab. Others, including 10, leave the tabs
        // untouched and skip reattaching the listener.
        val value = mainModel.appId.value ?: 0
        val id = when (value) {
            7 -> {
                R.id.style_media_fm
            }

            1 -> {
                R.id.style_media_radio
            }

            3 -> {
                R.id.style_media_btav
            }

            8 -> {
                R.id.style_media_music
            }

            else -> null
        }
        id?.let {
            radioGroup?.apply {
                // The content is refreshed only when the checked tab differs. check() runs with
                // the listener detached so that fixPage is called exactly once.
                if (checkedRadioButtonId != it) {
                    setOnCheckedChangeListener(null)
                    check(it)
                    // This appId equals mainModel.appId.value, so fixPage skips openAppId and only
                    // swaps the content.
                    fixPage(mainModel.appId.value ?: 0)
                }
            }
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
        }
    }

    fun fixPage(appId: Int) {
        Log.e("Home", " fixPage from: $appId")
        val content: StyleFragment? = when (appId) {
            7 -> {
                onlineContent
            }

            1 -> {
                radioContent
            }

            3 -> {
                btMusicContent

            }

            8 -> {
                musicContent
            }

            else -> null
        }
        // An app is opened only for a positive id that differs from the current appId. The
        // mediaType update still passes through the call guard in the setter.
        if (appId > 0 && mainModel.appId.value != appId) {
            AutoManager.requestInstance().openAppId(appId)
            if (appId != mediaType) {
                mediaType = appId
            }
        }
        if (content == null) {
            StyleModel.pipWindowShowing.postValue(true)
        }
        content?.let {
            // Unlike setType, this exits with fast_exit.
            replayContent(
                R.id.media_content,
                it, R.anim.fade_enter, R.anim.fast_exit
            )
        }
    }


}
