package com.galtaza.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController

/**
 * Drives the game as the phone and the player would: MainActivity creates GameView, the fake
 * surface holder reports a 1920x1080 surface, touches go through dispatchTouchEvent and frames
 * through GameView's private update (the loop thread idles without a created surface).
 */
object GameHarness {
    fun launch(): Pair<ActivityController<MainActivity>, GameView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        Shadows.shadowOf(view).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080)
        view.frame()
        return activity to view
    }

    fun game(): GameView = launch().second

    /** Starts a game in the given mode through the start screen's arrows and START button. */
    fun play(mode: Int = 0): GameView {
        val view = game()
        repeat(mode) { view.tap(1306f, 518f) }
        view.tap(960f, 778f)
        return view
    }
}

fun GameView.call(name: String, vararg args: Any): Any? {
    val m = GameView::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
    m.isAccessible = true
    return m.invoke(this, *args)
}

fun GameView.frame(dt: Float = 0.016f, count: Int = 1) = repeat(count) { call("update", dt) }

fun GameView.touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val e = MotionEvent.obtain(now, now, action, x, y, 0)
    dispatchTouchEvent(e); e.recycle()
}

/** A finger down and up at (x, y), then one frame. */
fun GameView.tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); frame()
}

fun GameView.press(id: String) { val b = touchInput.buttons.first { it.id == id }; tap(b.x, b.y) }

/** An enemy that is already active, placed in the arena. */
fun GameView.enemy(type: EnemyType, x: Float, y: Float, polarity: Int) =
    Enemy(type, x, y, polarity).also { it.spawnTimer = 0f; enemies.add(it) }

fun GameView.render(): Bitmap {
    val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
    call("render", Canvas(bitmap))
    return bitmap
}
