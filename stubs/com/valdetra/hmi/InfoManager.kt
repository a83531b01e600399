// Stand-in for the web vehicle HMI library (com.valdetra.hmi): connects an HMI page to its receiver.
// registerJsInfoReceiver adds a JavaScript interface named "hmi" to the WebView; the page calls
// hmi.post(event, value) and the receiver gets Info(event, value) on the main thread.
package com.valdetra.hmi

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.WeakHashMap

class InfoManager private constructor() {
    interface JsInfoReceiver {
        fun onReceive(info: Info)
    }

    /** The object the page sees as `hmi`. */
    class JsBridge internal constructor(@Volatile internal var receiver: JsInfoReceiver?) {
        private val main = Handler(Looper.getMainLooper())

        @JavascriptInterface
        fun post(event: String, value: String) {
            main.post { receiver?.onReceive(Info(event, value)) }
        }
    }

    private val bridges = WeakHashMap<WebView, JsBridge>()

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun registerJsInfoReceiver(webView: WebView, receiver: JsInfoReceiver) {
        val bridge = JsBridge(receiver)
        bridges.put(webView, bridge)?.receiver = null
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, JS_NAME)
    }

    fun unregisterJsInfoReceiver(webView: WebView, receiver: JsInfoReceiver) {
        val bridge = bridges[webView] ?: return
        if (bridge.receiver !== receiver) return
        bridge.receiver = null
        bridges.remove(webView)
        webView.removeJavascriptInterface(JS_NAME)
    }

    companion object {
        const val JS_NAME = "hmi"
        private val manager = InfoManager()

        @JvmStatic
        fun getManager(): InfoManager = manager
    }
}
