/*
 * Hosts the game in a fullscreen activity. It creates a GameView, keeps the screen on, hides the
 * system bars and passes resume, pause and destroy on to the view. It also installs a process-wide
 * uncaught-exception handler that stores the stack trace in the crash_log preferences; on the next
 * start, that entry is logged and removed. If building the view throws, a scrollable text view
 * showing the trace replaces the game and gameView stays null, so the lifecycle calls do nothing.
 */
package com.galtaza.game

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    /**
     * Null until construction succeeds, and stays null if the GameView constructor throws.
     */
    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Log any crash from last run
        val crashPrefs = getSharedPreferences("crash_log", MODE_PRIVATE)
        val lastCrash = crashPrefs.getString("last_crash", null)
        if (lastCrash != null) {
            // The entry is removed before logging, so each stored crash is reported on only one
            // launch.
            crashPrefs.edit().remove("last_crash").apply()
            Log.e("GaltaZa", "Previous crash:\n$lastCrash")
        }

        // Crash handler — saves the exception to SharedPreferences
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Failures while saving are swallowed, so the previous handler is still reached.
                // commit() writes before that handler ends the process.
                getSharedPreferences("crash_log", MODE_PRIVATE).edit()
                    .putString("last_crash", e.stackTraceToString())
                    .commit()
            } catch (_: Exception) {}
            defaultHandler?.uncaughtException(t, e)
        }

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            gameView = GameView(this)
            setContentView(gameView)
            hideSystemUI()
        } catch (e: Exception) {
            val tv = TextView(this)
            tv.text = "Error starting game:\n${e.stackTraceToString()}"
            tv.setPadding(32, 32, 32, 32)
            tv.textSize = 12f
            val sv = ScrollView(this); sv.addView(tv)
            setContentView(sv)
        }
    }

    private fun hideSystemUI() {
        try {
            // API 30 and above use WindowInsetsController; older versions fall back to the
            // deprecated immersive-sticky flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let { controller ->
                    controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            }
        } catch (_: Exception) {}
    }

    override fun onResume() { super.onResume(); hideSystemUI(); gameView?.resume() }
    override fun onPause() { super.onPause(); gameView?.pause() }
    override fun onDestroy() { super.onDestroy(); gameView?.destroy() }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever the window regains focus, since the system may show them
        // while focus is elsewhere.
        if (hasFocus) hideSystemUI()
    }
}
