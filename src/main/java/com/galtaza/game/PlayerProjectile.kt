/*
 * Moves and draws one projectile. Each frame, update advances it by velocity times dt and marks it
 * dead on timeout or leaving the arena. draw then paints nothing for dead projectiles.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint

data class PlayerProjectile(
    val pos: Vec2,
    val vel: Vec2,
    var damage: Int = 1,
    var polarity: Int = 0,
    var alive: Boolean = true,
    var life: Float = 2.0f,
    val size: Float = 4.0f,
) {
    fun update(dt: Float, arenaSize: Float) {
        pos.x += vel.x * dt
        pos.y += vel.y * dt
        life -= dt
        // Returns early on expiry, so the bounds check runs only for live projectiles.
        if (life <= 0) { alive = false; return }
        // Remove if off-screen
        if (pos.x < -50 || pos.x > arenaSize + 50 || pos.y < -50 || pos.y > arenaSize + 50) {
            alive = false
        }
    }

    /**
     * Overwrites the shared paint's style and colour and leaves the halo colour set.
     */
    fun draw(canvas: Canvas, paint: Paint) {
        if (!alive) return
        paint.style = Paint.Style.FILL
        paint.color = Colors.polarityColor(polarity)
        canvas.drawCircle(pos.x, pos.y, size, paint)
        // Draws a halo at twice the size in the same colour with alpha 0.3.
        paint.color = Colors.withAlpha(Colors.polarityColor(polarity), 0.3f)
        canvas.drawCircle(pos.x, pos.y, size * 2.0f, paint)
    }
}
