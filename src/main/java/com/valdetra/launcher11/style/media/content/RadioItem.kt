/*
 * Shows one Station as a list row: its frequency text and unit, then a title and cover that
 * RadioRes delivers through a callback. The row is highlighted only while the radio model's
 * current channel equals the station id and its current frequency equals the station frequency.
 * Two forever-observers on mChannel and mFreq keep that highlight current, and each bind removes
 * and re-adds them. Each bind also tags the row view with this item, so late callbacks and
 * observers of an item whose row now shows something else can notice and back off. A click asks
 * the radio controller to switch to the station's channel id.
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
import com.valdetra.radio.entities.Station

import syu.recyclerview.Node
import syu.recyclerview.ViewHolder

class RadioItem : Node<Station>() {
    /**
     * Last holder bound to this item; it stays set after the row is rebound elsewhere, which is
     * why the observers compare the row's tag rather than trusting this field.
     */
    private var viewHolder: ViewHolder? = null
    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

    override fun getViewType(): Int = R.layout.style_radio_item_layout

    override fun onBindViewHolder(holder: ViewHolder) {
        holder.setTextView(R.id.music_item_index, String.format("%02d", holder.layoutPosition + 1))
        // Holders are reused, so the highlight is cleared here and set again by the observers once
        // they receive the model's values.
        holder.itemView.isSelected = false
        // observeForever has no lifecycle owner, so both observers stay attached until removed.
        // Removing them before re-adding keeps one registration per item; an item whose holder
        // was rebound to another item, or recycled (RadioContent), removes its own on the next
        // change.
        radioModel.mChannel.removeObserver(channelChanged)
        radioModel.mFreq.removeObserver(freqChanged)
        // The tag and viewHolder must be set before observeForever below: LiveData hands an
        // observer its current value at once, and the observer's first check compares this tag, so
        // it would otherwise remove itself straight away.
        holder.itemView.tag = this
        viewHolder = holder
        // With no data the row keeps only its index and no observers.
        val data = getData()
        if (data != null) {
            radioModel.mChannel.observeForever(channelChanged)
            radioModel.mFreq.observeForever(freqChanged)
            holder.setTextView(R.id.music_item_title, RadioUtils.freq2Text(data.freq))
            holder.setTextView(R.id.music_item_unit, RadioUtils.unitOfFreq(data.freq))
            val city = LauncherApplication.me.mainModel.city.value
            Log.e("radio", "--------------- item : $city")
            // The lookup is keyed by frequency and the city read once at bind time, so a later
            // city change reaches this row only when it is bound again.
            RadioRes.require().handleRadio(data.freq, city ?: "DEF") { station, bitmap ->
                // A holder rebound meanwhile shows another station and keeps its own texts.
                if (holder.itemView.tag !== this) return@handleRadio
                holder.setTextView(R.id.music_item_artist, station?.title ?: "")
                // A missing or empty title hides the artist line instead of leaving a blank line.
                holder.setVisibility(R.id.music_item_artist,
                    if (station?.title.isNullOrEmpty()) View.GONE else View.VISIBLE)
                holder.setImageViewWithBimap(R.id.music_item_cover, bitmap)
            }
        }
    }

    override fun onClick(holder: RecyclerView.ViewHolder, position: Int) {
        getData()?.let { AutoManager.requestInstance().radioController?.toChannel(it.id) }
    }

    /**
     * Selects when the new channel equals the station id and the model's stored frequency equals
     * the station frequency; if the channel matches but the frequency differs, the row is
     * deselected.
     */
    private val channelChanged = object : Observer<Int> {
        override fun onChanged(channel: Int?) {
            if (viewHolder?.itemView?.tag !== this@RadioItem) return radioModel.mChannel.removeObserver(this)
            if (getData() != null && viewHolder != null) {
                viewHolder?.itemView?.isSelected = channel == getData()?.id && radioModel.mFreq.value == getData()?.freq
            }
        }
    }
    /**
     * Mirror of channelChanged: here the frequency comes from the event and the channel from the
     * model.
     */
    private val freqChanged = object : Observer<Int> {
        override fun onChanged(freq: Int?) {
            if (viewHolder?.itemView?.tag !== this@RadioItem) return radioModel.mFreq.removeObserver(this)
            if (getData() != null && viewHolder != null) {
                viewHolder?.itemView?.isSelected =
                    radioModel.mChannel.value == getData()?.id && freq == getData()?.freq
            }
        }
    }
}
