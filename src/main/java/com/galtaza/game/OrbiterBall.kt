/*
 * Tracks an orbiting ball's angle, polarity, radius, size and remaining life.
 */
package com.galtaza.game

data class OrbiterBall(
    var angle: Float,
    val polarity: Int,
    val radius: Float = 55f,
    val size: Float = 8f,
    var life: Float = 12f
)
