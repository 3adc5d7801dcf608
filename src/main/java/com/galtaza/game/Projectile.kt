/*
 * Moves a shot at constant velocity and keeps up to eight of its past positions for a fading
 * trail. update ages it, records a trail point, moves it, then either wraps it around a square
 * arena or kills it beyond a 50-unit margin. A shot dies once its age passes 4 seconds, whatever
 * its position.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint

class Projectile(x: Float, y: Float, var vx: Float, var vy: Float, val polarity: Int) {
    val pos = Vec2(x, y)
    val size = 5f
    val hitRadius = 5f
    var alive = true
    var age = 0f
    val lifetime = 4f
    val trail = mutableListOf<Vec2>()

    val color: Int get() = Colors.polarityColor(polarity)

    fun update(dt: Float, arenaSize: Float, wrapMode: Boolean = false) {
        age += dt
        // Expiry is checked first, so a shot past its lifetime is neither moved nor given another
        // trail point.
        if (age > lifetime) {
            alive = false
            return
        }

        // The point is stored before moving, so the trail ends one step behind the drawn shot; the
        // oldest entry is dropped beyond 8.
        trail.add(Vec2(pos.x, pos.y))
        if (trail.size > 8) trail.removeAt(0)

        pos.x += vx * dt
        pos.y += vy * dt

        if (wrapMode) {
            // Wrapping shifts by one arena size per axis: with arenaSize 1000, x = -3 becomes 997.
            if (pos.x < 0) pos.x += arenaSize
            if (pos.x > arenaSize) pos.x -= arenaSize
            if (pos.y < 0) pos.y += arenaSize
            if (pos.y > arenaSize) pos.y -= arenaSize
        } else {
            if (pos.x < -50 || pos.x > arenaSize + 50 || pos.y < -50 || pos.y > arenaSize + 50) {
                alive = false
            }
        }
    }

    fun draw(canvas: Canvas, paint: Paint) {
        if (!alive) return
        for ((i, t) in trail.withIndex()) {
            // The oldest trail entry is fully transparent, and with 8 entries the newest reaches
            // 7/8 × 0.3 ≈ 0.26.
            val alpha = (i.toFloat() / trail.size) * 0.3f
            paint.style = Paint.Style.FILL
            paint.color = Colors.withAlpha(color, alpha)
            canvas.drawCircle(t.x, t.y, size * 0.5f, paint)
        }
        paint.color = color
        paint.style = Paint.Style.FILL
        canvas.drawCircle(pos.x, pos.y, size, paint)
        paint.color = Colors.withAlpha(Colors.WHITE, 0.6f)
        canvas.drawCircle(pos.x, pos.y, size * 0.4f, paint)
    }
}
