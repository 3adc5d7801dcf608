/*
 * Describes one enemy spawn as immutable settings plus a single mutable spawned flag, which starts
 * false.
 */
package com.galtaza.game

data class SpawnEntry(
    val type: EnemyType,
    val x: Float,
    val y: Float,
    val delay: Float,
    var spawned: Boolean = false,
    val polarity: Int = 0,
    val isBoss: Boolean = false,
    val flipInterval: Float = 0f,
    val startBerserk: Boolean = false,
    val berserkDuration: Float = 0f,
    val hpOverride: Int = 0
)
