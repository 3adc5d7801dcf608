package com.galtaza.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (mvn -q test -Dtest=GameStart), outside the default test run. Robolectric
 * stands in for the phone: MainActivity starts, this hands GameView a 1920x1080 surface through
 * the fake holder's callbacks, lets the loop run, writes what the screen shows to
 * target/screen.png and prints the game's state.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        val holder = Shadows.shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080)
        Thread.sleep(3000)
        activity.pause()
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        GameView::class.java.getDeclaredMethod("render", Canvas::class.java)
            .apply { isAccessible = true }.invoke(view, Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("state=${view.state} mode=${GAME_MODES[view.selectedMode].label} " +
            "high scores=${view.leaderboard.take(3)} screen=target/screen.png")
        activity.stop().destroy()
    }
}
