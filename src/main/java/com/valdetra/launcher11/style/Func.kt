package com.valdetra.launcher11.style

import android.view.View
import androidx.annotation.DrawableRes
import java.util.function.Consumer

/**
 * A device function row of StyleExtra: the app [pkg], its icon (skin drawable [skinName], else
 * [defIcon]), a status line ([msgSpan] when set, else [msg]) and the [action] of a tap.
 */
class Func(
    val pkg: String,
    msg: String?,
    val skinName: String,
    @DrawableRes val defIcon: Int,
    val action: Consumer<View>
) {
    var msgSpan: CharSequence? = null

    /** Setting the plain text drops an earlier span. */
    var msg: String? = msg
        set(value) {
            field = value
            msgSpan = null
        }
}
