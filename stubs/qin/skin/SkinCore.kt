// Stand-in for the maker's qin.skin library (SkinCore): holds the current skin (skinDelegate) and the skin
// attributes registered per view; an attribute is applied when added and again whenever the skin changes.
// syu.base.BaseApp calls init(context) when the application starts (addSkinAttr also inits from its view).
package qin.skin

import android.content.Context
import android.view.View
import qin.skin.item.attr.base.DrawableSkinAttr
import java.util.WeakHashMap

class SkinCore private constructor() {
    private val attrs = WeakHashMap<View, MutableList<DrawableSkinAttr>>()
    private var delegate: SkinDelegate? = null
    private var app: Context? = null

    /** The current skin; assigning another one re-applies every registered attribute. */
    var skinDelegate: SkinDelegate
        get() = delegate ?: error("SkinCore.skinCore().init(context) has not been called")
        set(value) {
            delegate = value
            attrs.entries.toList().forEach { (view, list) -> list.toList().forEach { it.apply(view, value) } }
        }

    /** Uses the resources of [context]'s application as the skin (a new application starts afresh). */
    fun init(context: Context) {
        val application = context.applicationContext
        if (application === app) return
        app = application
        attrs.clear()
        delegate = SkinDelegate(application)
    }

    fun addSkinAttr(view: View, attr: DrawableSkinAttr) {
        init(view.context)
        val list = attrs.getOrPut(view) { mutableListOf() }
        if (list.none { it === attr }) list.add(attr)
        attr.apply(view, skinDelegate)
    }

    fun removeSkinAttr(view: View, attr: DrawableSkinAttr) {
        attrs[view]?.let { list ->
            list.removeAll { it === attr }
            if (list.isEmpty()) attrs.remove(view)
        }
    }

    companion object {
        private val core = SkinCore()

        @JvmStatic
        fun skinCore(): SkinCore = core
    }
}
