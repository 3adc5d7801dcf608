/*
 * WaveManager runs the enemy waves. It counts down between waves, builds a timed spawn queue when
 * a wave starts, then hands out queue entries once elapsed wave time reaches each entry's delay.
 * Every fifth wave builds a boss wave. Other waves are normal waves that may get one random
 * modifier and a formation overlay. The caller must call update each frame with the live enemy
 * count and spawn whatever it returns. The remaining helpers are random rolls for berserkers,
 * powerups and pentagon splits.
 */
package com.galtaza.game

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class WaveManager(var numColors: Int = 2, var wrap: Boolean = false) {
    /**
     * Starts at 0, and startWave increments it before generating, so the first wave built is wave
     * 1.
     */
    var wave = 0
    var waveActive = false
    var waveTimer = 0f
    var waveCountdown = WAVE_COOLDOWN  // pause between waves
    /**
     * Entries keep their position for the whole wave. Release is recorded by replacing an entry
     * with a copy whose spawned flag is set.
     */
    var spawnQueue = mutableListOf<SpawnEntry>()
    var modifiers = mutableListOf<WaveModifier>()
    var isBossWave: Boolean = false
    /**
     * Queue size at wave start, including formation, minion and extra boss-wave entries.
     */
    var lastEnemyCount: Int = 0

    fun startWave() {
        wave++
        waveActive = true
        waveTimer = 0f
        // Both lists must be cleared before generating, because generateNormalWave reads modifiers
        // through hasModifier; otherwise the previous wave's modifiers would carry over.
        spawnQueue.clear()
        modifiers.clear()
        // Waves 5, 10, 15 and so on are boss waves.
        isBossWave = wave > 0 && wave % 5 == 0
        if (isBossWave) generateBossWave() else generateNormalWave()
        lastEnemyCount = spawnQueue.size
    }

    private fun generateNormalWave() {
        // Six plus three per wave: wave 1 gives 9, and wave 25 would give 81 but is capped at 80.
        var baseCount = minOf(6 + wave * 3, 80)
        val availableTypes = EnemyTypes.allForWave(wave)

        // Modifiers
        if (wave >= 4) pickModifiers()
        val isSwarm = hasModifier("swarm")
        val isAmbush = hasModifier("ambush")
        var count: Int

        if (isSwarm) baseCount *= 2
        // Swarm doubles the count, then the 80 cap applies again: wave 10 goes from 36 to 72,
        // while wave 20 goes from 66 to 132 and is capped to 80.
        count = minOf(baseCount, 80)

        // When locked, every main and formation entry shares this one polarity.
        val polLock = if (hasModifier("polarityLock")) randomPolarity(true) else null
        val hasFlippers = hasModifier("flipper")
        // The lowest-indexed entries get flips: at wave 8 the first 7 entries flip.
        val flipperCount = if (hasFlippers) minOf(count, wave / 2 + 3) else 0
        val hasBerserk = hasModifier("berserkWave")
        // At wave 10 the first 5 entries are berserk.
        val berserkCount = if (hasBerserk) minOf(count, wave / 3 + 2) else 0
        val hasFormation = wave >= 3 && chance(0.5f)

        for (i in 0 until count) {
            val type = randChoice(availableTypes)
            val pol = polLock ?: randomPolarity()
            val (sx, sy) = spawnEdgePosition()
            // Ambush releases everything within half a second. Otherwise entries are spaced 0.3 s
            // plus a term that shrinks by 0.1 per wave: 1.2 s apart at wave 1, and 0.3 s apart
            // from wave 10 on.
            val delay = if (isAmbush) rand(0f, 0.5f) else i * (0.3f + wave.let { maxOf(0f, 1f - it * 0.1f) })
            var flip = 0f
            var berserk = false
            var berserkDur = 0f
            if (hasFlippers && i < flipperCount) flip = rand(2f, 4f)
            if (hasBerserk && i < berserkCount) {
                berserk = true
                berserkDur = rand(3f, 5f)
            }
            val hpOvr = if (isSwarm) 1 else 0

            spawnQueue.add(SpawnEntry(type, sx, sy, delay, false, pol, false, flip, berserk, berserkDur, hpOvr))
        }

        // Formation overlay
        if (hasFormation) {
            // At wave 3 this gives 7 members, starting at 5.5 s and released 0.15 s apart.
            val formCount = 6 + wave / 2
            val baseDelay = 4f + wave * 0.5f
            val formType = randChoice(listOf("circle", "line", "grid", "spiral"))
            val basePol = randomPolarity()
            for (i in 0 until formCount) {
                val pos = formationPosition(formType, i, formCount)
                // Polarity cycles through the colors from a random start, so neighbouring members
                // differ unless the polarity is locked.
                val pol = polLock ?: ((basePol + i) % numColors)
                val fType = when (formType) {
                    "circle" -> EnemyTypes.TRIANGLE
                    "line" -> EnemyTypes.SQUARE
                    "grid" -> EnemyTypes.TRIANGLE
                    "spiral" -> EnemyTypes.DIAMOND
                    else -> EnemyTypes.TRIANGLE
                }
                spawnQueue.add(SpawnEntry(fType, pos.first, pos.second, baseDelay + i * 0.15f, false, polarity = pol))
            }
        }
    }

    private fun generateBossWave() {
        // Wave 5 is tier 1, with a SENTINEL of 14 HP. Wave 10 is tier 2, with a WARDEN of 20 HP.
        // Wave 15 and later use an OVERLORD with 26 HP, growing by 6 per tier.
        val bossTier = wave / 5
        // Base boss
        val bossType = when {
            bossTier <= 1 -> EnemyTypes.SENTINEL
            bossTier == 2 -> EnemyTypes.WARDEN
            else -> EnemyTypes.OVERLORD
        }
        val bossHP = bossTier * 6 + 8
        val boss = bossType.copy(
            size = bossType.size * 2.5f,
            hp = bossHP,
        )
        // The boss appears at the formation centre (600, 600) one second into the wave, always
        // with polarity 0.
        spawnQueue.add(
            SpawnEntry(
                boss, 600f, 600f,
                1f, polarity = 0, isBoss = true
            )
        )

        // Guard minions
        val minionCount = 6 + bossTier * 4
        // Only minion types allowed for this wave are kept; if none are allowed, triangles are
        // used.
        val minionTypes = listOf(EnemyTypes.TRIANGLE, EnemyTypes.DIAMOND, EnemyTypes.SHOOTER)
            .filter { it in EnemyTypes.allForWave(wave) }.ifEmpty { listOf(EnemyTypes.TRIANGLE) }
        // At tier 1 this gives 10 minions, starting at 3 s and spaced 0.3 s apart.
        for (i in 0 until minionCount) {
            val type = randChoice(minionTypes)
            val (sx, sy) = spawnEdgePosition()
            spawnQueue.add(
                SpawnEntry(type, sx, sy, 3f + i * 0.3f, polarity = randomPolarity())
            )
        }

        // Higher bosses get extra spawns
        if (bossTier >= 2) {
            // At tier 2 this adds 8 entries, starting at 8 s and spaced 0.4 s apart.
            for (i in 0 until 4 + bossTier * 2) {
                val type = if (chance(0.5f) && wave >= 5) EnemyTypes.PENTAGON else EnemyTypes.SQUARE
                val (sx, sy) = spawnEdgePosition()
                spawnQueue.add(
                    SpawnEntry(type, sx, sy, 8f + i * 0.4f, polarity = randomPolarity())
                )
            }
        }
    }

    private fun pickModifiers() {
        // Duplicates act as weights: at waves 4 and 5, "normal" (no modifier) is 3 of 5 entries.
        // By wave 15 the pool holds 15 entries, still with 3 "normal".
        val pool = mutableListOf("normal", "normal", "normal", "ambush", "swarm",)
        if (wave >= 6) pool.add("polarityLock")
        if (wave >= 8) pool.add("flipper")
        if (wave >= 10) pool.addAll(listOf("berserkWave", "ambush", "swarm"))
        if (wave >= 12) pool.addAll(listOf("flipper", "polarityLock", "berserkWave"))
        if (wave >= 15) pool.addAll(listOf("berserkWave", "flipper"))

        val pick = randChoice(pool)
        if (pick != "normal") {
            // The label is the uppercased name with a space inserted before WAVE: "berserkWave"
            // becomes "BERSERK WAVE", while "polarityLock" becomes "POLARITYLOCK".
            modifiers.add(WaveModifier(pick, pick.uppercase(Locale.ROOT).replace("WAVE", " WAVE")))
        }
    }

    fun hasModifier(name: String) = modifiers.any { it.name == name }

    /**
     * Picks a side, then a random point along it, inset 40 units from the arena edge.
     */
    private fun spawnEdgePosition(): Pair<Float, Float> {
        val margin = 40f
        return when (randInt(0, 3)) {
            0 -> Pair(rand(margin, ARENA_SIZE - margin), margin) // top
            1 -> Pair(rand(margin, ARENA_SIZE - margin), ARENA_SIZE - margin) // bottom
            2 -> Pair(margin, rand(margin, ARENA_SIZE - margin)) // left
            else -> Pair(ARENA_SIZE - margin, rand(margin, ARENA_SIZE - margin)) // right
        }
    }

    private fun formationPosition(type: String, index: Int, total: Int): Pair<Float, Float> {
        val cx = 600f
        val cy = 600f
        return when (type) {
            "circle" -> {
                // Members sit at equal angles on a circle of radius 80 around the centre.
                val angle = (index.toFloat() / total) * TAU
                val r = 80f
                Pair(cx + cos(angle) * r, cy + sin(angle) * r)
            }
            "line" -> {
                val dir = Vec2.fromAngle(rand(0f, TAU))
                val offset = (index - total / 2f) * 30f
                Pair(cx + dir.x * offset, cy + dir.y * offset)
            }
            "grid" -> {
                // The grid is roughly square: 7 members use 3 columns and rows 0 to 2, spaced 35
                // units apart and offset by half the column count on both axes.
                val cols = kotlin.math.ceil(sqrt(total.toFloat())).toInt()
                val row = index / cols
                val col = index % cols
                Pair(
                    cx + (col - cols / 2f) * 35f,
                    cy + (row - cols / 2f) * 35f
                )
            }
            "spiral" -> {
                // The spiral makes two full turns across all members, with the radius growing 8
                // units per index and points clamped to 40..1160.
                val angle = (index.toFloat() / total) * 4f * PI.toFloat()
                val r = 30f + index * 8f
                Pair(
                    (cx + cos(angle) * r).coerceIn(40f, 1160f),
                    (cy + sin(angle) * r).coerceIn(40f, 1160f)
                )
            }
            else -> Pair(cx, cy)
        }
    }

    private fun randomPolarity(forceAll: Boolean = false): Int {
        // With three colors, waves 1 and 2 only use polarities 0 and 1 unless forceAll is set. Any
        // other numColors always gives 0 or 1.
        return if (numColors == 3 && !forceAll && wave < 3) randInt(0, 1)
        else if (numColors == 3) randInt(0, 2) else randInt(0, 1)
    }

    // ══════════════════════════════════════════════════════════════════════
    // WAVE UPDATE (call per frame)
    // ══════════════════════════════════════════════════════════════════════
    fun update(dt: Float, enemyAliveCount: Int): List<SpawnEntry> {
        val spawned = mutableListOf<SpawnEntry>()

        if (!waveActive) {
            // The countdown only runs between waves. When it reaches zero, the new wave's entries
            // are not released until the next call.
            waveCountdown -= dt
            if (waveCountdown <= 0f) {
                startWave()
            }
            return spawned
        }

        waveTimer += dt

        // Check spawn queue
        for (entry in spawnQueue) {
            if (!entry.spawned && waveTimer >= entry.delay) {
                spawned.add(entry)
            }
        }
        for (s in spawned) {
            // indexOf finds the entry by equality, not by reference.
            val idx = spawnQueue.indexOf(s)
            if (idx >= 0) spawnQueue[idx] = s.copy(spawned = true)
        }

        // Wave complete: all spawned + no enemies alive
        val allSpawned = spawnQueue.all { it.spawned }
        // The wave only ends once the queue is exhausted, nothing was returned this frame and the
        // caller reports no living enemies. The 3s pause then restarts.
        if (allSpawned && spawned.isEmpty() && enemyAliveCount == 0) {
            waveActive = false
            waveCountdown = WAVE_COOLDOWN
        }

        return spawned
    }

    // ── Berserk mechanic ────────────────────────────────────────────────
    fun shouldTriggerRandomBerserk(currentWave: Int): Boolean {
        if (currentWave < 6) return false
        // Per-call chance: wave 6 gives 0.000148, and wave 20 gives 0.00026.
        val p = (1f + currentWave * 0.08f) * 0.0001f
        return chance(p)
    }

    fun maxConcurrentBerserkers(currentWave: Int): Int {
        if (currentWave < 6) return 0
        // Wave 6 allows 1 berserker, wave 10 allows 2 (floor of 2.2), and wave 16 allows 4.
        return kotlin.math.floor(1f + (currentWave - 6f) * 0.3f).toInt()
    }

    /**
     * A shorter range than the 3 to 5 seconds given to berserkWave entries.
     */
    fun randomBerserkDuration(): Float = rand(2.5f, 4.5f)

    // ── Powerup drops ───────────────────────────────────────────────────
    fun shouldDropPowerup(): Boolean = chance(0.1f)

    fun randomPowerupType(): String {
        // Three quarters of rolls draw from the first list, and the rest from the second.
        return if (chance(0.75f)) randChoice(listOf("heal", "bomb", "speed", "magnet"))
        else randChoice(listOf("invincible", "orbiter", "multiplier", "slowmo"))
    }

    // ── Pentagon split utility ──────────────────────────────────────────
    fun pentagonSplitCount(): Int = 3
}
