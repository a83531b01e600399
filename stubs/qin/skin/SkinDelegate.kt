// Stand-in for the maker's qin.skin library (SkinDelegate): the skin is the app's own resources; a name is
// looked up with Resources.getIdentifier in the app package.
package qin.skin

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

open class SkinDelegate(private val context: Context) : ISkinDelegate {

    override fun getDrawable(name: String, type: String): Drawable? {
        val id = context.resources.getIdentifier(name, type, context.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    /** A drawable of the app itself (the fallback of a skin attribute). */
    open fun getDrawable(@DrawableRes id: Int): Drawable = ContextCompat.getDrawable(context, id)!!
}
