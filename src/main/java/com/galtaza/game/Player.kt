/*
 * Keeps the player ship's state and draws it: position, velocity, health, dash, polarity, score
 * multiplier and two fading trails. Each frame the caller runs update with the elapsed seconds,
 * which counts down the timers, moves the ship inside or across the arena, and adds and fades
 * trail points. Then draw renders the trails, glow, kill ring and rotated hull from that same
 * state. The caller keeps deathTime and passes it to drawDying. hit, dash and setPolarity change
 * shared timers that update counts down and draw reads, and the draw methods change the caller's
 * Paint in place.
 */
package com.galtaza.game

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.galtaza.game.Colors.hsl
import com.galtaza.game.Colors.lerpColor
import com.galtaza.game.Colors.withAlpha
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class Player(x: Float = 0f, y: Float = 0f) {
    val pos = Vec2(x, y)
    val vel = Vec2()
    var size = 16f
    var speed = 320f
    val dashSpeed = 900f
    val friction = 0.82f
    val accel = 1800f
    var hp = 5
    var maxHp = 5
    /**
     * Seconds of invulnerability left. hit does nothing while this is positive, and draw makes the
     * ship flicker.
     */
    var iframes = 0f
    var iframeDuration = 1.2f
    var dashCooldown = 0f
    var dashCooldownMax = 0.4f
    var dashDuration = 0f
    var dashDurationMax = 0.12f
    var isDashing = false
    /**
     * switchPolarity toggles between 0 and 1, but setPolarity stores any int it is given.
     */
    var polarity = 0
    var polarityFlashTimer = 0f
    var dashDir = Vec2(1f, 0f)
    val trail = mutableListOf<TrailPoint>()
    val dashTrail = mutableListOf<DashTrailPoint>()
    val trailMax = 20
    var bombs = 3
    var maxBombs = 3
    var multiplier = 1 // 1 = no stacking, capped at 32
    var multiplierTimer = 0f
    var multiplierDecay = 3f // seconds before halving
    var maxMultiplier = 1
    var angle = 0f
    var spinSpeed = 0f
    var pulsePhase = 0f
    var alive = true
    var dying = false
    var deathTime = 0f
    /**
     * When true, update stops the multiplier countdown, so the current multiplier holds until hit
     * resets it.
     */
    var freezeMultiplierDecay = false
    var aimTarget = Vec2() // world-space aim point
    
    val color: Int get() = Colors.polarityColor(polarity)
    val colorRGB: IntArray get() = Colors.polarityColorRGB(polarity)
    /**
     * At the default size 16 the hit radius is 11.2 and the kill radius is 25.6, and draw outlines
     * the kill radius as a faint ring.
     */
    val hitRadius: Float get() = size * 0.7f
    val killRadius: Float get() = size * 1.6f
    
    /**
     * Returns true only on an actual change. It starts a 0.15 s white flash, which draw divides by
     * 0.15, and a spin kick of 15 that update multiplies by 0.9 every frame.
     */
    fun setPolarity(p: Int): Boolean {
        if (p == polarity) return false // already on this polarity
        polarity = p
        polarityFlashTimer = 0.15f
        spinSpeed = 15f
        return true
    }
    
    fun switchPolarity() {
        setPolarity(if (polarity == 0) 1 else 0)
    }
    
    /**
     * Refused while cooling down or already dashing. Invulnerability is 0.12 + 0.05 = 0.17 s, so
     * it lasts slightly past the end of the dash.
     */
    fun dash(moveDir: Vec2): Boolean {
        if (dashCooldown > 0f || isDashing) return false
        isDashing = true
        dashDuration = dashDurationMax
        dashCooldown = dashCooldownMax
        dashDir = moveDir.norm()
        iframes = dashDurationMax + 0.05f
        return true
    }
    
    /**
     * Ignored while invulnerable or dead. Otherwise the ship loses one hp, gets iframeDuration
     * seconds of cover and drops the multiplier to 1. Going from hp 1 to 0 sets alive false and
     * dying true, and restarts deathTime at 0.
     */
    fun hit(): Boolean {
        if (iframes > 0f || !alive) return false
        hp--
        iframes = iframeDuration
        multiplier = 1
        multiplierTimer = 0f
        if (hp <= 0) {
            alive = false
            dying = true
            deathTime = 0f
        }
        return true
    }
    
    /**
     * The multiplier is capped at 32. Each call refreshes the decay window and records the peak in
     * maxMultiplier.
     */
    fun addMultiplier() {
        multiplier = min(multiplier + 1, 32)
        multiplierTimer = multiplierDecay
        if (multiplier > maxMultiplier) maxMultiplier = multiplier
    }
    
    /** Update aim target from world-space coordinates. */
    fun updateAimTarget(worldPos: Vec2) {
        // The heading only changes when the aim point is more than one unit away, because the
        // squared distance must exceed 1. A point on top of the ship therefore keeps the last
        // angle.
        aimTarget.copy(worldPos)
        val adx = worldPos.x - pos.x
        val ady = worldPos.y - pos.y
        if (adx * adx + ady * ady > 1f) angle = atan2(ady, adx)
    }

    /**
     * maxHp, maxBombs, iframeDuration, dashCooldownMax and freezeMultiplierDecay are not touched,
     * so hp and bombs refill to whatever the caps currently are.
     */
    fun reset() {
        pos.set(0f, 0f)
        vel.set(0f, 0f)
        size = 16f
        speed = 320f
        polarity = 0
        polarityFlashTimer = 0f
        hp = maxHp
        iframes = 0f
        dashCooldown = 0f
        dashDuration = 0f
        isDashing = false
        dashDir.set(1f, 0f)
        trail.clear()
        dashTrail.clear()
        bombs = maxBombs
        multiplier = 1
        multiplierTimer = 0f
        maxMultiplier = 1
        angle = 0f
        spinSpeed = 0f
        pulsePhase = 0f
        aimTarget.set(0f, 0f)
        dying = false
        deathTime = 0f
        alive = true
    }

    fun update(dt: Float, thrusting: Boolean, arenaSize: Float, joystickDir: Vec2? = null, wrapMode: Boolean = false) {
        // Multiplier decay
        if (multiplier > 1 && !freezeMultiplierDecay) {
            multiplierTimer -= dt
            if (multiplierTimer <= 0) {
                // Halving with integer division: 32 becomes 16, then 8, 4, 2, 1, at 3 s per step.
                // A value of 3 drops straight to 1, and the timer only restarts while the
                // multiplier stays above 1.
                multiplier = max(1, multiplier / 2)
                if (multiplier > 1) multiplierTimer = multiplierDecay
            }
        }
        // Timers
        if (iframes > 0) iframes -= dt
        if (dashCooldown > 0) dashCooldown -= dt
        if (polarityFlashTimer > 0) polarityFlashTimer -= dt
        
        // Movement
        if (isDashing) {
            // Velocity is forced to 900 along dashDir every dash frame. When the dash ends it is
            // scaled by 0.3, leaving 270 of carried momentum.
            vel.copy(dashDir * dashSpeed)
            dashDuration -= dt
            if (dashDuration <= 0) {
                isDashing = false
                vel.scaleMut(0.3f)
            }
            // Dash trail ghosts
            dashTrail.add(DashTrailPoint(pos.x, pos.y, 1f, color))
        } else if (joystickDir != null) {
            // Stick input inside the 0.15 dead zone only coasts. Outside it, the heading follows
            // velocity, while thrust-only steering uses the aim angle.
            if (joystickDir.len() > 0.15f) {
                val n = joystickDir.norm()
                vel.addMut(n * (accel * dt))
                // Friction is applied once per call, not scaled by dt. At dt 1/60 the speed
                // settles where v = (v + 30) * 0.82, about 137, so the 320 cap only bites at
                // larger steps.
                vel.scaleMut(friction)
                if (vel.len() > speed) vel.copy(vel.norm() * speed)
                angle = atan2(vel.y, vel.x)
            } else {
                vel.scaleMut(friction)
            }
        } else if (thrusting) {
            val dir = Vec2.fromAngle(angle)
            vel.addMut(dir * (accel * dt))
            vel.scaleMut(friction)
            if (vel.len() > speed) vel.copy(vel.norm() * speed)
        } else {
            vel.scaleMut(friction)
        }
        
        pos.addMut(vel * dt)
        val margin = size
        // Wrap shifts by one arena length at most once per axis per frame. Clamp mode holds the
        // ship one size from each wall and sends it back at 30 percent speed.
        if (wrapMode) {
            if (pos.x < 0f) pos.x += arenaSize
            if (pos.x > arenaSize) pos.x -= arenaSize
            if (pos.y < 0f) pos.y += arenaSize
            if (pos.y > arenaSize) pos.y -= arenaSize
        } else {
            pos.x = pos.x.coerceIn(margin, arenaSize - margin)
            pos.y = pos.y.coerceIn(margin, arenaSize - margin)
            if (pos.x == margin || pos.x == arenaSize - margin) vel.x *= -0.3f
            if (pos.y == margin || pos.y == arenaSize - margin) vel.y *= -0.3f
        }
        
        // Spin decay
        spinSpeed *= 0.9f
        pulsePhase += dt * 4f
        
        // Trail
        if (vel.len() > 10f && trail.size < trailMax) {
            trail.add(TrailPoint(pos.x, pos.y, 1f, size * 0.6f, color))
        }
        val iter = trail.iterator()
        while (iter.hasNext()) {
            val t = iter.next()
            t.alpha -= dt * 2.5f
            if (t.alpha <= 0) iter.remove()
        }
        val dIter = dashTrail.iterator()
        while (dIter.hasNext()) {
            val t = dIter.next()
            t.alpha -= dt * 5f
            if (t.alpha <= 0) dIter.remove()
        }
    }

    fun draw(canvas: Canvas, paint: Paint, now: Float, beatPulse: Float) {
        if (!alive) return
        // While invulnerable, frames where floor(now * 20) % 3 == 0 draw nothing. That hides the
        // ship for one of every three 0.05 s slots.
        val iframeFlicker = iframes > 0f && (now * 20f).toInt() % 3 == 0
        if (iframeFlicker) return
        
        // Trail
        for (t in trail) {
            paint.color = withAlpha(t.color, t.alpha * 0.4f)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(t.x, t.y, t.size, paint)
        }
        // Dash trail
        for (t in dashTrail) {
            paint.color = withAlpha(t.color, t.alpha * 0.6f)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(t.x, t.y, size * 0.4f, paint)
        }
        
        // flashAlpha is only checked for being above zero, which fills the hull white for the 0.15
        // s after a polarity change.
        val flashAlpha = if (polarityFlashTimer > 0f) polarityFlashTimer / 0.15f else 0f
        // The size breathes ±5 percent and grows up to 10 percent on a full beat. At size 16 that
        // gives at most 16 * 1.15 = 18.4.
        val pulse = 1f + sin(pulsePhase) * 0.05f + beatPulse * 0.1f
        val sz = size * pulse
        
        // Outer glow — brighter on beat
        paint.color = withAlpha(color, 0.15f + beatPulse * 0.1f)
        paint.style = Paint.Style.FILL
        // The blur is cleared right after drawing the glow, because the same Paint is reused for
        // the ring and the hull.
        paint.maskFilter = BlurMaskFilter(sz * 2f, BlurMaskFilter.Blur.NORMAL)
        canvas.drawCircle(pos.x, pos.y, sz * 1.8f, paint)
        paint.maskFilter = null
        
        // Polarity field ring (death-ring indicator)
        paint.color = withAlpha(color, 0.08f + beatPulse * 0.04f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawCircle(pos.x, pos.y, killRadius, paint)
        
        // Ship body — rotated into world space
        val path = Path()
        val cosA = cos(angle)
        val sinA = sin(angle)
        // Kite outline in ship space, with the nose at +sz on x and the tail at −0.6 sz. The loop
        // below rotates each point by angle and offsets it by pos.
        val verts = arrayOf(
            floatArrayOf(sz, 0f),
            floatArrayOf(0f, sz * 0.7f),
            floatArrayOf(-sz * 0.6f, 0f),
            floatArrayOf(0f, -sz * 0.7f)
        )
        
        path.reset()
        for (i in verts.indices) {
            val lx = verts[i][0]
            val ly = verts[i][1]
            val wx = pos.x + lx * cosA - ly * sinA
            val wy = pos.y + lx * sinA + ly * cosA
            if (i == 0) path.moveTo(wx, wy) else path.lineTo(wx, wy)
        }
        path.close()
        
        paint.style = Paint.Style.FILL
        if (flashAlpha > 0f) {
            paint.color = Colors.WHITE
        } else {
            paint.color = color
        }
        canvas.drawPath(path, paint)
        
        // Outline
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Colors.WHITE
        canvas.drawPath(path, paint)
        
        // Cockpit
        paint.style = Paint.Style.FILL
        paint.color = withAlpha(Colors.WHITE, 0.8f)
        canvas.drawCircle(pos.x, pos.y, sz * 0.15f, paint)
    }
    
    /** Draw the player death sequence animation. */
    fun drawDying(canvas: Canvas, paint: Paint, now: Float, beatPulse: Float, deathTime: Float) {
        val phase = when {
            deathTime < 0.9f -> 0  // structural breakup
            deathTime < 1.8f -> 1  // energy discharge
            deathTime < 2.2f -> 2  // white flash
            else -> 3              // nothing drawn
        }
        
        when (phase) {
            0 -> {
                val t = deathTime / 0.9f
                // The core skips one of every four slots of 1/30 s, and the jitter gives it a
                // shaking look.
                if ((now * 30f).toInt() % 4 != 0) {
                    val sz = size * (1f - t * 0.3f)
                    paint.style = Paint.Style.FILL
                    paint.color = lerpColor(color, Colors.RED, t * 0.5f)
                    canvas.drawCircle(pos.x + rand(-3f, 3f), pos.y + rand(-3f, 3f), sz, paint)
                }
                // The crack count grows with t: 1 at t = 0, 4 at t = 0.5, and never more than 6
                // because t stays below 1.
                val crackCount = (t * 6).toInt() + 1
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f
                paint.color = withAlpha(Colors.WHITE, 0.6f)
                for (i in 0 until crackCount) {
                    val a = i.toFloat() / crackCount * TAU
                    val len = size * (0.5f + t * 2f)
                    canvas.drawLine(pos.x, pos.y,
                        pos.x + cos(a) * len, pos.y + sin(a) * len, paint)
                }
            }
            1 -> {
                // The core shrinks toward 0.2 of size and is skipped once its radius falls to 0.5
                // or below. Its hue cycles 500 degrees per second.
                val t = (deathTime - 0.9f) / 0.9f
                val sz = size * (1f - t * 0.8f)
                if (sz > 0.5f) {
                    paint.style = Paint.Style.FILL
                    val hue = (now * 500f) % 360f
                    paint.color = hsl(hue, 1f, 0.5f)
                    canvas.drawCircle(pos.x, pos.y, sz, paint)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f
                paint.color = withAlpha(Colors.WHITE, (1f - t) * 0.5f)
                canvas.drawCircle(pos.x, pos.y, size * 2f * (1f - t), paint)
            }
            2 -> {
                // Over 0.4 s the flash grows to five times size while fading. Three halos at 0.6,
                // 0.8 and 1.0 of its radius use polarity colors 0, 1 and 2.
                val t = (deathTime - 1.8f) / 0.4f
                val flashR = size * 5f * t
                paint.style = Paint.Style.FILL
                paint.color = withAlpha(Colors.WHITE, (1f - t) * 0.8f)
                canvas.drawCircle(pos.x, pos.y, flashR, paint)
                for (i in 0 until 3) {
                    val haloR = flashR * (0.6f + i * 0.2f)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 3f
                    paint.color = withAlpha(
                        Colors.polarityColor(i), (1f - t) * 0.5f)
                    canvas.drawCircle(pos.x, pos.y, haloR, paint)
                }
            }
        }
    }
    
    /**
     * update lowers alpha in place on these points and removes them once it reaches zero.
     */
    data class TrailPoint(
        var x: Float, var y: Float, var alpha: Float, var size: Float, var color: Int
    )
    data class DashTrailPoint(
        var x: Float, var y: Float, var alpha: Float, var color: Int
    )
}
