/*
 * A "gravity" hazard with a position, radius 150 and lifetime 8 by default.
 */
package com.galtaza.game

class GravityWell(val pos: Vec2, val radius: Float = 150f, val lifetime: Float = 8f) : Hazard("gravity") {
    var angle = 0f
}
