/*
 * Models one arena enemy: its per-frame movement, hit handling, beat-driven shield and teleport
 * toggles, projectile firing and canvas drawing. The constructor copies stats from its EnemyType
 * and randomizes speed, spin, orbit and shooter parameters, so two enemies of one type move
 * differently. update, onBeat, tryShoot, hit and draw all read and write the same mutable fields,
 * such as polarity, hp, shootCooldown and the teleport and berserk timers. onBeat only starts a
 * teleport, and update carries out its fade and jump. Each frame picks exactly one movement
 * behavior from the type flags, and berserk overrides all of them.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// ── Enemy ─────────────────────────────────────────────────────────────────────
class Enemy(
    val type: EnemyType, x: Float, y: Float,
    var polarity: Int,
    var isBoss: Boolean = false
) {
    val pos = Vec2(x, y)
    val vel = Vec2()
    var size: Float = type.size
    /**
     * Base speed is jittered by up to ±10, e.g. a type speed of 100 becomes anything from 90 to
     * 110.
     */
    var speed: Float = type.speed + rand(-10f, 10f)
    var hp: Int = type.hp
    var maxHp: Int = type.hp
    var score: Int = type.score
    var alive = true
    var angle = rand(0f, TAU)
    /**
     * Spin is 1 to 3 radians per second in either direction with equal odds; berserk later forces
     * it to 15.
     */
    var spinSpeed = rand(1f, 3f) * (if (chance(0.5f)) 1f else -1f)
    var hitFlash = 0f
    /**
     * While positive, update returns early and draw fades the enemy in from zero to full alpha
     * over these 0.5 seconds.
     */
    var spawnTimer = 0.5f  // brief spawn-in delay

    // Split
    val splits = type.splits
    // Shield
    val shielded = type.shielded
    /**
     * Starts raised for shielded types; onBeat then toggles it every two beats.
     */
    var isShieldUp = shielded
    // Orbiter
    val orbits = type.orbits
    /**
     * Orbiters place themselves on a circle around this point rather than integrating velocity,
     * while the point itself creeps toward the player.
     */
    var orbitCenter = Vec2(x, y)
    var orbitRadius = rand(60f, 150f)
    var orbitAngle = rand(0f, TAU)
    var orbitSpeed = rand(1.5f, 3f) * (if (chance(0.5f)) 1f else -1f)
    // Shooter
    val shoots = type.shoots
    var shootCooldown = 0f
    var shootInterval = 2.5f
    /**
     * Shooters hover in a band of ±30 around this distance; it is also the length of the aim line.
     */
    var preferredDist = rand(200f, 350f)
    // Worm
    val isWorm = type.worm
    val segments = mutableListOf<Vec2>()
    val segmentSpacing = 18f
    /**
     * Segments start in a row left of the head, 18 apart: head at x=100 with 3 segments gives 82,
     * 64 and 46.
     */
    init {
        if (isWorm) {
            val segCount = type.segmentCount
            for (i in 0 until segCount)
                segments.add(Vec2(x - (i + 1) * segmentSpacing, y))
        }
    }
    // Behavior timer for erratic movement
    var behaviorTimer = 0f
    var targetOffset = Vec2.random(50f)

    // Teleporter state
    var teleportCooldown = 0f
    var teleportAlpha = 1f
    var teleporting = false
    var teleportTimer = 0f

    // Berserk state
    var berserk = false
    var berserkTimer = 0f
    var berserkDuration = 0f
    var berserkCooldown = 0f  // prevent immediate re-trigger
    var berserkFlash = 0f  // visual flash timer

    // Polarity flip state
    var polarityFlipTimer = 0f
    var polarityFlipInterval = 0f  // 0 = disabled, else seconds between flips
    var colorMode: Int = 2  // number of polarities to cycle through
    var polarityFlipWarning = false  // visual warning before flip

    // Pulsing
    var pulsePhase = rand(0f, TAU)

    /**
     * Priority is hit flash, then berserk, then polarity. Berserk alternates every 0.1 seconds of
     * berserkTimer: 1.25 gives 12, even, so red; 1.15 gives 11, black.
     */
    fun getColor(): Int {
        if (hitFlash > 0f) return Colors.WHITE
        if (berserk) {
            val flash = (berserkTimer * 10f).toInt() % 2 == 0
            return if (flash) Colors.RED else Colors.BLACK
        }
        return Colors.polarityColor(polarity)
    }
    fun getDarkColor(): Int = Colors.polarityColorDark(polarity)

    /**
     * Collision radius is smaller than the drawn polygon, e.g. size 20 gives 17.
     */
    val hitRadius: Float get() = size * 0.85f

    fun update(dt: Float, playerPos: Vec2, arenaSize: Float, beatPulse: Float, wrapMode: Boolean = false) {
        if (!alive) return

        // Spawn-in effect
        if (spawnTimer > 0) { spawnTimer -= dt; return }

        // Decaying at 5 per second, the 0.2 set by hit lasts about 0.04 seconds.
        hitFlash = max(0f, hitFlash - dt * 5f)
        behaviorTimer += dt
        angle += spinSpeed * dt
        pulsePhase += dt

        // Berserk logic
        if (berserk) {
            berserkTimer -= dt
            berserkFlash += dt * 10f
            if (berserkTimer <= 0) {
                berserk = false
                berserkCooldown = rand(0f, 5f) + 8f  // cooldown before next berserk
            }
            // Berserk enemies chase the player directly at extreme speed
            val dir = (playerPos - pos).normMut()
            // Triple speed, capped at 960: speed 200 gives 600, and speed 400 gives 960.
            val bSpeed = minOf(speed * 3f, 960f)
            vel.copy(dir * bSpeed)
            spinSpeed = 15f  // spin fast
        } else {
            // Berserk cooldown
            if (berserkCooldown > 0f) berserkCooldown -= dt

            // Polarity flipper: GameView counts the timer down and flips through the game's colours
            if (polarityFlipInterval > 0f) {
                // polarityFlipTimer is only compared here, never decreased; the warning shows at
                // 0.5 seconds or less and clears on the flip.
                if (polarityFlipTimer <= 0.5f && !polarityFlipWarning) {
                    polarityFlipWarning = true
                }
                if (polarityFlipTimer <= 0f) {
                    // Polarity cycles through 0 until colorMode, so colorMode must be above zero
                    // whenever flips are enabled, or the Int modulo throws. With 2 it alternates
                    // 0, 1, 0.
                    polarity = (polarity + 1) % colorMode
                    polarityFlipTimer = polarityFlipInterval
                    polarityFlipWarning = false
                }
            }

            if (type.teleporter) {
                if (teleporting) {
                    // Fade out, then reposition near player
                    teleportAlpha -= dt * 4f
                    if (teleportAlpha <= 0f) {
                        // Reposition near player
                        val a = rand(0f, TAU)
                        // The jump lands 100 to 250 units from the player in a random direction,
                        // followed by a 3 to 5 second cooldown.
                        val d = rand(100f, 250f)
                        pos.set(playerPos.x + cos(a) * d, playerPos.y + sin(a) * d)
                        teleporting = false
                        teleportAlpha = 1f
                        teleportCooldown = rand(0f, 2f) + 3f
                    }
                } else {
                    // Cooldown runs only while not teleporting; onBeat can start a blink once it
                    // is at or below zero.
                    teleportCooldown -= dt
                }
            }

            // Behavior-specific movement
            if (orbits) {
                // Orbit around a moving center, strafe around player
                val toCenter = (playerPos - orbitCenter).norm()
                // The center moves 20 units per second toward the player while the enemy circles
                // it at orbitRadius.
                orbitCenter.addMut(toCenter * (20f * dt))  // slowly approach
                orbitAngle += orbitSpeed * dt
                pos.x = orbitCenter.x + cos(orbitAngle) * orbitRadius
                pos.y = orbitCenter.y + sin(orbitAngle) * orbitRadius
            } else if (shoots) {
                // Keep preferred distance from player
                val toPlayer = playerPos - pos
                val dist = toPlayer.len()
                val approach = toPlayer.norm()
                // With preferredDist 250, it approaches at full speed beyond 280, backs off at
                // half speed inside 220, and only strafes between them.
                val moveSpeed = if (dist > preferredDist + 30f) speed
                                else if (dist < preferredDist - 30f) -speed * 0.5f
                                else 0f
                val perp = Vec2(-approach.y, approach.x)
                // The strafe swings along the perpendicular with a period of about 4.2 seconds, at
                // up to half speed.
                val strafe = perp * (sin(behaviorTimer * 1.5f) * speed * 0.5f)
                val target = approach * moveSpeed + strafe
                // Each update moves velocity 5% of the way to the target, so how quickly it turns
                // depends on the frame rate.
                vel.x = lerp(vel.x, target.x, 0.05f)
                vel.y = lerp(vel.y, target.y, 0.05f)
                // The cooldown counts down only in this branch, so it stalls while berserk.
                if (shootCooldown > 0) shootCooldown -= dt
            } else if (isWorm) {
                // Snake-like: move towards player with sine wave
                val dir = (playerPos - pos).norm()
                val perp = Vec2(-dir.y, dir.x)
                val weave = perp * (sin(behaviorTimer * 3f) * speed * 0.4f)
                val target = dir * speed + weave
                vel.x = lerp(vel.x, target.x, 0.08f)
                vel.y = lerp(vel.y, target.y, 0.08f)
            } else if (type.name == "DIAMOND") {
                // Diamond enemy: sine-wave movement toward player
                val dir = (playerPos - pos).norm()
                val perp = Vec2(-dir.y, dir.x)
                val weave = perp * (sin(behaviorTimer * 4f) * speed * 0.3f)
                // Unlike the worm, velocity is set outright here, so the weave is not smoothed.
                vel.copy(dir * speed + weave)
            } else {
                // Standard erratic chaser
                if (behaviorTimer > 2f) {
                    targetOffset = Vec2.random(50f)
                    behaviorTimer = 0f
                }
                val target = playerPos + targetOffset
                val dir = (target - pos).norm()
                val tv = dir * speed
                vel.x = lerp(vel.x, tv.x, 0.05f)
                vel.y = lerp(vel.y, tv.y, 0.05f)
            }
        }

        // Orbiters already set pos above, so adding velocity would push them off their circle.
        if (!orbits) {
            pos.addMut(vel * dt)
        }

        // Update worm segments
        if (isWorm && segments.isNotEmpty()) {
            // Each segment is pulled to exactly segmentSpacing behind the one ahead, and closer
            // ones stay put. Example: prev (0,0) and segment (30,0) give distance 30, direction
            // (-1,0), new position (18,0).
            var prev = pos
            for (i in segments.indices) {
                val seg = segments[i]
                val d = prev.dist(seg)
                if (d > segmentSpacing) {
                    val dir = (prev - seg).norm()
                    seg.copy(prev - dir * segmentSpacing)
                }
                prev = seg
            }
        }

        // Arena bounds
        val margin = size * 2f
        // Wrapping shifts by one arena width per axis; positions of exactly 0 or arenaSize are
        // left as they are.
        if (wrapMode) {
            if (pos.x < 0) pos.x += arenaSize
            if (pos.x > arenaSize) pos.x -= arenaSize
            if (pos.y < 0) pos.y += arenaSize
            if (pos.y > arenaSize) pos.y -= arenaSize
        } else {
            // A clamped axis reverses and halves its velocity; size 20 in a 1000 arena keeps x
            // within 40 to 960. Orbiters recompute pos from their center on the next frame.
            if (pos.x < margin) { pos.x = margin; vel.x *= -0.5f }
            if (pos.x > arenaSize - margin) { pos.x = arenaSize - margin; vel.x *= -0.5f }
            if (pos.y < margin) { pos.y = margin; vel.y *= -0.5f }
            if (pos.y > arenaSize - margin) { pos.y = arenaSize - margin; vel.y *= -0.5f }
        }
    }

    /**
     * Hit this enemy. Returns:
     * - "blocked": shielded and shield is up
     * - true: HP reached 0
     * - false: took damage but not dead
     */
    fun hit(damage: Int = 1): Any {
        // A shield up blocks both damage and the flash, and callers must tell this String apart
        // from the two Boolean results.
        if (shielded && isShieldUp) return "blocked"
        hp -= damage
        hitFlash = 0.2f
        // Once marked dead, the enemy is skipped by update and draw.
        if (hp <= 0) {
            alive = false
            return true  // killed
        }
        return false  // damaged but alive
    }

    fun onBeat(beatNum: Int) {
        // The shield is up when beatNum mod 4 is 0 or 1, so beats 4 and 5 are up and beats 6 and 7
        // are down.
        if (shielded) isShieldUp = (beatNum % 4 < 2)

        // Teleporter blink on beat
        if (type.teleporter && !teleporting && teleportCooldown <= 0f) {
            // A blink starts only on multiples of 6, so after the cooldown it waits for the next
            // such beat.
            if (beatNum % 6 == 0) {
                teleporting = true
                teleportAlpha = 1f
            }
        }
    }

    fun tryShoot(playerPos: Vec2): Projectile? {
        if (!shoots || shootCooldown > 0) return null
        val dist = pos.dist(playerPos)
        // The range check runs before the cooldown resets, so an out-of-range shooter stays ready
        // and fires as soon as the player is 20 to 500 units away.
        if (dist < 20f || dist > 500f) return null  // don't shoot if too close or too far
        shootCooldown = shootInterval
        val dir = (playerPos - pos).norm()
        val pSpeed = 280f
        // The shot aims at the player's current position at 280 units per second and carries the
        // enemy's polarity.
        return Projectile(pos.x, pos.y, dir.x * pSpeed, dir.y * pSpeed, polarity)
    }

    fun draw(canvas: Canvas, paint: Paint, now: Float, beatPulse: Float) {
        if (!alive) return

        val alpha = if (spawnTimer > 0) (1f - spawnTimer / 0.5f) else 1f
        if (type.teleporter && teleportAlpha < 0.1f) return  // invisible during teleport

        val finalAlpha = alpha * (if (type.teleporter) teleportAlpha else 1f)
        // Scale wobbles ±5% with pulsePhase and grows up to 8% per unit of beatPulse.
        val pulse = 1f + sin(pulsePhase * 3f) * 0.05f + beatPulse * 0.08f

        // Draw main body polygon
        val sides = type.sides
        val sz = size * pulse
        val path = Path()
        // Builds a regular polygon with type.sides vertices on radius sz, rotated by angle; a
        // triangle puts them 120 degrees apart.
        for (i in 0 until sides) {
            val a = angle + (i.toFloat() / sides) * TAU
            val px = pos.x + cos(a) * sz
            val py = pos.y + sin(a) * sz
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()

        // Fill
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(getColor(), finalAlpha)
        canvas.drawPath(path, paint)

        // Border
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Colors.withAlpha(Colors.WHITE, finalAlpha * 0.5f)
        canvas.drawPath(path, paint)

        // Shield visual
        if (shielded && isShieldUp) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.color = Colors.withAlpha(Colors.WHITE, finalAlpha * 0.7f)
            canvas.drawCircle(pos.x, pos.y, sz * 1.4f, paint)
        }

        // HP bar for multi-HP enemies (like boss)
        if (maxHp > 1 && hp > 0) {
            paint.style = Paint.Style.FILL
            paint.color = Colors.withAlpha(Colors.WHITE, finalAlpha * 0.7f)
            val barW = size * 1.5f
            val barH = 2f
            val barX = pos.x - barW / 2f
            val barY = pos.y - size - 6f
            paint.color = Colors.withAlpha(Colors.BLACK, finalAlpha * 0.5f)
            canvas.drawRect(barX, barY, barX + barW, barY + barH, paint)
            paint.color = Colors.withAlpha(getColor(), finalAlpha * 0.8f)
            canvas.drawRect(barX, barY, barX + barW * (hp.toFloat() / maxHp), barY + barH, paint)
        }

        // Worm segments
        if (isWorm) {
            for (i in segments.indices) {
                val seg = segments[i]
                // Segments shrink toward the tail: with 4 segments, the first is 0.92 and the last
                // 0.68 of size. They are drawn after the body, so they cover it where they
                // overlap.
                val segSz = size * (1f - (i + 1).toFloat() / (segments.size + 1) * 0.4f) * pulse
                val segPath = Path()
                for (j in 0 until sides) {
                    val a = angle + (j.toFloat() / sides) * TAU
                    val px = seg.x + cos(a) * segSz
                    val py = seg.y + sin(a) * segSz
                    if (j == 0) segPath.moveTo(px, py) else segPath.lineTo(px, py)
                }
                segPath.close()
                paint.style = Paint.Style.FILL
                paint.color = Colors.withAlpha(getColor(), finalAlpha * 0.7f)
                canvas.drawPath(segPath, paint)
            }
        }

        // Shooter aim indicator
        if (shoots && shootCooldown < 0.5f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = Colors.withAlpha(getColor(), finalAlpha * 0.3f)
            // Line along the current heading
            val lineLen = preferredDist
            val lineAngle = if (vel.lenSq() > 1f) vel.angle() else angle
            canvas.drawLine(pos.x, pos.y, pos.x + cos(lineAngle) * lineLen, pos.y + sin(lineAngle) * lineLen, paint)
        }

        // Berserk visual effect
        if (berserk) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            // Ring alpha swings between 0.1 and 0.5 as berserkFlash advances 10 per second.
            paint.color = Colors.withAlpha(Colors.RED, 0.3f + sin(berserkFlash) * 0.2f)
            canvas.drawCircle(pos.x, pos.y, sz * 1.8f, paint)
        }

        // Polarity flip warning
        if (polarityFlipWarning) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            // The ring blinks about every 0.21 seconds, at up to half opacity.
            paint.color = Colors.withAlpha(Colors.WHITE, abs(sin(now * 15f)) * 0.5f)
            canvas.drawCircle(pos.x, pos.y, sz * 1.3f, paint)
        }
    }
}
