package com.valdetra.launcher11

import android.content.Intent
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.valdetra.launcher11.style.IGoApps
import syu.base.BaseFragment

/**
 * The home activity. Its layout (chosen by screen width) holds one root fragment: Host, StyleHost,
 * StyleContainer1600x720 or StyleContainer1920x720.
 */
class MainActivity : AppCompatActivity() {
    private var hostTop = false
    private var alreadyOnHome = false

    private val rootFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.root_fragment)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null && intent?.action == Intent.ACTION_ALL_APPS) {
            // The pages exist only after the first layout, so the apps page is opened then.
            val decor = window.decorView
            decor.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    decor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    decor.post { (rootFragment as? IGoApps)?.gotoApps() }
                }
            })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == Intent.ACTION_ALL_APPS) {
            (rootFragment as? IGoApps)?.gotoApps()
        }
    }

    /** Back goes to the root fragment; a launcher never closes on Back. */
    override fun onBackPressed() {
        (rootFragment as? BaseFragment)?.onBackPressed()
    }

    /** True while a container rests on its home page. */
    fun isHostTop(): Boolean = hostTop

    fun setHostTop(top: Boolean) {
        hostTop = top
    }

    fun startWallpaperActivity() {
        startActivity(Intent(this, WallpaperActivity::class.java))
    }

    /** Whether the home screen (rather than an app in the pip window) has the focus. */
    fun setAlreadyOnHome(onHome: Boolean) {
        alreadyOnHome = onHome
    }
}
