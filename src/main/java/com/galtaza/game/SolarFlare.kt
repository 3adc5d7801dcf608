/*
 * Flare hazard for one edge of the arena, starting in the "telegraph" phase. It holds a damage
 * timer, a depth capped by maxDepth, and fixed phase durations.
 */
package com.galtaza.game

class SolarFlare(
    val edge: String,
    val arenaSize: Float,
) : Hazard("flare") {
    var damageTimer: Float = 0.0f
    var depth: Float = 0.0f
    val telegraphDuration: Float = 3.0f
    val activeDuration: Float = 2.0f
    val totalLife: Float = 6.0f
    var phase: String = "telegraph"
    val maxDepth: Float = 200.0f
}
