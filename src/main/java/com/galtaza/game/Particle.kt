/*
 * Holds one particle's position, velocity, size, colour, life and spin, plus fixed options such as
 * gravity, drag and glow.
 */
package com.galtaza.game

class Particle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var size: Float,
    var life: Float,
    val maxLife: Float,
    var color: Int,
    val gravity: Float = 0f,
    val type: String = "circle",
    val drag: Float = 0.98f,
    val glow: Boolean = false,
    var angle: Float = 0f,
    var spin: Float = 0f,
    val sizeByLife: Boolean = false
)
