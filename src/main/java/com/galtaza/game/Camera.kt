/*
 * Follows a target in world space, zooms out as enemies multiply, and layers a decaying shake, a
 * screen flash and a slow breathing zoom. update advances these effects once per frame, apply and
 * restore bracket world drawing, and screenToWorld and worldToScreen invert the same transform.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class Camera(
    var canvasW: Float = 1920f,
    var canvasH: Float = 1080f,
    var isMobile: Boolean = false
) {
    var x = 0f; var y = 0f; var angle = 0f; var zoom = 1f; var targetZoom = 1f
    var shakeX = 0f; var shakeY = 0f; var shakeAmount = 0f
    var flashAlpha = 0f; var flashColor = Colors.WHITE
    var chromaticAmount = 0f; var chromaticTarget = 0f
    var playerMultiplier = 1
    var followLerp = 0.06f
    var breatheSmooth = 0f
    var mobileZoom = 1f

    /**
     * On mobile this must run before update, because update copies mobileZoom into zoom every
     * frame.
     */
    fun init(w: Float, h: Float, mobile: Boolean) {
        canvasW = w; canvasH = h; isMobile = mobile
        x = 600f; y = 600f
        zoom = if (mobile) calculateMobileZoom() else 0.8f
        targetZoom = zoom
    }

    private fun calculateMobileZoom(): Float {
        // A screen 1080 pixels wide in portrait gives 1080 / 1280 = 0.84375.
        mobileZoom = min(canvasW, canvasH) / 1280f
        return mobileZoom
    }

    fun shake(amount: Float) {
        // When shakes overlap, the strongest one is kept, and each is capped at 30.
        shakeAmount = max(shakeAmount, min(amount, 30f))
    }

    fun flash(color: Int = Colors.WHITE, alpha: Float = 0.3f) {
        flashColor = color; flashAlpha = alpha
    }

    fun updateChromaticTarget(v: Float) { chromaticTarget = v }

    fun update(dt: Float, targetX: Float, targetY: Float, enemyCount: Int) {
        if (isMobile) {
            x = 600f; y = 600f; zoom = mobileZoom
        } else {
            x += (targetX - x) * followLerp
            y += (targetY - y) * followLerp
            // More enemies zoom the view out, and the clamp keeps the result between 0.7 and 0.9
            // whatever map returns.
            targetZoom = map(enemyCount.toFloat(), 0f, 40f, 0.9f, 0.7f).coerceIn(0.7f, 0.9f)
            zoom += (targetZoom - zoom) * 0.05f
        }
        // Each call picks a fresh random offset and shrinks the amount by 10%. Below 0.1 the
        // amount snaps to zero. These decays count calls, not dt.
        if (shakeAmount > 0.1f) {
            shakeX = rand(-shakeAmount, shakeAmount)
            shakeY = rand(-shakeAmount, shakeAmount)
            shakeAmount *= 0.9f
        } else { shakeX = 0f; shakeY = 0f; shakeAmount = 0f }
        if (flashAlpha > 0.01f) flashAlpha *= 0.88f else flashAlpha = 0f
        breatheSmooth += dt
        chromaticAmount += (chromaticTarget - chromaticAmount) * 0.1f
        // The target fades too, so a one-off spike settles back on its own.
        chromaticTarget *= 0.95f
    }

    fun apply(canvas: Canvas): Int {
        // Pass the returned save count to restore after drawing world content.
        val save = canvas.save()
        canvas.translate(canvasW * 0.5f, canvasH * 0.5f)
        val breathe = breatheZoom()
        canvas.scale(breathe, breathe)
        // Shake is applied after scaling, so on screen it moves by the shake times the zoom.
        canvas.translate(shakeX, shakeY)
        canvas.translate(-x, -y)
        return save
    }

    fun restore(canvas: Canvas, save: Int) { canvas.restoreToCount(save) }

    /** The zoom with its breathing added. A multiplier above 4 breathes faster and deeper. */
    private fun breatheZoom(): Float {
        val breatheSpeed = if (playerMultiplier > 4) 2f else 0.5f
        val breatheAmp = if (playerMultiplier > 4) 0.010f else 0.003f
        return zoom + sin(breatheSmooth * breatheSpeed) * breatheAmp
    }

    fun drawEffects(canvas: Canvas, paint: Paint) {
        // This fills the canvas in screen coordinates, so call it after restore.
        if (flashAlpha > 0.01f) {
            paint.color = Colors.withAlpha(flashColor, flashAlpha)
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, canvasW, canvasH, paint)
        }
    }

    /**
     * Reverses apply step by step and reads the same breathing zoom, so it matches this frame's
     * drawing.
     */
    fun screenToWorld(sx: Float, sy: Float): Vec2 {
        val breathe = breatheZoom()
        val wx = (sx - canvasW * 0.5f) / breathe - shakeX + x
        val wy = (sy - canvasH * 0.5f) / breathe - shakeY + y
        return Vec2(wx, wy)
    }

    fun worldToScreen(wx: Float, wy: Float): Vec2 {
        val breathe = breatheZoom()
        val sx = (wx - x + shakeX) * breathe + canvasW * 0.5f
        val sy = (wy - y + shakeY) * breathe + canvasH * 0.5f
        return Vec2(sx, sy)
    }
}
