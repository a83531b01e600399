// Stand-in for the vehicle HMI library's (com.valdetra.hmi) event bus into the 3D scene. The running
// HmiApp opens it (EventManager.manager is null while no engine runs); it keeps the last value posted
// under each key and each door's state by door number, which is what the scene would show, and calls
// onPost after each post.
package com.valdetra.hmi

import java.util.concurrent.ConcurrentHashMap

class EventManager(private val onPost: () -> Unit = {}) {
    private val values = ConcurrentHashMap<String, Any>()
    private val doors = ConcurrentHashMap<Int, Boolean>()

    /** sticky = the scene keeps the state (true) or takes it as a passing update (false); both are kept here as the last value. */
    @Suppress("UNUSED_PARAMETER")
    fun post(key: String, value: Any, sticky: Boolean = true) {
        values[key] = value
        if (value is DoorState) doors[value.door] = value.open
        onPost()
    }

    /** Whether the last DoorState posted for that door (0..3) was open. */
    fun isDoorOpen(door: Int): Boolean = doors[door] == true

    /** The last value posted under key. */
    operator fun get(key: String): Any? = values[key]

    companion object {
        @Volatile
        var manager: EventManager? = null
            internal set
    }
}
