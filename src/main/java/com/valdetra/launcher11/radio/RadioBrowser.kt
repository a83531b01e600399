/*
 * Rebuilds the preset list whenever the band or either preset array changes, or when a changed
 * flag turns true. updatePresets picks the FM or AM SparseIntArray from the band, skips empty
 * presets and turns each remaining one into a Station whose id and area follow from its index and
 * frequency. The adapter content is replaced as a whole each time.
 */
package com.valdetra.launcher11.radio

import android.os.Bundle
import android.util.SparseIntArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valdetra.launcher11.LauncherApplication
import com.valdetra.launcher11.R
import com.valdetra.launcher11.style.media.content.RadioItem
import com.valdetra.manger.module.radio.RadioModel
import com.valdetra.manger.module.radio.RadioUtils
import com.valdetra.radio.entities.Station
import syu.base.BaseFragment
import syu.recyclerview.Node
import syu.recyclerview.NodeAdapter
import syu.recyclerview.layoutmanager.JLinearLayoutManager

/**
 * Content panel of the base UI for the radio: the presets of the current band. The rows mark the
 * tuned preset and tune a preset when tapped.
 */
class RadioBrowser : BaseFragment(R.layout.radio_browser) {
    private val presetsAdapter = NodeAdapter()
    private var emptyView: View? = null

    private val radioModel: RadioModel
        get() = LauncherApplication.me.radioModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.radio_browser_empty)
        view.findViewById<RecyclerView>(R.id.radio_browser_list).apply {
            layoutManager = JLinearLayoutManager(requireContext())
            adapter = presetsAdapter
        }
        // Each observer also fires once with its current value, so several rebuilds can happen at
        // start, each giving the same list.
        radioModel.mBand.observe(viewLifecycleOwner) { updatePresets() }
        radioModel.mFmChannels.observe(viewLifecycleOwner) { updatePresets() }
        radioModel.mAmChannels.observe(viewLifecycleOwner) { updatePresets() }
        radioModel.fmChannelsChanged.observe(viewLifecycleOwner) { if (it) updatePresets() }
        radioModel.amChannelsChanged.observe(viewLifecycleOwner) { if (it) updatePresets() }
    }

    private fun updatePresets() {
        // A band not yet known is passed as 0.
        val fm = RadioUtils.isFm(radioModel.mBand.value ?: 0)
        // A missing preset array gives no rows and shows the empty view.
        val presets = (if (fm) radioModel.mFmChannels.value else radioModel.mAmChannels.value) ?: SparseIntArray()
        val stations = ArrayList<Station>()
        // SparseIntArray keeps its keys in ascending order, so rows follow preset index order.
        for (i in 0 until presets.size()) {
            val index = presets.keyAt(i)
            val freq = presets.valueAt(i)
            // An empty preset (frequency 0 or less) gets no row. Ids and areas as RadioContent builds them.
            if (freq <= 0) continue
            // Non-FM frequencies get 18 less than the local index.
            val id = RadioUtils.indexUi2Local(index) - if (RadioUtils.isFmFreq(freq)) 0 else 18
            // The ranges are tested in order, so index 65536 takes the first branch; with integer
            // division an id of 13 there gives 65536 + 2 = 65538. Indices below 0 or above 131072
            // get 65536.
            val area = if (index in 65536..131072) 65536 + id / 6 else if (index in 0..65536) id / 6 else 65536
            stations.add(Station(id, index, freq, area))
        }
        presetsAdapter.replace(Node.createNodesWithAdapter(stations, RadioItem::class.java, presetsAdapter))
        emptyView?.visibility = if (stations.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        val me: RadioBrowser by lazy { RadioBrowser() }
    }
}
