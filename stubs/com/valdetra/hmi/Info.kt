// Stand-in for the web vehicle HMI library (com.valdetra.hmi): an event the HMI page reports through
// the JavaScript interface InfoManager installs, e.g. Info("engine_state", "onLoad").
package com.valdetra.hmi

data class Info(val event: String, val value: String)
