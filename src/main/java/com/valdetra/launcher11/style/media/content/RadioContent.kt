/*
 * Shows the tuned radio station (frequency, band, title, icon and a favourite checkbox) with
 * prev/next controls and a list of either the band's presets or the city's favourites. LiveData
 * observers on the radio and main models react to tuning, band, area and city changes. Most of the
 * work is debounced through main-thread Handler posts of channelsChanged, updateTitle and
 * UpdateListForIndex, so a burst of updates collapses into one rebuild. mChannels holds the preset
 * stations built from the model's SparseIntArray and is cleared on band or area change, while
 * lastPosition tracks the highlighted row. The radio group's listener is attached only while
 * resumed and shown, and isSync keeps checks made by the band observer from sending a band change
 * back to the controller.
 */
package com.valdetra.launcher11.style.media.content

import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.StyleFragment
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.main.MainModel
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station
import com.valdetra.radio.provider.RadioProviderUtils
import com.valdetra.utils.ActivityUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Implements the click and long-click listeners for the prev/next buttons, and UpdateIcon so
 * RadioRes can push icons while this fragment is registered.
 */
class RadioContent : StyleFragment(R.layout.auto_style_radio_content), View.OnClickListener,
    View.OnLongClickListener, LauncherApplication.UpdateIcon {
    /**
     * Latest bitmap delivered by onUpdate while registered with RadioRes.
     */
    private var mFreqIcon: Bitmap? = null
    internal var mRadioTitle: TextView? = null
    private var mRadioFreq: TextView? = null
    private var mBandUnit: TextView? = null
    private var mBandName: TextView? = null
    internal var mFavorite: CheckBox? = null
    private var radioPrev: ImageView? = null
    private var radioNext: ImageView? = null
    internal var radioIcon: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var radioGroup: RadioGroup? = null

    /**
     * Favourites query started by updateList; it is cancelled before each new query, so only the
     * latest result reaches the adapter.
     */
    private var job: Job? = null

    /**
     * Every use goes through ?., so when no controller is returned the prev/next buttons do
     * nothing.
     */
    private val radioCtr by lazy { AutoManager.requestInstance().radioController }
    /**
     * Fetched through the application object's viewModelProvider, not through this fragment.
     */
    private val radioModel by lazy {
        LauncherApplication.me.viewModelProvider.get(
            RadioModel::class.java
        )
    }
    private val mainModel by lazy {
        LauncherApplication.me.viewModelProvider.get(
            MainModel::class.java
        )
    }

    /**
     * The debounced runnables in onViewCreated and the band listener are posted here;
     * removeCallbacks before each post keeps at most one pending copy of each.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Holds RadioItem rows built from mChannels or StationItem rows from the favourites query;
     * each rebuild replaces the whole list.
     */
    internal val mAdapter = NodeAdapter()

    /**
     * Set by the band observer; it chooses which channel LiveData channelsChanged reads and which
     * way the band tabs switch.
     */
    private var isFmBand = true

    /**
     * Preset stations for the current band in first-seen order, so indices here are adapter
     * positions for lastPosition. Cleared on band or area change, otherwise updated in place.
     */
    private val mChannels: ArrayList<Station> = ArrayList()

    /**
     * Rebuilds presets from the current band's channel array, then clears one changed flag, FM
     * checked first. postValue is asynchronous, so the observers receive the false value later and
     * ignore it.
     */
    internal val channelsChanged = Runnable {
        if (isFmBand) {
            val channels = radioModel.mFmChannels.value
            if (channels != null) updateChannels(channels)
        } else {
            val channels = radioModel.mAmChannels.value
            if (channels != null) updateChannels(channels)
        }
        if (radioModel.fmChannelsChanged.value == true) {
            radioModel.fmChannelsChanged.postValue(false)
        } else if (radioModel.amChannelsChanged.value == true) {
            radioModel.amChannelsChanged.postValue(false)
        }
    }

    /**
     * Lazy, so the same instance is registered in onViewCreated and unregistered in onDestroyView.
     * On each change it logs the queried local-assert stations and reschedules the preset rebuild
     * and the title refresh 300 ms later, so a burst of notifications yields one of each.
     */
    private val handleLocalAssert by lazy {
        object : ContentObserver(mh) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                Log.e("Home-", "----Radio onChange")
                val stations = RadioProviderUtils.queryLocalAssert(requireContext().contentResolver)
                for (station in stations) {
                    Log.e("Home-", "----Local Assert station: ${station}")
                }
                mh?.removeCallbacks(channelsChanged)
                mh?.postDelayed(channelsChanged, 300L)
                mh?.removeCallbacks(updateTitle)
                mh?.postDelayed(updateTitle, 300L)
            }

            /**
             * The base implementation calls the one-argument onChange, so this overload also ends
             * in the reschedule above.
             */
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
            }
        }
    }

    /**
     * Looks up the record for the tuned frequency and current city, with "DEF" when no city is
     * set, and fills title, icon and favourite box. The checked-change listener is reattached only
     * when a record exists, so with none the box stays unchecked and inert.
     */
    internal val updateTitle = Runnable {
        val freq = radioModel.mFreq.value
        val city = mainModel.city.value ?: "DEF"
        Log.e("radio", "0000 -----  updateTitle ------")
        // Detach the listener so that setting the checked state below doesn't write back
        mFavorite?.setOnCheckedChangeListener(null)
        RadioRes.require().handleRadio(freq, city) { rs, icon ->
            // A late answer for an earlier frequency or city is dropped, so its station's flag
            // never reaches the listener of the station tuned now.
            if (freq != radioModel.mFreq.value || city != (mainModel.city.value ?: "DEF")) return@handleRadio
            mRadioTitle?.text = rs?.title ?: ""
            radioIcon?.setImageBitmap(icon)
            mFavorite?.isChecked = rs?.favorite ?: false
            if (rs != null) {
                // A toggle writes the flag into the record captured for this frequency and stores
                // it through the provider.
                mFavorite?.setOnCheckedChangeListener { button, select ->
                    rs.favorite = select
                    RadioProviderUtils.update(requireContext().contentResolver, rs)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        radioPrev = view.findViewById(R.id.style_radio_prev)
        radioNext = view.findViewById(R.id.style_radio_next)

        radioPrev?.setOnClickListener(this)
        radioPrev?.setOnLongClickListener(this)

        radioNext?.setOnClickListener(this)
        radioNext?.setOnLongClickListener(this)

        radioIcon = view.findViewById(R.id.style_radio_icon)
        mBandName = view.findViewById(R.id.style_radio_band)
        mBandUnit = view.findViewById(R.id.style_radio_unit)
        mRadioTitle = view.findViewById(R.id.style_radio_title)
        mRadioFreq = view.findViewById(R.id.style_radio_freq_title)
        recyclerView = view.findViewById(R.id.style_radio_list)
        radioGroup = view.findViewById(R.id.radioGroup)
        mFavorite = view.findViewById(R.id.style_radio_favorite)

        recyclerView?.apply {
            layoutManager = JLinearLayoutManager(context)
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
            // A recycled row shows no item, so the item it showed stops observing on the next change.
            setRecyclerListener { holder -> holder.itemView.tag = null }
        }

        // Tapping the icon starts an explicit-package radio intent through
        // ActivityUtils.startActivitySafely.
        radioIcon?.setOnClickListener {
            val intent = Intent("com.valdetra.radio").apply {
                setPackage("com.valdetra.media")
            }
            ActivityUtils.startActivitySafely(requireContext(), intent)
        }

        // Finds the preset row that matches both the new channel id and the current frequency. A
        // match sets isChannelSelected; with no match, postUpdateList(-1, false) only cancels a
        // pending redraw.
        radioModel.mChannel.observe(viewLifecycleOwner) { channel ->
            var current = -1
            for (i in 0 until mChannels.size) {
                if (channel != null && mChannels[i].id == channel && mChannels[i].freq == radioModel.mFreq.value) {
                    current = i
                    isChannelSelected = true
                    break
                }
            }
            postUpdateList(current, false)
        }

        // A new area discards the built presets; the adapter keeps its rows until the next
        // updateChannels replaces them.
        radioModel.mArea.observe(viewLifecycleOwner) {
            mChannels.clear()
        }

        // Same match as the channel observer, checked against the new frequency; channel records
        // whether any preset row matched.
        radioModel.mFreq.observe(viewLifecycleOwner) { freq ->
            var current = -1
            var channel = false
            for (i in 0 until mChannels.size) {
                if (freq != null && mChannels[i].freq == freq && mChannels[i].id == radioModel.mChannel.value) {
                    current = i
                    channel = true
                    break
                }
            }
            // When the playing frequency stops or starts matching a preset row, the row at
            // lastPosition is redrawn, and a newly matching row is redrawn and becomes
            // lastPosition. With no match (-1) lastPosition is kept.
            if (isChannelSelected != channel) {
                postUpdateList(current, true)
                isChannelSelected = channel
            } else {
                postUpdateList(current, false)
            }
            // Frequency text and unit change at once, while the title lookup waits 150 ms so rapid
            // tuning triggers one lookup.
            mRadioFreq?.text = RadioUtils.freq2Text(freq)
            mBandUnit?.text = RadioUtils.unitOfFreq(freq)
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 150L)
        }

        // A band change discards the old band's presets before the delayed rebuild. The group
        // follows the band unless the favourites tab is checked, which is left as is.
        radioModel.mBand.observe(viewLifecycleOwner) { band ->
            mChannels.clear()
            isFmBand = RadioUtils.isFm(band)
            mBandName?.text = if (isFmBand) "FM" else "AM"
            radioGroup?.let { group ->
                if (group.checkedRadioButtonId != R.id.radio_list_favorites) {
                    val fmOrAm = if (isFmBand) R.id.radio_list_band_fm else R.id.radio_list_band_am
                    // The band changed from outside: the check below must not switch the band again
                    isSync = group.checkedRadioButtonId != fmOrAm
                    // RadioGroup.check does not call the listener when the id is already checked,
                    // so isSync is set only when this check will change the selection.
                    group.check(fmOrAm)
                }
            }
            // The 150 ms delay lets a band change and the channel-array updates that follow it
            // produce one rebuild.
            mHandler.removeCallbacks(channelsChanged)
            mHandler.postDelayed(channelsChanged, 150L)
        }

        // Only a true value schedules a rebuild; the false that channelsChanged posts back is
        // ignored.
        radioModel.fmChannelsChanged.observe(viewLifecycleOwner) {
            if (it) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300L)
            }
        }

        radioModel.amChannelsChanged.observe(viewLifecycleOwner) {
            if (it) {
                mHandler.removeCallbacks(channelsChanged)
                mHandler.postDelayed(channelsChanged, 300L)
            }
        }

        // A city change rebinds every row and repeats the title lookup for the new city.
        mainModel.city.observe(viewLifecycleOwner) {
            Log.e("radio", "------------->>>  mainModel.city.observe :  $it")
            mAdapter.notifyDataSetChanged()
            mHandler.removeCallbacks(updateTitle)
            mHandler.postDelayed(updateTitle, 300L)
        }
        // Registered for this exact URI, with descendant URIs excluded; the matching unregister is
        // in onDestroyView.
        requireContext().contentResolver.registerContentObserver(
            Uri.parse("content://com.valdetra.radio/local_assert"),
            false,
            handleLocalAssert
        )
    }

    /**
     * Adapter position of the highlighted preset row; reset to 0 by updateList, set by
     * updateChannels and UpdateListForIndex.
     */
    var lastPosition: Int = 0
    /**
     * Whether the tuned frequency last matched a preset row; the frequency observer compares
     * against it to force a redraw when that changes.
     */
    private var isChannelSelected = false
    /**
     * The single pending list redraw; postUpdateList replaces it rather than queueing another.
     */
    private var updateListForIndex: UpdateListForIndex? = null
    /**
     * True between a check made by the band observer and the listener call it triggers; cleared at
     * the end of each listener call and on resume or show.
     */
    private var isSync = false
    /**
     * A user tap on the other band asks the controller to switch, and the band observer then
     * rebuilds the list. A tap on the active band, or a synced check, reloads that band's presets
     * after 50 ms. The favourites tab loads the city's favourites.
     */
    private val mOnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener { radioGroup, checkedId ->
            if (checkedId == R.id.radio_list_band_fm) {
                if (!isFmBand && !isSync) {
                    AutoManager.requestInstance().radioController?.toBand(0x10000)
                } else {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50L)
                }
            } else if (checkedId == R.id.radio_list_band_am) {
                if (isFmBand && !isSync) {
                    AutoManager.requestInstance().radioController?.toBand(0)
                } else {
                    mHandler.removeCallbacks(channelsChanged)
                    mHandler.postDelayed(channelsChanged, 50L)
                }
            } else if (checkedId == R.id.radio_list_favorites) {
                updateList()
            }
            if (isSync)
                isSync = false
        }

    /**
     * Cancels any pending redraw, then schedules one 300 ms later only when forced or when a valid
     * index differs from lastPosition (&& binds tighter than ||). With lastPosition 2, index 5
     * posts; index 2 or -1 posts nothing unless forced.
     */
    private fun postUpdateList(changedIndex: Int, force: Boolean = false) {
        updateListForIndex?.let { mHandler.removeCallbacks(it) }
        updateListForIndex = null
        if (force || changedIndex >= 0 && lastPosition != changedIndex) {
            updateListForIndex = UpdateListForIndex(changedIndex).also {
                mHandler.postDelayed(it, 300L)
            }
        }
    }

    /**
     * postUpdateList leaves force at false, so run always redraws the old row and moves
     * lastPosition only to a valid, different index. With lastPosition 2 and index 5, rows 2 and 5
     * redraw and lastPosition becomes 5; with index -1, only row 2 redraws.
     */
    inner class UpdateListForIndex(private val changedIndex: Int, val force: Boolean = false) : Runnable {
        override fun run() {
            mAdapter.notifyItemChanged(lastPosition)
            if (force || changedIndex >= 0 && lastPosition != changedIndex) {
                mAdapter.notifyItemChanged(changedIndex)
                lastPosition = changedIndex
            }
        }
    }

    /**
     * Merges the band's channel array into mChannels (key: UI index, value: frequency) and
     * rebuilds the adapter. It returns at once while favourites are shown, so that list is not
     * overwritten.
     */
    private fun updateChannels(array: SparseIntArray) {
        if (radioGroup?.checkedRadioButtonId == R.id.radio_list_favorites) return
        for (i in 0 until array.size()) {
            val index = array.keyAt(i)
            val freq = array.valueAt(i)
            // Entries with a zero or negative frequency are skipped.
            if (freq > 0) {
                val id = RadioUtils.indexUi2Local(index) - if (RadioUtils.isFmFreq(freq)) 0 else 18
                // Six stations per area, FM areas start at 65536
                val area = when {
                    // An index of exactly 65536 takes this first branch. For id 13, 13 / 6 = 2
                    // gives area 65538 here, or 2 in the next branch.
                    index >= 65536 && index <= 131072 -> 65536 + id / 6
                    index >= 0 && index <= 65536 -> 0 + id / 6
                    else -> 65536
                }
                Station(id, index, freq, area).apply {
                    Log.e(
                        "radio",
                        "----------------------------------->> index: $id  freq: $freq  ---- ${this}"
                    )
                    // Equality follows Station's equals; an equal entry is swapped for the new
                    // object at the same position, so row order stays stable.
                    if (mChannels.contains(this)) {
                        val indexOf = mChannels.indexOf(this)
                        mChannels.removeAt(indexOf)
                        mChannels.add(indexOf, this)
                    } else {
                        mChannels.add(this)
                    }
                }
            }
        }
        // Sets lastPosition to the row matching the tuned channel and frequency; with no match,
        // lastPosition and isChannelSelected keep their old values.
        for (i in 0 until mChannels.size) {
            if (radioModel.mChannel.value != null && mChannels[i].id == radioModel.mChannel.value && mChannels[i].freq == radioModel.mFreq.value) {
                lastPosition = i
                isChannelSelected = true
                break
            }
        }
        val items = Node.createNodesWithAdapter(mChannels, RadioItem::class.java, mAdapter)
        mAdapter.replace(items)
        Log.e("radio", "------------->>>  mChannels size: ${mChannels.size}   array size: ${array.size()}")
    }

    /**
     * Replaces the list with the city's favourites. The adapter is emptied and lastPosition reset
     * at once, so the list stays blank until the query returns.
     */
    fun updateList() {
        job?.cancel()
        job = null
        mAdapter.clear()
        lastPosition = 0
        // The query runs off the main thread and belongs to this view, so it is cancelled with it.
        val resolver = requireContext().contentResolver
        job = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val list = RadioProviderUtils.favoritesByCity(resolver, mainModel.city.value ?: "DEF")
            withContext(Dispatchers.Main) {
                val items = Node.createNodesWithAdapter(list, StationItem::class.java, mAdapter)
                mAdapter.replace(items)
            }
        }
    }

    /**
     * A short tap calls the controller's prevStation or nextStation; the long press below calls
     * the seek variants instead.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.style_radio_prev -> {
                radioCtr?.prevStation()
            }

            R.id.style_radio_next -> {
                radioCtr?.nextStation()
            }
        }
    }

    /**
     * Returns true only for the two buttons, which consumes the long press so no click follows;
     * any other view returns false.
     */
    override fun onLongClick(v: View?): Boolean {
        when (v?.id) {
            R.id.style_radio_prev -> {
                radioCtr?.seekPrevStation()
            }

            R.id.style_radio_next -> {
                radioCtr?.seekNextStation()
            }

            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Called by RadioRes only between registration on resume or show and removal on pause or hide.
     */
    override fun onUpdate(icon: Bitmap) {
        mFreqIcon = icon
    }

    /**
     * While hidden, the group listener is detached so that checks set by the band observer cannot
     * switch the band. On show, isSync is cleared as on resume, so the first tap acts as a user
     * tap, the listener is reattached and the title is refreshed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            RadioRes.require().removeUpdateRadioIconHandler(this)
            radioGroup?.setOnCheckedChangeListener(null)
        } else {
            RadioRes.require().addUpdateRadioIconHandler(this)
            isSync = false
            radioGroup?.setOnCheckedChangeListener(mOnCheckedChangeListener)
            updateTitle.run()
        }
    }

    /**
     * Registers for icons and refreshes the title before the base onResume. The listener is
     * reattached after the band observer may have changed the check, and favourites are queried
     * again when that tab is checked.
     */
    override fun onResume() {
        RadioRes.require().addUpdateRadioIconHandler(this)
        updateTitle.run()
        super.onResume()
        radioGroup?.let {
            isSync = false
            it.setOnCheckedChangeListener(mOnCheckedChangeListener)
            if (it.checkedRadioButtonId == R.id.radio_list_favorites)
                updateList()
        }
    }

    /**
     * Counterpart of onResume: with the listener detached, checks made by the band observer while
     * paused cannot switch the band.
     */
    override fun onPause() {
        RadioRes.require().removeUpdateRadioIconHandler(this)
        radioGroup?.setOnCheckedChangeListener(null)
        super.onPause()
    }

    /**
     * Removes the lazy observer instance registered in onViewCreated before the view is torn down.
     */
    override fun onDestroyView() {
        requireContext().contentResolver.unregisterContentObserver(handleLocalAssert)
        super.onDestroyView()
    }
}
