/*
 * Shows one RadioStation as a list row in the same layout as RadioItem, filled the same way from
 * RadioRes. Only the frequency is tracked: a single forever-observer on mFreq highlights the row
 * while the model's frequency equals the station's. Each bind tags the row with this item, so a
 * stale observer or callback can recognise that the row now belongs to another item. A click
 * switches the tuner's band from the stored frequency and then tunes to that frequency.
 */
package com.valdetra.launcher11.style.media.content

import android.util.Log
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.utils.RadioRes
import com.valdetra.manger.AutoManager
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.RadioStation
import com.valdetra.utils.Utils

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class StationItem : Node<RadioStation>() {
    private var viewHolder: ViewHolder? = null
    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

    override fun getViewType(): Int = R.layout.style_radio_item_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        // Holders are reused, so the highlight starts off and freqChanged sets it from the model's
        // value when it is registered.
        holder.itemView.isSelected = false
        // Only the frequency observer is used here; channel is not tracked. An item whose holder
        // was rebound to another item, or recycled (RadioContent), removes its observer on the
        // next change.
        radioModel.mFreq.removeObserver(freqChanged)
        // The tag and viewHolder must be set before observeForever, because LiveData delivers its
        // current value immediately and freqChanged drops itself unless the tag matches.
        holder.itemView.tag = this
        viewHolder = holder
        val data = getData()
        if (data != null) {
            radioModel.mFreq.observeForever(freqChanged)
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(data.freq!!))
            holder.setTextView(R.id.music_item_unit,
                data.freq?.let { RadioUtils.unitOfFreq(it) } ?: "")
            val city = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : $city")
            // As in RadioItem, the city is read once per bind, and the callback checks the tag
            // before it writes to the row.
            RadioRes.require().handleRadio(data.freq, city ?: "DEF") { station, bitmap ->
                // A holder rebound meanwhile shows another station and keeps its own texts.
                if (holder.itemView.tag !== this) return@handleRadio
                holder.setTextView(R.id.music_item_artist, station?.title ?: "")
                holder.setVisibility(R.id.music_item_artist,
                    if (station?.title.isNullOrEmpty()) View.GONE else View.VISIBLE)
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
        }
    }

    /**
     * The band is sent first, and the frequency only after the 200 ms Utils.sleep, so the band
     * change is issued ahead of the tune.
     */
    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        val data = getData()
        if (data != null) {
            // 65536 selects the FM band, 0 the AM band
            AutoManager.requestInstance().radioController?.toBand(
                if (RadioUtils.isFmFreq(data.freq!!)) 65536 else 0)
            Utils.sleep(200L)
            AutoManager.requestInstance().radioController?.toFreq(data.freq!!)
        }
    }

    /**
     * Compares the emitted value with the station frequency, null included. An equal value selects
     * the row and any other value deselects it. When the row's tag no longer points at this item,
     * the observer removes itself instead.
     */
    private val freqChanged = object : Observer<Int> {
        override fun onChanged(freq: Int?) {
            if (viewHolder?.itemView?.tag !== this@StationItem) return radioModel.mFreq.removeObserver(this)
            if (getData() != null && viewHolder != null) {
                viewHolder?.itemView?.isSelected = freq == getData()?.freq
            }
        }
    }
}
