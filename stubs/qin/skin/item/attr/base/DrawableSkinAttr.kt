// Stand-in for the maker's qin.skin library (DrawableSkinAttr): a drawable of a view that follows the skin.
// resTitle names the skin drawable; defId is the app drawable used when the skin has none (or no name is set).
package qin.skin.item.attr.base

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import qin.skin.SkinDelegate

open class DrawableSkinAttr(resTitle: String? = null, @DrawableRes defId: Int) {
    var resTitle: String? = resTitle
    var defId: Int = defId

    fun setAttr(resTitle: String?, @DrawableRes defId: Int) {
        this.resTitle = resTitle
        this.defId = defId
    }

    /** Puts the resolved drawable on the view: the image of an ImageView, else the background. */
    open fun apply(view: View, newDrawable: Drawable) {
        if (view is ImageView) view.setImageDrawable(newDrawable) else view.background = newDrawable
    }

    open fun apply(view: View, delegate: SkinDelegate) {
        apply(view, getResult(delegate))
    }

    /** The skin drawable named resTitle, else the drawable defId. */
    fun getResult(delegate: SkinDelegate): Drawable =
        resTitle?.let { delegate.getDrawable(it, "drawable") } ?: delegate.getDrawable(defId)
}
