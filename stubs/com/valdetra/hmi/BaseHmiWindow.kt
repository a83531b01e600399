// Stand-in for the web vehicle HMI library's (com.valdetra.hmi) base fragment: its view is one
// HmiWebView (mWebView, kept for the fragment's life and destroyed in onDestroy) and it offers a
// main-thread Handler (mH). It registers nothing itself: a subclass loads the page and registers
// itself with InfoManager to receive the page's Info events in onReceive.
package com.valdetra.hmi

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

open class BaseHmiWindow : Fragment(), InfoManager.JsInfoReceiver {
    var mWebView: HmiWebView? = null
        private set
    var mH: Handler? = Handler(Looper.getMainLooper())
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = mWebView ?: HmiWebView(inflater.context).also { mWebView = it }
        (webView.parent as? ViewGroup)?.removeView(webView)
        return webView
    }

    override fun onDestroy() {
        mH?.removeCallbacksAndMessages(null)
        mH = null
        mWebView?.destroy()
        mWebView = null
        super.onDestroy()
    }

    override fun onReceive(info: Info) {}
}
