/*
 * Storm hazard at a position with a radius, a lifetime, a flip timer and a colour mode starting at
 * 2.
 */
package com.galtaza.game

class PolarityStorm(
    val pos: Vec2,
    val radius: Float = 300.0f,
    val lifetime: Float = 5.0f,
) : Hazard("storm") {
    var flipTimer: Float = 0.0f
    var colorMode: Int = 2
}
