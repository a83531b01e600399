// Stand-in for the vehicle HMI library (com.valdetra.hmi): a door state posted as HMIState.OPEN_DOOR.
// door: 0 front-left, 1 front-right, 2 rear-left, 3 rear-right.
package com.valdetra.hmi

data class DoorState(val door: Int, val open: Boolean)
