/*
 * Tracks which zone the current wave belongs to, and from that derives loop-based difficulty,
 * score and elite multipliers and the grid and background colours. It also runs the timed hazards
 * of the active zone and the clear/intro screens shown between zones. Call onWaveStart at each
 * wave so the zone and loop stay current. Each frame, call updateHazards before the apply* methods
 * and drawHazards, since it advances hazard timers and drops dead hazards. After onBossDefeated
 * starts the clear phase, updateTransition drives the phases "clear" and "intro" in order until it
 * returns "done".
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Zone progression, environmental hazards, and loop mechanics.
 */
class ZoneManager {

    /**
     * Null until reset or onWaveStart runs; many getters fall back to defaults while it is null.
     */
    var currentZone: Zone? = null
    var zoneIndex = 0
    /**
     * Count of completed passes past zone 5, set only when a wave moves into a zone whose id is
     * above 5.
     */
    var loop = 0
    var transitionTimer = 0f
    /**
     * Empty when no transition is running; otherwise "clear" or "intro", in that order.
     */
    var transitionPhase: String = ""
    /**
     * Counters for the current zone only; they are replaced with a fresh ZoneStats whenever the
     * zone changes.
     */
    var zoneStats = ZoneStats()
    val hazards = mutableListOf<Hazard>()
    /**
     * Shared by every spawner: whichever hazard type is active zeroes it when it spawns, and a
     * zone change also zeroes it.
     */
    var hazardSpawnTimer = 0f
    var hazardRotationTimer = 0f
    /**
     * Starts at 1 on a boss clear and fades to 0 over half a second in updateTransition.
     */
    var clearFlashAlpha = 0f
    var introCountdown = 0f

    data class ZoneStats(
        var kills: Int = 0,
        var bestCombo: Int = 0,
        var time: Float = 0f
    )

    fun reset() {
        currentZone = ZONES[0]
        zoneIndex = 0
        loop = 0
        transitionTimer = 0f
        transitionPhase = ""
        zoneStats = ZoneStats()
        hazards.clear()
        hazardSpawnTimer = 0f
        hazardRotationTimer = 0f
        clearFlashAlpha = 0f
        introCountdown = 0f
    }

    /**
     * Returns the first entry in ZONES whose inclusive wave range holds the wave, so ZONES order
     * matters if ranges overlap. Waves past every range fall back to the last zone, which is how
     * endless looping reuses it.
     */
    fun getZoneForWave(wave: Int): Zone {
        for (z in ZONES) {
            if (wave in z.waveStart..z.waveEnd) return z
        }
        return ZONES.last()
    }

    /**
     * Returns true only when the zone id differs from the previous one, or when there was no zone
     * yet. Only then are the stats, hazards and both hazard timers wiped.
     */
    fun onWaveStart(waveNum: Int): Boolean {
        val newZone = getZoneForWave(waveNum)
        val changed = currentZone == null || newZone.id != currentZone!!.id
        currentZone = newZone

        if (changed) {
            if (newZone.id > 5) {
                // Worked example: wave 31 gives (31 - 26) / 5 = 1, and wave 30 gives 0 through
                // integer division.
                loop = (waveNum - 26) / 5
            }
            zoneStats = ZoneStats()
            hazards.clear()
            hazardSpawnTimer = 0f
            hazardRotationTimer = 0f
        }
        return changed
    }

    /**
     * Only waves that are multiples of 5 count as a zone boss. Those start a 3-second clear phase
     * with a full-strength flash.
     */
    fun onBossDefeated(waveNum: Int): Boolean {
        if (waveNum % 5 != 0) return false
        transitionPhase = "clear"
        transitionTimer = 3f
        clearFlashAlpha = 1f
        return true
    }

    fun recordKill() { zoneStats.kills++ }
    fun recordCombo(combo: Int) { if (combo > zoneStats.bestCombo) zoneStats.bestCombo = combo }

    /**
     * Adds 10% per loop, so loop 3 gives 1.3.
     */
    fun getDifficultyMult(): Float = if (loop > 0) 1f + loop * 0.1f else 1f

    fun getScoreMult(): Float {
        val base = currentZone?.scoreMult ?: 1f
        // The loop bonus applies only from zone id 6. For example, a base of 2.0 at loop 2 gives
        // 2.4.
        return if ((currentZone?.id ?: 0) >= 6) base + loop * 0.2f else base
    }

    fun getEliteChance(): Float {
        val zid = currentZone?.id ?: 1
        if (zid < 3) return 0f
        // Zones 1 and 2 never produce elites. Zone 4 at loop 1 gives 0.10 + 0.02 = 0.12, and the
        // result is capped at 0.25.
        return min(0.25f, (zid - 2) * 0.05f + loop * 0.02f)
    }

    fun getGridColor(time: Float): Int {
        val z = currentZone ?: return 0xFF00CCCC.toInt()
        // Zone 5 cycles the hue at 30 degrees per second, completing a full cycle every 12
        // seconds.
        if (z.id == 5) return hslToColor((time * 30f) % 360f, 1f, 0.6f)
        if (z.id >= 6) {
            // Zone 6 and beyond pick a new random grey between 180 and 254 on every call, which
            // makes the grid flicker.
            val flicker = (Math.random() * 75).toInt() + 180
            return Color.rgb(flicker, flicker, flicker)
        }
        return z.gridColor
    }

    fun getBgColor(): Int = currentZone?.bgColor ?: 0xFF0A0A1A.toInt()

    /**
     * The hazard kind comes from the zone's hazard string. Dead hazards are removed only at the
     * end, after every update branch has run, so the lists are not changed while they are being
     * iterated.
     */
    fun updateHazards(
        dt: Float, playerPos: Vec2, playerAlive: Boolean,
        playerIframes: Float, hitPlayerCallback: () -> Unit,
        forcePlayerPolarity: (Int) -> Unit,
        arenaSize: Float, colorMode: Int
    ) {
        val z = currentZone ?: return
        if (z.hazard == null) return

        // The rotating type comes from its own timer, which the spawners don't reset.
        val hazardType = if (z.hazard == "rotating") getRotatingHazardType() else z.hazard
        hazardSpawnTimer += dt
        hazardRotationTimer += dt

        when (hazardType) {
            "laserFences" -> updateLaserFences(dt, playerPos, playerAlive, playerIframes, hitPlayerCallback, arenaSize)
            "gravityWells" -> updateGravityWells(dt, playerPos, playerAlive, arenaSize)
            "solarFlares" -> updateSolarFlares(dt, playerPos, playerAlive, hitPlayerCallback, arenaSize)
            "polarityStorms" -> updatePolarityStorms(dt, playerPos, playerAlive, forcePlayerPolarity, arenaSize, colorMode)
        }

        // Hazards flagged dead during this frame are removed here, so the drawing and apply*
        // methods never see them.
        hazards.removeAll { !it.alive }
    }

    private fun getRotatingHazardType(): String {
        val types = listOf("laserFences", "gravityWells", "solarFlares", "polarityStorms")
        // Each type lasts 15 seconds, and the full cycle repeats every 60. For example, a timer of
        // 37 gives index 2, which is "solarFlares".
        val idx = (hazardRotationTimer / 15f).toInt() % types.size
        return types[idx]
    }

    private fun updateLaserFences(
        dt: Float, playerPos: Vec2, alive: Boolean, iframes: Float,
        hitPlayer: () -> Unit, arenaSize: Float
    ) {
        // At most 3 fences exist at once. A new one spawns when more than 8 seconds have passed
        // since the last spawn of any hazard.
        val count = hazards.count { it.type == "laser" }
        if (count < 3 && hazardSpawnTimer > 8f) {
            hazardSpawnTimer = 0f
            val horizontal = chance(0.5f)
            // Offset: ensure it's within arena bounds
            val offset = arenaSize * 0.5f + rand(-arenaSize * 0.3f, arenaSize * 0.3f)
            hazards.add(LaserFence(horizontal, offset, arenaSize))
        }

        for (h in hazards) {
            if (h is LaserFence) {
                h.timer += dt
                // The phase comes only from the elapsed timer: telegraph, then active, then fading
                // until totalLife, when the fence is marked dead.
                when {
                    h.timer < h.telegraphDuration -> h.phase = "telegraph"
                    h.timer < h.telegraphDuration + h.activeDuration -> {
                        h.phase = "active"
                        if (alive && iframes <= 0) {
                            val dist = if (h.horizontal) abs(playerPos.y - h.offset) else abs(playerPos.x - h.offset)
                            // Damage is checked every frame while the player is within 15 units of
                            // the line. The iframes check above is the only thing that limits
                            // repeat hits.
                            if (dist < 15f) hitPlayer()
                        }
                    }
                    else -> {
                        h.phase = "fading"
                        if (h.timer > h.totalLife) h.alive = false
                    }
                }
            }
        }
    }

    private fun updateGravityWells(dt: Float, playerPos: Vec2, alive: Boolean, arenaSize: Float) {
        val count = hazards.count { it.type == "gravity" }
        // At most 3 wells exist, with more than 12 seconds between spawns. Each centre lands
        // between 15% and 85% of the arena on both axes.
        if (count < 3 && hazardSpawnTimer > 12f) {
            hazardSpawnTimer = 0f
            val px = arenaSize * 0.5f + rand(-arenaSize * 0.35f, arenaSize * 0.35f)
            val py = arenaSize * 0.5f + rand(-arenaSize * 0.35f, arenaSize * 0.35f)
            hazards.add(GravityWell(Vec2(px, py)))
        }

        for (h in hazards) {
            if (h is GravityWell) {
                h.timer += dt
                // Spins at 2 radians per second. The angle is used only to rotate the spiral arms
                // when drawing.
                h.angle += 2f * dt
                if (h.timer > h.lifetime) h.alive = false
            }
        }
    }

    fun applyGravityToPlayer(playerPos: Vec2, playerVel: Vec2, dt: Float) {
        for (h in hazards) {
            if (h is GravityWell && h.alive) {
                val toCenter = h.pos - playerPos
                // Clamping the distance to 30 caps the pull at 200/30, about 6.7, so the force
                // does not blow up at the centre.
                val dist = max(toCenter.len(), 30f)
                if (dist < h.radius) {
                    val force = 200f / dist
                    val dir = toCenter.norm()
                    // Scaling by dt * 60 gives the same pull per second at any frame rate. For
                    // example, at a distance of 100 and dt = 1/60, each frame adds 2 toward the
                    // well.
                    playerVel.x += dir.x * force * dt * 60f
                    playerVel.y += dir.y * force * dt * 60f
                }
            }
        }
    }

    fun applyGravityToEnemies(enemies: MutableList<Enemy>) {
        val wells = hazards.filterIsInstance<GravityWell>().filter { it.alive }
        if (wells.isEmpty()) return
        for (e in enemies) {
            if (!e.alive) continue
            for (w in wells) {
                val toCenter = w.pos - e.pos
                val dist = max(toCenter.len(), 30f)
                if (dist < w.radius) {
                    val force = 120f / dist
                    val dir = toCenter.norm()
                    // Unlike the player pull, this uses 120/dist with no dt factor, so the
                    // velocity gain depends on how often it is called.
                    e.vel.x += dir.x * force
                    e.vel.y += dir.y * force
                }
            }
        }
    }

    private fun updateSolarFlares(
        dt: Float, playerPos: Vec2, alive: Boolean,
        hitPlayer: () -> Unit, arenaSize: Float
    ) {
        // The threshold is re-rolled each frame between 10 and 15, so a flare spawns on the first
        // frame the timer beats that frame's roll. Flares have no cap on how many exist at once.
        if (hazardSpawnTimer > rand(10f, 15f)) {
            hazardSpawnTimer = 0f
            val edges = listOf("top", "bottom", "left", "right")
            hazards.add(SolarFlare(randChoice(edges), arenaSize))
        }

        for (h in hazards) {
            if (h is SolarFlare) {
                h.timer += dt
                when {
                    h.timer < h.telegraphDuration -> h.phase = "telegraph"
                    h.timer < h.telegraphDuration + h.activeDuration -> {
                        h.phase = "active"
                        // Depth grows linearly across the active phase. Halfway through
                        // activeDuration, the flare covers maxDepth / 2 from its edge.
                        h.depth = ((h.timer - h.telegraphDuration) / h.activeDuration) * h.maxDepth
                        if (alive) {
                            val inside = when (h.edge) {
                                "top" -> playerPos.y < h.depth
                                "bottom" -> playerPos.y > arenaSize - h.depth
                                "left" -> playerPos.x < h.depth
                                "right" -> playerPos.x > arenaSize - h.depth
                                else -> false
                            }
                            if (inside) {
                                h.damageTimer += dt
                                // The player is hit once per 0.5 seconds spent inside the strip.
                                // The accumulator is kept across frames but is not reset when the
                                // player leaves.
                                if (h.damageTimer >= 0.5f) { h.damageTimer = 0f; hitPlayer() }
                            }
                        }
                    }
                    else -> {
                        h.phase = "fading"
                        // Shrinks by maxDepth per second, so a flare at full depth recedes in 1
                        // second.
                        h.depth = max(0f, h.depth - h.maxDepth * (dt / 1f))
                        if (h.timer > h.totalLife) h.alive = false
                    }
                }
            }
        }
    }

    private fun updatePolarityStorms(
        dt: Float, playerPos: Vec2, alive: Boolean,
        forcePolarity: (Int) -> Unit, arenaSize: Float, colorMode: Int
    ) {
        // A storm spawns more than 20 seconds after the last spawn. Its centre lands between 20%
        // and 80% of the arena on each axis.
        if (hazardSpawnTimer > 20f) {
            hazardSpawnTimer = 0f
            val px = arenaSize * 0.5f + rand(-arenaSize * 0.3f, arenaSize * 0.3f)
            val py = arenaSize * 0.5f + rand(-arenaSize * 0.3f, arenaSize * 0.3f)
            val storm = PolarityStorm(Vec2(px, py))
            // Captured at spawn, so a storm keeps choosing from the colour count that was active
            // when it appeared.
            storm.colorMode = colorMode
            hazards.add(storm)
        }

        for (h in hazards) {
            if (h is PolarityStorm) {
                h.timer += dt
                // An expired storm is skipped at once, so it cannot flip polarity on its final
                // frame.
                if (h.timer > h.lifetime) { h.alive = false; continue }
                if (alive) {
                    val dist = playerPos.dist(h.pos)
                    if (dist < h.radius) {
                        h.flipTimer += dt
                        if (h.flipTimer >= 0.5f) {
                            h.flipTimer = 0f
                            // Inside the radius, a random polarity index is forced every 0.5
                            // seconds. The index is drawn from 0 to colorMode - 1.
                            forcePolarity(randInt(0, h.colorMode - 1))
                        }
                    }
                }
            }
        }
    }

    /**
     * Each alive non-aura enemy gets its velocity scaled by 1.005 for every aura enemy in range,
     * on every call. Two overlapping auras give 1.005 squared, about 1.010, per call.
     */
    fun applyAuraBuffs(enemies: MutableList<Enemy>) {
        val auraEnemies = enemies.filter { it.alive && it.aura }
        if (auraEnemies.isEmpty()) return
        for (e in enemies) {
            if (!e.alive || e.aura) continue
            for (a in auraEnemies) {
                val dist = e.pos.dist(a.pos)
                if (dist < a.auraRadius) {
                    e.vel.scaleMut(1.005f)
                }
            }
        }
    }

    fun drawHazards(canvas: Canvas, paint: Paint, now: Float) {
        for (h in hazards) {
            when (h) {
                is LaserFence -> drawLaser(canvas, paint, h, now)
                is GravityWell -> drawGravityWell(canvas, paint, h, now)
                is SolarFlare -> drawSolarFlare(canvas, paint, h, now)
                is PolarityStorm -> drawPolarityStorm(canvas, paint, h, now)
            }
        }
    }

    private fun drawLaser(canvas: Canvas, paint: Paint, h: LaserFence, now: Float) {
        when (h.phase) {
            "telegraph" -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1f
                // The telegraph alpha pulses between 0 and 0.6. While active, the alpha flickers
                // between 0.6 and 1.0 and the line is thicker.
                val pulse = 0.3f + sin(h.timer * 8f) * 0.3f
                paint.color = Colors.withAlpha(Colors.RED, pulse)
            }
            "active" -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 6f
                val flicker = 0.8f + sin(h.timer * 20f) * 0.2f
                paint.color = Colors.withAlpha(Colors.RED, flicker)
            }
            "fading" -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                // Fades linearly from 1 to 0 over the first second after the active phase ends.
                val fade = max(0f, 1f - (h.timer - h.telegraphDuration - h.activeDuration))
                paint.color = Colors.withAlpha(Colors.RED, fade)
            }
        }
        if (h.horizontal) {
            // The line spans the whole arena at the same offset used for the hit test in
            // updateLaserFences.
            canvas.drawLine(0f, h.offset, h.arenaSize, h.offset, paint)
        } else {
            canvas.drawLine(h.offset, 0f, h.offset, h.arenaSize, paint)
        }
    }

    private fun drawGravityWell(canvas: Canvas, paint: Paint, h: GravityWell, now: Float) {
        // Opacity drops linearly from 1 at spawn to 0 at the end of the well's lifetime.
        val alpha = min(1f, 1f - h.timer / h.lifetime)

        // Dark core
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(0xFF3C0078.toInt(), 0.8f * alpha)
        canvas.drawCircle(h.pos.x, h.pos.y, 20f, paint)

        // Pull range
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Colors.withAlpha(0xFFB450FF.toInt(), 0.4f * alpha)
        canvas.drawCircle(h.pos.x, h.pos.y, h.radius, paint)

        // Spiral lines
        paint.color = Colors.withAlpha(0xFFB450FF.toInt(), 0.6f * alpha)
        for (arm in 0..2) {
            val path = Path()
            // The three arms start 120 degrees apart and rotate with the well's angle.
            val baseA = h.angle + (arm.toFloat() / 3f) * TAU
            for (i in 0..29) {
                val t = i / 30f
                val r = h.radius * t * 0.9f
                // Each arm sweeps 1.5 turns while its radius grows from the centre to 90% of the
                // pull radius, across 30 points.
                val a = baseA + t * TAU * 1.5f
                val x = h.pos.x + cos(a) * r
                val y = h.pos.y + sin(a) * r
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, paint)
        }
    }

    private fun drawSolarFlare(canvas: Canvas, paint: Paint, h: SolarFlare, now: Float) {
        val alpha = when (h.phase) {
            "telegraph" -> 0.2f + sin(h.timer * 4f) * 0.3f
            "fading" -> max(0f, 1f - (h.timer - h.telegraphDuration - h.activeDuration) / 1f)
            else -> 1f
        }

        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(0xFFFF7800.toInt(), 0.4f * alpha)
        val a = h.arenaSize
        // During the telegraph a fixed 10-unit strip is shown, because depth only starts growing
        // in the active phase.
        val d = if (h.phase == "telegraph") 10f else h.depth

        when (h.edge) {
            "top" -> canvas.drawRect(0f, 0f, a, d, paint)
            "bottom" -> canvas.drawRect(0f, a - d, a, a, paint)
            "left" -> canvas.drawRect(0f, 0f, d, a, paint)
            "right" -> canvas.drawRect(a - d, 0f, a, a, paint)
        }

        // The same rectangle is drawn again as an outline over the 40% fill.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = Colors.withAlpha(0xFFFF5000.toInt(), 0.8f * alpha)

        when (h.edge) {
            "top" -> canvas.drawRect(0f, 0f, a, d, paint)
            "bottom" -> canvas.drawRect(0f, a - d, a, a, paint)
            "left" -> canvas.drawRect(0f, 0f, d, a, paint)
            "right" -> canvas.drawRect(a - d, 0f, a, a, paint)
        }
    }

    private fun drawPolarityStorm(canvas: Canvas, paint: Paint, h: PolarityStorm, now: Float) {
        // Opacity eases from 1 down to 0.5 over the storm's lifetime rather than vanishing.
        val alpha = min(1f, 1f - (h.timer / h.lifetime) * 0.5f)
        // The hue turns at 120 degrees per second, one full cycle every 3 seconds. The three rings
        // are offset by 120 degrees from each other.
        val cycleColor = (h.timer * 120f) % 360f

        // Swirling body
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(hslToColor(cycleColor, 1f, 0.7f), alpha * 0.3f)
        canvas.drawCircle(h.pos.x, h.pos.y, h.radius * 0.3f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = Colors.withAlpha(hslToColor((cycleColor + 120f) % 360f, 1f, 0.5f), alpha * 0.4f)
        canvas.drawCircle(h.pos.x, h.pos.y, h.radius * 0.6f, paint)

        paint.strokeWidth = 1.5f
        paint.color = Colors.withAlpha(hslToColor((cycleColor + 240f) % 360f, 1f, 0.4f), alpha * 0.3f)
        canvas.drawCircle(h.pos.x, h.pos.y, h.radius, paint)
    }

    fun drawZoneTransition(canvas: Canvas, paint: Paint, screenW: Float, screenH: Float, now: Float) {
        if (transitionPhase.isEmpty()) return
        val cx = screenW / 2f
        val cy = screenH / 2f

        // Darken screen
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(Colors.BLACK, 0.85f)
        canvas.drawRect(0f, 0f, screenW, screenH, paint)

        if (transitionPhase == "clear") {
            // While the clear screen shows, currentZone is still the zone that was just finished,
            // so its id, name and stats are the ones reported.
            val zone = currentZone ?: ZONES[0]
            if (clearFlashAlpha > 0f) {
                paint.color = Colors.withAlpha(Colors.WHITE, clearFlashAlpha * 0.3f)
                canvas.drawRect(0f, 0f, screenW, screenH, paint)
            }
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 48f
            paint.color = zone.accentColor
            canvas.drawText("ZONE ${zone.id} COMPLETE", cx, cy - 40f, paint)
            paint.textSize = 24f; paint.color = 0xFFCCCCCC.toInt()
            canvas.drawText(zone.name, cx, cy + 10f, paint)
            paint.textSize = 16f; paint.color = 0xFF999999.toInt()
            canvas.drawText("Kills: ${zoneStats.kills}  |  Best Combo: ${zoneStats.bestCombo}x  |  Time: ${String.format("%.1f", zoneStats.time)}s", cx, cy + 60f, paint)
            paint.textSize = 14f; paint.color = Colors.withAlpha(Colors.WHITE, 0.5f + sin(now * 3f) * 0.5f)
            canvas.drawText("Tap to continue", cx, cy + 110f, paint)
        } else if (transitionPhase == "intro") {
            // The next zone is found from the wave after the current zone's last wave. This works
            // because the zone has not yet advanced during the transition.
            val nextWave = (currentZone?.waveEnd ?: 5) + 1
            val nextZone = getZoneForWave(nextWave)
            paint.textAlign = Paint.Align.CENTER

            paint.textSize = 40f; paint.color = nextZone.accentColor
            canvas.drawText("ZONE ${nextZone.id}", cx, cy - 40f, paint)
            paint.textSize = 28f; paint.color = Colors.WHITE
            canvas.drawText(nextZone.name, cx, cy + 10f, paint)
            paint.textSize = 16f; paint.color = 0xFFAAAAAA.toInt()
            canvas.drawText(nextZone.desc, cx, cy + 50f, paint)

            if (introCountdown > 0f) {
                paint.textSize = 60f; paint.color = nextZone.accentColor
                // Rounds up, so 2.3 seconds left shows as 3.
                canvas.drawText("${ceil(introCountdown).toInt()}", cx, cy + 120f, paint)
            }
        }
    }

    /**
     * Returns the phase after this step. The call that moves from clear to intro returns "intro",
     * and "done" is returned exactly once, on the frame the intro ends.
     */
    fun updateTransition(dt: Float): String {
        if (transitionPhase.isEmpty()) return ""
        transitionTimer -= dt
        clearFlashAlpha = max(0f, clearFlashAlpha - dt * 2f)

        if (transitionPhase == "clear" && transitionTimer <= 0) {
            transitionPhase = "intro"
            transitionTimer = 3f
            introCountdown = 3f
        } else if (transitionPhase == "intro") {
            // Mirrors the intro timer, clamped at 0, so the drawn countdown reaches 0 together
            // with the phase.
            introCountdown = max(0f, transitionTimer)
            if (transitionTimer <= 0) {
                transitionPhase = ""
                return "done"
            }
        }
        return transitionPhase
    }

    fun skipClearPhase() {
        // Has an effect only during the clear phase. The next updateTransition then switches to
        // intro and restarts a full 3-second intro.
        if (transitionPhase == "clear") transitionTimer = 0f
    }

    fun isTransitioning(): Boolean = transitionPhase.isNotEmpty()
    /**
     * Delegates to onWaveStart using only the wave number.
     */
    fun transitionTo(zone: Zone, waveNum: Int) { onWaveStart(waveNum) }
    fun getCurrentZoneName(): String = currentZone?.name ?: ""
    fun getCurrentZoneColor(): Int = currentZone?.accentColor ?: Colors.WHITE
}
