/*
 * Defines a fixed set of EnemyType instances as a singleton and decides which of them a given wave
 * may spawn.
 */
package com.galtaza.game

object EnemyTypes {
    val TRIANGLE = EnemyType("TRIANGLE", 3, 14f, 80f, 1, 10)
    val SQUARE = EnemyType("SQUARE", 4, 18f, 55f, 2, 25)
    val DIAMOND = EnemyType("DIAMOND", 4, 12f, 160f, 1, 20)
    val PENTAGON = EnemyType("PENTAGON", 5, 22f, 45f, 3, 40, splits = true)
    val HEXAGON = EnemyType("HEXAGON", 6, 26f, 35f, 4, 60, shielded = true)

    val ORBITER = EnemyType("ORBITER", 3, 10f, 0f, 1, 15, orbits = true)
    val SHOOTER = EnemyType("SHOOTER", 4, 16f, 50f, 2, 35, shoots = true)
    val WORM = EnemyType("WORM", 8, 14f, 100f, 2, 30, worm = true, segmentCount = 5)
    val TELEPORTER = EnemyType("TELEPORTER", 3, 13f, 70f, 1, 25, teleporter = true)

    val SENTINEL = EnemyType("SENTINEL", 6, 30f, 40f, 10, 200, shielded = true, shoots = true)
    val WARDEN = EnemyType("WARDEN", 8, 35f, 35f, 15, 300, shielded = true)
    val OVERLORD = EnemyType("OVERLORD", 5, 40f, 30f, 20, 500, splits = true, shoots = true)

    /**
     * Builds a new list on each call, adding one type per threshold reached, so the pool only
     * grows. For example, wave 5 gives TRIANGLE, SQUARE, DIAMOND, ORBITER and PENTAGON, and any
     * wave of 1 or below gives TRIANGLE alone. SENTINEL, WARDEN and OVERLORD are never returned
     * here.
     */
    fun allForWave(wave: Int): List<EnemyType> {
        val types = mutableListOf(TRIANGLE)
        if (wave >= 2) types.add(SQUARE)
        if (wave >= 3) types.add(DIAMOND)
        if (wave >= 4) types.add(ORBITER)
        if (wave >= 5) types.add(PENTAGON)
        if (wave >= 6) types.add(SHOOTER)
        if (wave >= 7) types.add(HEXAGON)
        if (wave >= 8) types.add(WORM)
        if (wave >= 9) types.add(TELEPORTER)
        return types
    }
}
