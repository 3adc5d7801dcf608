/*
 * Runs a capped pool of short-lived particles for visual effects. Callers spawn particles with
 * burst, directionalBurst, ring or emit, then call update once per frame to age, move and drop
 * them, and draw to paint the survivors. Every spawner adds only while the list is below
 * maxParticles, so requests made when the pool is full are partly or wholly dropped. Opts carries
 * the per-spawn settings that each particle copies when it is created.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ParticleSystem(private val maxParticles: Int = 3000) {
    /**
     * Settings copied into each new particle; each *Var field is the half-width of the offset
     * added to its base value, so speed 200 with speedVar 100 asks for 100 to 300.
     */
    data class Opts(
        val speed: Float = 200f,
        val speedVar: Float = 100f,
        val size: Float = 3f,
        val sizeVar: Float = 2f,
        val life: Float = 0.8f,
        val lifeVar: Float = 0.4f,
        val gravity: Float = 0f,
        val type: String = "circle",
        val drag: Float = 0.98f,
        val glow: Boolean = false,
        val sizeByLife: Boolean = false
    )

    /**
     * Holds the live particles; update removes expired ones in place, so it must not be changed
     * while update or draw iterates over it.
     */
    private val particles = mutableListOf<Particle>()

    val count: Int get() = particles.size

    fun clear() { particles.clear() }

    fun burst(x: Float, y: Float, count: Int, color: Int, opts: Opts = Opts()) {
        // Fills only the free room: with 2990 live and a cap of 3000, a request for 50 adds 10,
        // and a zero or negative count adds none.
        val n = min(count, maxParticles - particles.size)
        for (i in 0 until n) {
            val a = rand(0f, TAU)
            val spd = opts.speed + rand(-opts.speedVar, opts.speedVar)
            // The size is raised to at least 0.5 below, but life is not clamped, and a particle
            // whose life is 0 or less is removed on its first update without moving.
            val sz = opts.size + rand(-opts.sizeVar, opts.sizeVar)
            val life = opts.life + rand(-opts.lifeVar, opts.lifeVar)
            particles.add(Particle(
                x = x, y = y,
                vx = cos(a) * spd, vy = sin(a) * spd,
                size = max(0.5f, sz),
                life = life, maxLife = life,
                color = color,
                gravity = opts.gravity,
                type = opts.type,
                drag = opts.drag,
                glow = opts.glow,
                angle = a,
                spin = rand(-3f, 3f),
                sizeByLife = opts.sizeByLife
            ))
        }
    }

    fun directionalBurst(
        x: Float, y: Float,
        angle: Float, spread: Float,
        count: Int, color: Int,
        opts: Opts = Opts(speed = 300f, speedVar = 80f, size = 2f, sizeVar = 1f, life = 0.6f, lifeVar = 0.2f, type = "spark", drag = 0.97f, glow = true)
    ) {
        val n = min(count, maxParticles - particles.size)
        for (i in 0 until n) {
            // Directions spread on both sides of the given angle, so the cone is twice spread
            // wide.
            val a = angle + rand(-spread, spread)
            val spd = opts.speed + rand(-opts.speedVar, opts.speedVar)
            val sz = opts.size + rand(-opts.sizeVar, opts.sizeVar)
            val life = opts.life + rand(-opts.lifeVar, opts.lifeVar)
            particles.add(Particle(
                x = x, y = y,
                vx = cos(a) * spd, vy = sin(a) * spd,
                size = max(0.5f, sz),
                life = life, maxLife = life,
                color = color,
                gravity = opts.gravity,
                type = opts.type,
                drag = opts.drag,
                glow = opts.glow,
                angle = a,
                spin = rand(-3f, 3f)
            ))
        }
    }

    fun ring(
        x: Float, y: Float,
        count: Int, color: Int,
        radius: Float = 50f,
        opts: Opts = Opts(speed = 100f, size = 2f, life = 0.5f, type = "circle", drag = 0.95f, glow = true)
    ) {
        val n = min(count, maxParticles - particles.size)
        for (i in 0 until n) {
            // Angles are evenly spaced by index: with n = 4 they are 0, 1/4, 1/2 and 3/4 of TAU.
            // When n is 0 the loop body never runs, so nothing is divided by zero.
            val a = (i.toFloat() / n) * TAU
            // Particles start on the circle of the given radius and move straight outward along
            // the same angle; size is fixed and gravity is forced to 0.
            val px = x + cos(a) * radius
            val py = y + sin(a) * radius
            val spd = opts.speed + rand(-20f, 20f)
            val life = opts.life + rand(-0.1f, 0.1f)
            particles.add(Particle(
                x = px, y = py,
                vx = cos(a) * spd, vy = sin(a) * spd,
                size = opts.size,
                life = life, maxLife = life,
                color = color,
                gravity = 0f,
                type = opts.type,
                drag = opts.drag,
                glow = opts.glow,
                angle = a
            ))
        }
    }

    fun emit(
        x: Float, y: Float,
        vx: Float, vy: Float,
        color: Int,
        opts: Opts = Opts(size = 2f, life = 0.4f, drag = 0.95f)
    ) {
        // Adds one particle with the exact velocity given and no random offsets, or silently does
        // nothing when the pool is full.
        if (particles.size >= maxParticles) return
        particles.add(Particle(
            x = x, y = y, vx = vx, vy = vy,
            size = opts.size,
            life = opts.life, maxLife = opts.life,
            color = color,
            gravity = opts.gravity,
            type = opts.type,
            drag = opts.drag,
            glow = opts.glow
        ))
    }

    fun update(dt: Float) {
        val it = particles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.life -= dt
            // Life is reduced before movement, so a particle that expires this step is removed
            // without being moved.
            if (p.life <= 0f) {
                it.remove()
                continue
            }
            // Scaling by the life left this step keeps size at its start value times life / maxLife.
            if (p.sizeByLife) p.size *= p.life / (p.life + dt)
            // Drag is applied once per call regardless of dt, then gravity is added to vy, and
            // position uses the already-updated velocity.
            p.vx *= p.drag
            p.vy *= p.drag
            p.vy += p.gravity * dt
            p.x += p.vx * dt
            p.y += p.vy * dt
            p.angle += p.spin * dt
        }
    }

    fun draw(canvas: Canvas, paint: Paint) {
        for (p in particles) {
            // Fades linearly with remaining life: 0.2 left of 0.8 gives alpha 0.25.
            val alpha = (p.life / p.maxLife).coerceIn(0f, 1f)
            paint.color = Colors.withAlpha(p.color, alpha)
            // Style is reset for every particle because the spark branch switches it to STROKE.
            paint.style = Paint.Style.FILL
            when (p.type) {
                "circle" -> canvas.drawCircle(p.x, p.y, p.size, paint)
                "spark", "line" -> {
                    // Below a speed of 0.1 there is no reliable direction to normalise, so a
                    // half-size dot is drawn instead.
                    val speed = sqrt(p.vx * p.vx + p.vy * p.vy)
                    if (speed > 0.1f) {
                        val nx = p.vx / speed
                        val ny = p.vy / speed
                        // The streak runs from 2·size behind the particle to 0.6·size ahead of it
                        // along its motion: size 2 gives a tail 4 back and a head 1.2 forward.
                        val len = p.size * 2
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = max(0.5f, p.size * 0.3f)
                        canvas.drawLine(p.x - nx * len, p.y - ny * len, p.x + nx * len * 0.3f, p.y + ny * len * 0.3f, paint)
                    } else {
                        canvas.drawCircle(p.x, p.y, p.size * 0.5f, paint)
                    }
                }
                "square" -> {
                    // save and restore keep the rotation about the particle centre from affecting
                    // later drawing; any type other than circle, spark, line or square draws
                    // nothing.
                    canvas.save()
                    canvas.rotate(Math.toDegrees(p.angle.toDouble()).toFloat(), p.x, p.y)
                    canvas.drawRect(p.x - p.size, p.y - p.size, p.x + p.size, p.y + p.size, paint)
                    canvas.restore()
                }
            }
        }
    }
}
