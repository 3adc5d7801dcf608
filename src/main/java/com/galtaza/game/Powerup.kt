/*
 * Represents a timed pickup of a given type. update advances its age, and it stops being alive
 * once age passes lifetime. draw pulses it and blinks it during its final two seconds. Color and
 * icon are chosen from the type string, and an unknown type falls back to white and "?".
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.sin

class Powerup(x: Float, y: Float, val type: String) {
    val pos = Vec2(x, y)
    val size = 12f
    var age = 0f
    val lifetime = 8f
    var alive = true
    var pulsePhase = 0f

    /**
     * Both magnet and multiplier share the same gold value, so those two types differ visually
     * only by icon.
     */
    val color: Int
        get() = when (type) {
            "orbiter" -> 0xFFFF88FF.toInt()
            "magnet" -> 0xFFFFD700.toInt()
            "slowmo" -> 0xFF8888FF.toInt()
            "bomb" -> 0xFFFF8800.toInt()
            "heal" -> 0xFF00FF88.toInt()
            "speed" -> 0xFF00F0FF.toInt()
            "invincible" -> 0xFFFFFFFF.toInt()
            "multiplier" -> 0xFFFFD700.toInt()
            else -> 0xFFFFFFFF.toInt()
        }

    val icon: String
        get() = when (type) {
            "orbiter" -> "()"
            "magnet" -> "@"
            "slowmo" -> "<>"
            "bomb" -> "O"
            "heal" -> "+"
            "speed" -> ">>"
            "invincible" -> "*"
            "multiplier" -> "x2"
            else -> "?"
        }

    fun update(dt: Float) {
        age += dt
        pulsePhase += dt
        // The check is strict, so alive turns false only once age exceeds 8 seconds.
        if (age > lifetime) alive = false
    }

    fun draw(canvas: Canvas, paint: Paint, now: Float, beatPulse: Float) {
        if (!alive) return
        // During the last two seconds the powerup is hidden on every other blink phase
        val blink = age > lifetime - 2f && ((now * 8).toInt() % 2 != 0)
        if (blink) return

        // The size swings by 10% from pulsePhase and grows by another 15% of beatPulse: with the
        // sine at 0 and beatPulse 1, sz is 12 × 1.15 = 13.8.
        val pulse = 1f + sin(pulsePhase * 3f) * 0.1f + beatPulse * 0.15f
        val sz = size * pulse

        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(color, 0.15f)
        // Layers are drawn in order as a faint halo at twice the size, a solid body, a white
        // outline, then the centred icon text lowered by 0.3·sz.
        canvas.drawCircle(pos.x, pos.y, sz * 2f, paint)

        paint.color = Colors.withAlpha(color, 0.8f)
        canvas.drawCircle(pos.x, pos.y, sz, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Colors.withAlpha(Colors.WHITE, 0.5f)
        canvas.drawCircle(pos.x, pos.y, sz, paint)

        paint.style = Paint.Style.FILL
        paint.color = Colors.WHITE
        paint.textSize = sz * 0.9f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(icon, pos.x, pos.y + sz * 0.3f, paint)

        // These four types get an extra gold ring at 1.5 × size.
        if (type in listOf("invincible", "orbiter", "multiplier", "slowmo")) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = Colors.withAlpha(Colors.GOLD, 0.4f)
            canvas.drawCircle(pos.x, pos.y, sz * 1.5f, paint)
        }
    }
}
