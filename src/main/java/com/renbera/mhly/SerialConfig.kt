package com.renbera.mhly

/**
 * App-wide switches. adFlag == 1 turns the reward and feed ads on; nothing in the app sets it.
 */
object SerialConfig {
    var adFlag = 0
}
