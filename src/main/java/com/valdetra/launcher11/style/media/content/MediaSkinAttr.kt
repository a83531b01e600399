/*
 * Chooses the media button's skin drawable from the online player's state and shows it, starting
 * it when it is a frame animation. The SkinDelegate overload sets resTitle and defId from the
 * presenter before handing off to the base class. The Drawable overload puts the result on the
 * view.
 */
package com.valdetra.launcher11.style.media.content

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.valdetra.launcher11.R

import qin.skin.SkinDelegate
import qin.skin.item.attr.base.DrawableSkinAttr

class MediaSkinAttr(
    private val content: OnlineContent,
    drawableId: Int
) : DrawableSkinAttr(defId = drawableId) {

    /**
     * Only an ImageView receives the drawable. An AnimationDrawable is started so the loading
     * animation runs instead of showing a still first frame.
     */
    override fun apply(view: View, newDrawable: Drawable) {
        if (view is ImageView) {
            view.setImageDrawable(newDrawable)
        }
        val animDrawable = if (newDrawable is AnimationDrawable) {
            newDrawable
        } else null
        Log.e("Online", " >>>>>>>  00 mSkinAttr apply : $animDrawable ")
        if (newDrawable is AnimationDrawable) {
            newDrawable.start()
        }
    }

    /**
     * State 1 selects the loading animation. Otherwise the play icon shows while stopped and the
     * pause icon while playing, e.g. isPlaying true gives icon_style_media_pause. Both fields are
     * set before super.apply runs.
     */
    override fun apply(view: View, delegate: SkinDelegate) {
        // state 1: online stream is loading
        if (content.globalOnline.onlineState == 1) {
            resTitle = "online_loading_anim"
            defId = R.drawable.online_loading_anim
        } else {
            val playing = content.globalOnline.isPlaying
            resTitle = if (!playing) "icon_style_media_play" else "icon_style_media_pause"
            defId = if (!playing) R.drawable.icon_style_media_play else R.drawable.icon_style_media_pause
        }
        super.apply(view, delegate)

    }


}
