/*
 * Shows a horizontal list of wallpaper thumbnails built from a string array resource. Tapping one
 * stores its title in a LiveData and previews the matching drawable in the ImageSwitcher. The set
 * button applies the stored drawable as the system wallpaper on an IO coroutine. Each bound list
 * item observes the LiveData to toggle its selected state. A receiver registered in onCreate and
 * unregistered in onDestroy watches for wallpaper changes and finishes the activity 300 ms after
 * one.
 */
package com.valdetra.launcher11

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.style.WallpaperData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.SimpleItemDecoration
import syu.recyclerview.ViewHolder

class WallpaperActivity : AppCompatActivity(), ViewSwitcher.ViewFactory {

    private var mSetWallpaper: TextView? = null
    var mWallpaper: ImageSwitcher? = null
    private var mWallpapersList: RecyclerView? = null

    private val nodeAdapter by lazy {
        NodeAdapter(true)
    }

    val appModel: AppViewModel by lazy {
        LauncherApplication.me.getViewModelProvider().get(AppViewModel::class.java)
    }

    private val wallpaperManager: WallpaperManager by lazy {
        getSystemService(WallpaperManager::class.java)
    }

    /**
     * Holds the drawable name of the current choice. It starts as "wallpaper_def", so the set
     * button works before any tap, and an item whose title is that name binds as selected.
     */
    var mWallpaperName = MutableLiveData<String>().apply {
        value = "wallpaper_def"
    }

    private val wallpaperChangeReceiver = WallpaperChangeReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wallpaper_activity)

        mSetWallpaper = findViewById(R.id.setup_wallpaper)

        mWallpaper = findViewById(R.id.home_wallpaper)
        // The factory must be set before any setImageResource call, because the switcher creates
        // its child views through makeView.
        mWallpaper?.setFactory(this)

        mWallpapersList = findViewById(R.id.wallpapers_list)
        mWallpapersList?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        mWallpapersList?.addItemDecoration(SimpleItemDecoration(null, 20, 24, 16, 24))
        mWallpapersList?.adapter = nodeAdapter
        mWallpapersList?.itemAnimator = DefaultItemAnimator().apply {
            addDuration = 250
            removeDuration = 250
        }

        mSetWallpaper?.setOnClickListener {
            mWallpaperName.value?.let {
                val wallpaperRes =
                    resources.getIdentifier(it, "drawable", packageName)
                // getIdentifier returns 0 when no drawable has that name, so an unknown name makes
                // the button do nothing.
                if (wallpaperRes > 0) {
                    // setResource runs off the main thread. This scope is not tied to the
                    // activity, so the call still completes after finish().
                    CoroutineScope(Dispatchers.IO).launch {
                        wallpaperManager.setResource(wallpaperRes)
                    }
                }
            }
        }

        val wallpapers = resources.getStringArray(R.array.wallpapers).map {
            WallpaperData(it)
        }
        // Each WallpaperData becomes a list node of the SelectItem class, replacing any previous
        // list contents.
        nodeAdapter.replace(Node.createNodesWithAdapter(wallpapers, SelectItem::class.java, nodeAdapter, this))

        // The preview starts on the same drawable that mWallpaperName starts with, so the preview
        // and the selection agree.
        val defWallpaper = resources.getIdentifier("wallpaper_def", "drawable", packageName)
        mWallpaper?.setImageResource(defWallpaper)

        // The broadcast arrives after any wallpaper change, including the one started by the set
        // button.
        registerReceiver(wallpaperChangeReceiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED))
    }

    // Closes the picker shortly after the system wallpaper has been changed.
    inner class WallpaperChangeReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (Intent.ACTION_WALLPAPER_CHANGED == intent?.action) {
                Log.e("Home-", "------------->>> ${intent?.action}")
                CoroutineScope(Dispatchers.Main).launch {
                    // Handler() takes the current thread's looper. That is the main looper here,
                    // because the coroutine runs on Dispatchers.Main.
                    Handler().postDelayed(Runnable {
                        finish()
                    }, 300)
                }
            }
        }
    }

    override fun onDestroy() {
        // This matches the registration in onCreate. Without it the destroyed activity's receiver
        // stays registered.
        unregisterReceiver(wallpaperChangeReceiver)
        super.onDestroy()
    }

    /**
     * Each switcher child has a black background and is stretched with FIT_XY to fill its frame.
     */
    override fun makeView(): View {
        val i = ImageView(this)
        i.setBackgroundColor(Color.BLACK)
        i.scaleType = ImageView.ScaleType.FIT_XY
        i.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return i
    }

    inner class SelectItem : Node<WallpaperData>() {

        override fun getViewType(): Int =
            R.layout.wallpaper_item_layout

        override fun onBindViewHolder(holder: ViewHolder) {
            // This clears the foreground first, so a recycled holder whose node has no data does
            // not keep the previous item's image.
            holder.setImageView(R.id.small_image, null)
            data?.let {
                val smallImage = resources.getIdentifier(it.smallTitle, "drawable", packageName)
                holder.setBackground(R.id.small_image, smallImage)
                holder.setImageView(R.id.small_image, R.drawable.wallpaper_background)
                // The selected state is set immediately as well as through the observer below. A
                // holder keeps one observer: the one of the item it showed before is removed.
                holder.setSelected(R.id.small_image, mWallpaperName.value == it.title)
                (holder.itemView.tag as? Observer<String>)?.let { old -> mWallpaperName.removeObserver(old) }
                // The observer is bound to the activity's lifecycle, so it is dropped when the
                // activity is destroyed. Example: if a holder showed item A and is then bound to
                // B, a kept A observer would mark the holder selected whenever A's title is
                // chosen.
                val observer = Observer<String> { name ->
                    holder.setSelected(R.id.small_image, name == it.title)
                }
                holder.itemView.tag = observer
                mWallpaperName.observe(this@WallpaperActivity, observer)
            }
        }

        override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
            data?.let {
                // postValue delivers later on the main thread, so the selection highlights update
                // after this click returns. The preview below updates at once.
                mWallpaperName.postValue(it.title)

                val wallpaperRes = resources.getIdentifier(it.title, "drawable", packageName)
                mWallpaper?.setImageResource(wallpaperRes)
            }
        }
    }
}
