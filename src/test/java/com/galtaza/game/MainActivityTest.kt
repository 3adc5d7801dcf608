/*
 * Checks MainActivity's launch and lifecycle through Robolectric: the theme and keep-screen-on
 * flag, logging and clearing of a saved crash trace, the fallback error view when GameView fails
 * to start, and the game loop thread starting and stopping with pause, resume and the surface
 * callbacks.
 */
package com.galtaza.game

import android.content.Context
import android.graphics.PixelFormat
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads GameView's private gameThread by reflection; no thread at all counts as not running.
     */
    private fun loopAlive(view: GameView) = (GameView::class.java.getDeclaredField("gameThread")
        .apply { isAccessible = true }.get(view) as Thread?)?.isAlive == true

    @Test
    fun launchShowsGameViewFullScreenWithTheme() {
        val (activity, view) = GameHarness.launch()
        assertEquals(R.style.Theme_GaltaZa, Shadows.shadowOf(activity.get()).callGetThemeResId())
        assertTrue(activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(GameView.State.START, view.state)
    }

    @Test
    fun savedCrashTraceIsLoggedAndClearedAtNextLaunch() {
        // A trace saved under last_crash is logged under the GaltaZa tag at the next launch and
        // then removed.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("crash_log", Context.MODE_PRIVATE)
        prefs.edit().putString("last_crash", "java.lang.IllegalStateException: boom").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowLog.getLogsForTag("GaltaZa").any { "boom" in it.msg })
        assertNull(prefs.getString("last_crash", null))
    }

    @Test
    fun failureWhileStartingShowsTheScrollableError() {
        // The activity then shows a ScrollView whose TextView holds the error where GameView would
        // be.
        RuntimeEnvironment.getApplication().getSharedPreferences("geometric_panic", Context.MODE_PRIVATE)
            .edit().putInt("leaderboard", 7).commit()  // GameView fails reading it as a string
        val content = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
        assertTrue((content.getChildAt(0) as TextView).text.startsWith("Error starting game:"))
    }

    @Test
    fun lifecycleStartsAndStopsTheLoopAndSizesTheScreen() {
        val (activity, view) = GameHarness.launch()
        // The zoom is 1080 / 1280 = 0.84375 for the 1080 px high surface.
        assertEquals(1920f, view.camera.canvasW); assertEquals(1080f / 1280f, view.camera.zoom)
        assertEquals(1920f, view.touchInput.screenW)
        assertTrue(loopAlive(view))
        activity.pause()
        assertFalse(loopAlive(view))
        activity.resume()
        assertTrue(loopAlive(view))
        val holder = Shadows.shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        // Destroying the surface stops the loop just as pause does; creating it again and a size
        // change restart it.
        assertFalse(loopAlive(view))
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720)
        assertTrue(loopAlive(view))
        // Polls for up to 2 s, 200 tries of 10 ms.
        repeat(200) { if (view.camera.canvasW != 1280f) Thread.sleep(10) }  // the loop thread resizes it
        assertEquals(1280f, view.camera.canvasW)
        activity.pause().stop().destroy()
        assertFalse(loopAlive(view))
    }
}
