// Stand-in for the web vehicle HMI library's (com.valdetra.hmi) page view: a WebView that loads the HMI
// page and sends it values by calling the page's JavaScript function onHmiMessage(key, value).
package com.valdetra.hmi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class HmiWebView(context: Context) : WebView(context) {
    private val sent = LinkedHashMap<String, String>()

    init {
        settings.javaScriptEnabled = true
        setBackgroundColor(Color.TRANSPARENT)
    }

    /** Loads the page at url (e.g. file:///android_asset/hmi/index.html). */
    fun loadData(url: String) = loadUrl(url)

    /** Calls onHmiMessage(key, value) on the page; callback gets the script's result. */
    fun sendMessage2JsScript(key: String, value: String, callback: ((String?) -> Unit)? = null) {
        sent[key] = value
        val script = "window.onHmiMessage && window.onHmiMessage(${JSONObject.quote(key)}, ${JSONObject.quote(value)})"
        evaluateJavascript(script) { callback?.invoke(it) }
    }

    /** The last value sent under key. */
    fun lastSent(key: String): String? = sent[key]
}
