// Stand-in for the radio app's (com.valdetra.radio, another program) preset channel: preset id, preset
// index (FM indices 65536..131072), frequency and area. Two presets are equal when they are the same
// slot (id and index), so a re-read preset whose frequency changed replaces its row.
package com.valdetra.radio.entities

class Station(val id: Int, val index: Int, val freq: Int, val area: Int) {
    override fun equals(other: Any?) = other is Station && other.id == id && other.index == index

    override fun hashCode() = 31 * id + index

    override fun toString() = "Station(id=$id, index=$index, freq=$freq, area=$area)"
}
