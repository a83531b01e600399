// Stand-in for the car platform's SlaveDevice (one phone paired with the head unit, not served by any registry).
// The device posts a list of these in BluetoothModel.mDevices; states > 1 mean that profile is connected.
package com.valdetra.manger.module.bt

data class SlaveDevice(
    /** 0-based slot, decimal text. */
    val index: String,
    val name: String?,
    val hfpState: Int = 0,
    val a2dpState: Int = 0,
    /** 0..100 */
    val battery: Int = 0,
) {
    fun checkA2dp(): Boolean = a2dpState > 1
}
