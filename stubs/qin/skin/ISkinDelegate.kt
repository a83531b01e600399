// Stand-in for the maker's qin.skin library (ISkinDelegate): where skin drawables are looked up by name.
package qin.skin

import android.graphics.drawable.Drawable

interface ISkinDelegate {
    /** The skin's resource [name] of [type] (e.g. "drawable"), or null when the skin has none. */
    fun getDrawable(name: String, type: String): Drawable?
}
