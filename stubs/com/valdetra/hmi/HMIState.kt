// Stand-in for the vehicle HMI library (com.valdetra.hmi): the scene states the 3D app accepts, each
// with the key it is posted under in EventManager.
package com.valdetra.hmi

enum class HMIState(val value: String) {
    SPEED("speed"),
    SPEED_UNIT("speed_unit"),
    COLOR("color"),
    OPEN_DOOR("open_door"),
}
