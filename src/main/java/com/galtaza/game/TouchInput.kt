/*
 * Turns Android multi-touch events into polled game input: a floating joystick on the left part of
 * the screen, round virtual buttons, and tap and swipe flags. onTouchEvent sends each pointer's
 * down, move, up or cancel to handlers that update the public fields. Game code then reads them
 * through isPressed, or through consumePress, consumeTap and consumeSwipe, which clear what they
 * return. init must run with the real screen size first, because the button positions and the
 * joystick radius come from it. draw renders the same state with the caller's Paint.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.min
import kotlin.math.sqrt

class TouchInput(
    var screenW: Float = 1920f,
    var screenH: Float = 1080f
) {
    var joystickActive = false; var joystickMagnitude = 0f; var swipeDir = 0
    private var swipeStartX = 0f
    var tapX = 0f; var tapY = 0f; var tapped = false
    var joystickCenter = Vec2(0f, 0f); var joystickPos = Vec2(0f, 0f); var joystickDir = Vec2(0f, 0f)
    /**
     * A joystickPointerId of -1 means no pointer owns the joystick. The dead zone stays at 20 px
     * while the radius scales in init.
     */
    var joystickPointerId = -1; var joystickRadius = 140f; val joystickDeadZone = 20f
    var colorMode = 2; val buttons = mutableListOf<VirtualButton>()

    fun init(w: Float, h: Float) {
        screenW = w; screenH = h; buttons.clear()
        // The layout scales against a 1080 px short side. A 720x1280 screen gives s = 0.667, and a
        // 480 px side would give 0.444, which is clamped to 0.6.
        val s = (min(w, h) / 1080f).coerceIn(0.6f, 1.5f)
        joystickRadius = 140f * s
        val polarityR = 70f * s; val actionR = 55f * s; val pauseR = 28f * s
        val margin = 40f * s
        val polarityY = screenH - margin - polarityR
        // The action row sits above the polarity row. With s = 1 and h = 1080, polarityY =
        // 1080-40-70 = 970 and actionY = 970-70-55-40 = 805.
        val actionY = polarityY - polarityR - actionR - 40f * s
        if (colorMode == 3) {
            // In three-color mode, spacing = 140+30 = 170 at s = 1. That puts M at x = W-280 and Y
            // at x = W-110.
            val spacing = polarityR * 2 + 30f * s
            buttons.add(VirtualButton("magenta", screenW - margin - polarityR - spacing, polarityY, polarityR, label="M", color=Colors.MAGENTA))
            buttons.add(VirtualButton("yellow", screenW - margin - polarityR, polarityY, polarityR, label="Y", color=Colors.YELLOW))
        } else {
            buttons.add(VirtualButton("magenta", screenW - margin - polarityR - 40f * s, polarityY, polarityR, label="↻", color=Colors.CYAN))
            // The yellow button still exists off-screen with visible=false, so lookups by "yellow"
            // find it, while handleDown and draw skip it.
            buttons.add(VirtualButton("yellow", -999f, -999f, 1f, label="", color=Colors.YELLOW, visible=false))
        }
        buttons.add(VirtualButton("dash", screenW - margin - actionR, actionY, actionR, label="DASH", color=Colors.WHITE))
        // BOMB sits left of DASH. At s = 1, DASH is at W-95 and BOMB at W-95-110-50 = W-255.
        buttons.add(VirtualButton("bomb", screenW - margin - actionR - actionR * 2 - 50f * s, actionY, actionR, label="BOMB", color=Colors.YELLOW))
        // Pause button near the top center
        buttons.add(VirtualButton("pause", screenW * 0.5f + 100f * s, margin + pauseR + 5f, pauseR, label="| |", color=Colors.WHITE))
    }

    fun updateColorMode(mode: Int) {
        // The layout is rebuilt only when the mode changes. Because init clears the list, any held
        // button state is dropped.
        if (mode != colorMode) { colorMode = mode; init(screenW, screenH) }
    }

    fun consumePress(id: String): Boolean {
        val btn = buttons.find { it.id == id }
        // justPressed is set once per touch-down in handleDown and cleared here, so a press yields
        // true exactly once, whatever pressed stays at.
        if (btn?.justPressed == true) { btn.justPressed = false; return true }
        return false
    }

    /**
     * This reports the held state, which stays true until the owning pointer lifts or the gesture
     * is cancelled.
     */
    fun isPressed(id: String): Boolean = buttons.find { it.id == id }?.pressed == true

    fun consumeTap(): Boolean {
        if (tapped) { tapped = false; return true }
        return false
    }

    fun consumeSwipe(): Int { val s = swipeDir; swipeDir = 0; return s }

    /**
     * Returning true for every event keeps the view receiving the rest of the gesture after
     * ACTION_DOWN.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                val pid = event.getPointerId(idx)
                val x = event.getX(idx)
                val y = event.getY(idx)
                handleDown(pid, x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = event.actionIndex
                val pid = event.getPointerId(idx)
                val x = event.getX(idx)
                val y = event.getY(idx)
                handleUp(pid, x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                // A move event carries every active pointer, so each one is passed on and
                // handleMove ignores all but the joystick's pointer.
                for (i in 0 until event.pointerCount) {
                    val pid = event.getPointerId(i)
                    val x = event.getX(i)
                    val y = event.getY(i)
                    handleMove(pid, x, y)
                }
            }
            MotionEvent.ACTION_CANCEL -> { handleCancel() }
        }
        return true
    }

    private fun handleDown(pid: Int, x: Float, y: Float) {
        for (btn in buttons) {
            if (!btn.visible) continue
            val dx = x - btn.x; val dy = y - btn.y
            // Each hit area is 20 px wider than the drawn circle, and this margin does not scale
            // with the screen.
            val r = btn.radius + 20f
            if (dx * dx + dy * dy <= r * r) {
                btn.pressed = true; btn.justPressed = true; btn.pointerId = pid
                // The first button hit claims the touch, so it never also becomes a tap or starts
                // the joystick.
                return
            }
        }
        // Every touch that misses a button is a tap, so menus can read taps anywhere on screen.
        tapX = x; tapY = y; tapped = true
        // Only the left 55% starts the joystick, and only one at a time.
        if (x < screenW * 0.55f && !joystickActive) {
            joystickActive = true; joystickPointerId = pid
            joystickCenter = Vec2(x, y); joystickPos = Vec2(x, y)
            joystickDir = Vec2(0f, 0f); joystickMagnitude = 0f
            return
        }
        // This is reached only by right-side touches, or by left-side touches while the joystick
        // is already held.
        swipeStartX = x
    }

    private fun handleMove(pid: Int, x: Float, y: Float) {
        if (joystickActive && pid == joystickPointerId) {
            joystickPos = Vec2(x, y)
            val dx = x - joystickCenter.x; val dy = y - joystickCenter.y
            val dist = sqrt(dx * dx + dy * dy)
            if (dist > joystickDeadZone) {
                joystickDir = Vec2(dx / dist, dy / dist)
                // Magnitude grows linearly past the dead zone. With radius 140, dist 80 gives
                // (80-20)/(140-20) = 0.5, and any dist of 140 or more gives 1.
                joystickMagnitude = min(1f, (dist - joystickDeadZone) / (joystickRadius - joystickDeadZone))
            } else { joystickDir = Vec2(0f, 0f); joystickMagnitude = 0f }
        }
    }

    private fun handleUp(pid: Int, x: Float = 0f, y: Float = 0f) {
        if (pid == joystickPointerId) {
            joystickActive = false; joystickPointerId = -1
            joystickDir = Vec2(0f, 0f); joystickMagnitude = 0f
        }
        // This releases only the buttons held by this pointer. justPressed is left set, so a quick
        // tap is still seen by consumePress.
        for (btn in buttons) {
            if (btn.pointerId == pid) { btn.pressed = false; btn.pointerId = -1 }
        }
    }

    private fun handleCancel() {
        // A cancel drops every pointer at once, but pending justPressed and tapped flags survive.
        joystickActive = false; joystickPointerId = -1
        joystickDir = Vec2(0f, 0f); joystickMagnitude = 0f
        for (btn in buttons) { btn.pressed = false; btn.pointerId = -1 }
    }

    fun draw(canvas: Canvas, paint: Paint) {
        // Joystick
        if (joystickActive) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            paint.color = Colors.withAlpha(Colors.WHITE, 0.25f)
            canvas.drawCircle(joystickCenter.x, joystickCenter.y, joystickRadius, paint)
            // Direction indicator
            if (joystickMagnitude > 0.1f) {
                paint.color = Colors.withAlpha(Colors.CYAN, 0.15f)
                paint.strokeWidth = joystickRadius * 0.3f
                // atan2 in screen coordinates, where y points down, matches drawArc's clockwise
                // degrees from the +x axis. The arc therefore spans 30 degrees on each side of the
                // stick direction.
                val angle = kotlin.math.atan2(joystickDir.y, joystickDir.x)
                val arcDeg = Math.toDegrees(angle.toDouble()).toFloat()
                val rect = RectF(joystickCenter.x - joystickRadius, joystickCenter.y - joystickRadius,
                    joystickCenter.x + joystickRadius, joystickCenter.y + joystickRadius)
                canvas.drawArc(rect, arcDeg - 30f, 60f, false, paint)
            }
            // Thumb
            val tx = joystickCenter.x + joystickDir.x * joystickMagnitude * (joystickRadius - 30f)
            val ty = joystickCenter.y + joystickDir.y * joystickMagnitude * (joystickRadius - 30f)
            paint.style = Paint.Style.FILL; paint.color = Colors.withAlpha(Colors.WHITE, 0.45f)
            canvas.drawCircle(tx, ty, 32f, paint)
            paint.color = Colors.withAlpha(Colors.WHITE, 0.15f)
            canvas.drawCircle(tx, ty, 44f, paint)
        }

        // Buttons
        for (btn in buttons) {
            if (!btn.visible) continue
            val alpha = if (btn.pressed) 0.7f else 0.3f
            // A pressed button is drawn brighter and 8% smaller.
            val r = btn.radius * (if (btn.pressed) 0.92f else 1f)
            // Glow
            if (btn.pressed) {
                paint.style = Paint.Style.FILL
                paint.color = Colors.withAlpha(btn.color, 0.08f)
                canvas.drawCircle(btn.x, btn.y, r * 1.5f, paint)
            }
            paint.style = Paint.Style.FILL
            paint.color = Colors.withAlpha(btn.color, 0.2f * alpha)
            canvas.drawCircle(btn.x, btn.y, r, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            paint.color = Colors.withAlpha(btn.color, alpha + 0.1f)
            canvas.drawCircle(btn.x, btn.y, r, paint)
            // Icon/label
            paint.style = Paint.Style.FILL; paint.color = Colors.withAlpha(btn.color, alpha + 0.3f)
            val tsize = when {
                btn.label.length <= 1 -> r * 0.6f   // single characters like "↻", "M", "Y"
                btn.label.length <= 2 -> r * 0.5f   // two-character labels
                btn.label.length <= 4 -> r * 0.38f  // "DASH", "BOMB"
                else -> r * 0.3f                    // longer labels
            }
            // Size follows label length, then is clamped. DASH at r = 55 gives 20.9, while the
            // three-character pause label at r = 28 gives 10.6, which is raised to 14.
            paint.textSize = tsize.coerceIn(14f, 48f)
            paint.textAlign = Paint.Align.CENTER
            // Shifting the baseline down by 0.35 of the text size roughly centres the glyphs
            // vertically on the button.
            canvas.drawText(btn.label, btn.x, btn.y + paint.textSize * 0.35f, paint)
        }
    }

    /**
     * A pointerId of -1 means no pointer holds the button. handleDown assigns it and handleUp or
     * handleCancel resets it.
     */
    data class VirtualButton(
        val id: String, var x: Float, var y: Float, var radius: Float = 50f,
        var pressed: Boolean = false, var justPressed: Boolean = false, var pointerId: Int = -1,
        val label: String = "", val color: Int = Colors.WHITE, var visible: Boolean = true
    )
}
