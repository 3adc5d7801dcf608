/*
 * Fixed stats for one kind of enemy. Behaviour flags default to off, and segmentCount defaults to
 * zero.
 */
package com.galtaza.game

data class EnemyType(
    val name: String, val sides: Int, val size: Float, val speed: Float,
    val hp: Int, val score: Int, val splits: Boolean = false,
    val shielded: Boolean = false, val orbits: Boolean = false,
    val shoots: Boolean = false, val worm: Boolean = false,
    val segmentCount: Int = 0, val teleporter: Boolean = false
)
