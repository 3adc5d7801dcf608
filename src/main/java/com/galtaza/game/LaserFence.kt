/*
 * A "laser" hazard along one arena axis, starting in its "telegraph" phase.
 */
package com.galtaza.game

class LaserFence(val horizontal: Boolean, val offset: Float, val arenaSize: Float) : Hazard("laser") {
    val telegraphDuration = 2f       // 2 seconds of warning
    val activeDuration = 3f          // 3 seconds active
    /**
     * 2 + 3 + 2 gives a total life of 7.
     */
    val totalLife = telegraphDuration + activeDuration + 2f
    var phase = "telegraph"
}
