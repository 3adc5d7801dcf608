/*
 * Plays GameView through GameHarness as a player would, with taps, joystick drags and button
 * presses, or with enemies, shots and powerups placed by hand, each followed by frames of game
 * time. Each test then reads GameView's state, such as score, hp, combo, wave or leaderboard, to
 * check one rule of play.
 */
package com.galtaza.game

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The game's jobs as a player uses them, through GameView as MainActivity creates it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GamePlayTest {
    @Test
    fun startScreenArrowsCycleModesAndStartBeginsTheShownMode() {
        val view = GameHarness.game()
        view.tap(614f, 518f)  // left arrow wraps 0 -> 3
        assertEquals(3, view.selectedMode)
        view.tap(1306f, 518f)  // right arrow wraps 3 -> 0
        assertEquals(0, view.selectedMode)
        view.tap(614f, 518f)
        // START also answers at x 700, and it starts the mode the arrows show; mode 3 has three
        // colours and wraps.
        view.tap(700f, 778f)  // left part of START
        assertEquals(GameView.State.PLAYING, view.state)
        assertEquals(3, view.gameMode)
        assertEquals(3, view.waveManager.numColors); assertTrue(view.waveManager.wrap)
        assertEquals(3, view.touchInput.colorMode)
    }

    @Test
    fun joystickMovesTheShip() {
        val view = GameHarness.play()
        view.touch(MotionEvent.ACTION_DOWN, 300f, 700f)
        view.touch(MotionEvent.ACTION_MOVE, 450f, 700f)
        view.frame(count = 20)
        // The drag is purely rightward, so 20 frames of 0.016 s move the ship right while y stays
        // within 1 of 600.
        assertTrue(view.player.pos.x > 620f)
        assertEquals(600f, view.player.pos.y, 1f)
    }

    @Test
    fun polarityButtonsFlipOrToggle() {
        val two = GameHarness.play(0)
        two.press("magenta"); assertEquals(1, two.player.polarity)
        two.press("magenta"); assertEquals(0, two.player.polarity)
        val three = GameHarness.play(2)
        three.press("magenta"); assertEquals(1, three.player.polarity)
        three.press("yellow"); assertEquals(2, three.player.polarity)
        // With three colours, pressing the colour already held returns to 0.
        three.press("yellow"); assertEquals(0, three.player.polarity)
    }

    @Test
    fun dashBombAndPause() {
        val view = GameHarness.play()
        view.press("dash")
        assertTrue(view.player.isDashing || view.player.dashCooldown > 0f)
        val e = view.enemy(EnemyTypes.SQUARE, 800f, 600f, 1)
        view.projectiles.add(Projectile(700f, 600f, 0f, 0f, 1))
        view.press("bomb")
        view.frame(count = 60)
        // About 1 s after the bomb, the square is dead for 25 points and the shot is cleared too.
        assertEquals(2, view.player.bombs)
        assertFalse(e.alive); assertTrue(view.projectiles.isEmpty())
        assertEquals(25, view.score)
        view.tap(1500f, 300f)  // hits no button during play
        view.press("pause")
        view.frame()
        assertEquals(GameView.State.PAUSED, view.state)
        view.tap(300f, 500f)  // left half
        assertEquals(GameView.State.PLAYING, view.state)
    }

    @Test
    fun sameColourContactScoresWithMultiplierAndBeat() {
        val view = GameHarness.play()
        view.audio.beatTimer = 0.25f  // between beats
        view.player.multiplier = 3; view.player.multiplierTimer = 3f
        view.enemy(EnemyTypes.TRIANGLE, 600f, 600f, 0)
        view.frame()
        // The numbers fit 10 points per triangle times multiplier 3, between beats; the kill then
        // raises the multiplier to 4.
        assertEquals(30, view.score); assertEquals(1, view.combo); assertEquals(4, view.player.multiplier)
        view.audio.beatTimer = 0f  // on the beat
        view.enemy(EnemyTypes.TRIANGLE, 600f, 600f, 0)
        view.frame()
        // On the beat the kill is doubled, 10 × 4 × 2 = 80, and the second kill in the combo shows
        // DOUBLE!.
        assertEquals(30 + 80, view.score); assertEquals(2, view.combo)
        assertTrue(view.floatingTexts.any { it.text == "+80 BEAT!" })
        assertTrue(view.floatingTexts.any { it.text == "DOUBLE!" })
        view.frame(0.05f, 45)
        assertEquals(0, view.combo)
    }

    @Test
    fun otherColourContactHurtsOnceWithKnockback() {
        val view = GameHarness.play()
        view.enemy(EnemyTypes.TRIANGLE, 605f, 600f, 1)
        view.frame()
        assertEquals(4, view.player.hp); assertTrue(view.player.iframes > 0f)
        assertTrue(view.player.pos.x < 560f)
        view.player.pos.set(600f, 600f)
        view.frame()
        // Put back onto the enemy, the ship takes no second hit while iframes last.
        assertEquals(4, view.player.hp)
    }

    @Test
    fun shieldsBlockAndPentagonsSplit() {
        val view = GameHarness.play()
        val hex = view.enemy(EnemyTypes.HEXAGON, 600f, 600f, 0)
        // After onBeat(0) contact takes no hp from the hexagon and scores nothing; after onBeat(2)
        // the same contact takes one.
        hex.onBeat(0)
        view.frame()
        assertEquals(4, hex.hp); assertEquals(0, view.score)
        hex.onBeat(2)
        view.frame()
        assertEquals(3, hex.hp)
        view.enemies.clear()
        val pent = view.enemy(EnemyTypes.PENTAGON, 600f, 600f, 0).also { it.hp = 1 }
        view.frame()
        assertFalse(pent.alive)
        assertEquals(3, view.enemies.count { it.type == EnemyTypes.TRIANGLE && it.alive })
    }

    @Test
    fun shotsOfOwnColourAreAbsorbedOthersHurt() {
        val view = GameHarness.play()
        // A shot of the ship's colour is absorbed for 5 points, one of the other colour costs one
        // hp, and either way the shot is removed.
        view.projectiles.add(Projectile(600f, 600f, 0f, 0f, 0))
        view.frame()
        assertEquals(5, view.score); assertTrue(view.projectiles.isEmpty())
        view.projectiles.add(Projectile(600f, 600f, 0f, 0f, 1))
        view.frame()
        assertEquals(4, view.player.hp); assertTrue(view.projectiles.isEmpty())
    }

    @Test
    fun wrapModesWrapPositionsAndDistances() {
        // In mode 1 the ship at x 10 and an enemy at x 1195 touch across the edge; in mode 0 a
        // like pair 1160 apart does not.
        val wrap = GameHarness.play(1)
        wrap.player.pos.set(10f, 600f)
        val e = wrap.enemy(EnemyTypes.TRIANGLE, 1195f, 600f, 0).also { it.speed = 0f }
        wrap.frame()
        assertFalse(e.alive)
        wrap.touch(MotionEvent.ACTION_DOWN, 300f, 700f)
        wrap.touch(MotionEvent.ACTION_MOVE, 150f, 700f)
        wrap.frame(count = 10)
        assertTrue(wrap.player.pos.x > 1100f)
        val walled = GameHarness.play(0)
        walled.player.pos.set(20f, 600f)
        val far = walled.enemy(EnemyTypes.TRIANGLE, 1180f, 600f, 0).also { it.speed = 0f }
        walled.frame()
        assertTrue(far.alive)
    }

    @Test
    fun wavesCountDownSpawnEndAndBringBosses() {
        val view = GameHarness.play()
        view.invincibleTimer = 1000f
        // After 2.05 s wave 1 is under way.
        view.frame(0.05f, 41)
        assertEquals(1, view.waveManager.wave); assertTrue(view.waveManager.waveActive)
        // At most 250 frames, 12.5 s, stopping once every queued spawn is out.
        repeat(250) { if (view.waveManager.spawnQueue.any { !it.spawned }) view.frame(0.05f) }
        assertEquals(1, view.waveManager.wave); assertTrue(view.waveManager.spawnQueue.all { it.spawned })
        view.enemies.clear()
        // No enemies and nothing left to spawn: one frame ends the wave and sets a 3 s countdown.
        view.frame()
        assertFalse(view.waveManager.waveActive)
        assertEquals(3f, view.waveManager.waveCountdown, 0.01f)
        // After 1.25 s, wave 5 brings a single boss with 14 hp and size 75, plus 11 queued spawns.
        view.waveManager.wave = 4; view.waveManager.waveCountdown = 0f
        view.player.pos.set(100f, 100f)  // away from where the boss lands
        view.frame(0.05f, 25)
        assertEquals(5, view.waveManager.wave)
        val boss = view.enemies.single { it.isBoss }
        assertEquals(14, boss.hp); assertEquals(75f, boss.size)
        assertEquals(11, view.waveManager.spawnQueue.size)
        // With the flash cleared, the pixel at (812, 69) reads the HP bar's own colour.
        view.camera.flashAlpha = 0f
        assertEquals(0xFF00F0FF.toInt(), view.render().getPixel(812, 69))  // boss HP bar
    }

    @Test
    fun flippersCycleTheColoursOncePerIntervalAndBerserkersRush() {
        val view = GameHarness.play(2)
        view.waveManager.waveActive = true
        // One frame spawns both entries in queue order, which the destructuring below relies on.
        view.waveManager.spawnQueue.add(SpawnEntry(EnemyTypes.TRIANGLE, 100f, 100f, 0f, flipInterval = 3f))
        view.waveManager.spawnQueue.add(SpawnEntry(EnemyTypes.SQUARE, 100f, 1100f, 0f, startBerserk = true, berserkDuration = 2f))
        view.player.pos.set(1100f, 1100f)
        view.frame()
        val (flipper, berserker) = view.enemies
        assertTrue(berserker.berserk && berserker.speed > 130f)
        flipper.speed = 0f
        val seen = mutableListOf(flipper.polarity)
        // 10 s at an interval of 3 s gives three changes, cycling 0, 1, 2 and back to 0.
        repeat(200) { view.frame(0.05f); if (flipper.polarity != seen.last()) seen.add(flipper.polarity) }
        assertEquals(listOf(0, 1, 2, 0), seen)  // at 3, 6 and 9 s
    }

    /**
     * Drops the powerup on the ship and runs one frame to collect it.
     */
    private fun pickUp(view: GameView, type: String) {
        view.powerups.add(Powerup(view.player.pos.x, view.player.pos.y, type)); view.frame()
    }

    @Test
    fun instantPowerupsHealBombAndSpawnOrbiters() {
        val view = GameHarness.play()
        view.player.hp = 3; view.player.bombs = 1
        pickUp(view, "heal"); assertEquals(4, view.player.hp)
        pickUp(view, "bomb"); assertEquals(2, view.player.bombs)
        pickUp(view, "orbiter"); assertEquals(3, view.orbiters.size)
        // The test expects this still enemy, 55 units out and of the other colour, dead within 40
        // frames, about 0.64 s, once three orbiters circle the ship.
        val e = view.enemy(EnemyTypes.TRIANGLE, view.player.pos.x + 55f, view.player.pos.y, 1).also { it.speed = 0f }
        view.frame(count = 40)
        assertFalse(e.alive)
    }

    @Test
    fun timedPowerupsWorkAndRunOut() {
        val view = GameHarness.play()
        view.waveManager.waveCountdown = 1000f  // no enemies to kill meanwhile
        // 480 is 1.5 times the 320 the speed returns to when the boost ends.
        pickUp(view, "speed"); assertEquals(480f, view.player.speed)
        pickUp(view, "multiplier"); assertEquals(2, view.player.multiplier)
        pickUp(view, "invincible")
        // While invincible, touching the other colour leaves hp at its starting 5.
        view.enemy(EnemyTypes.TRIANGLE, 600f, 600f, 1); view.frame()
        assertEquals(5, view.player.hp)
        view.enemies.clear()
        pickUp(view, "magnet")
        val far = Powerup(800f, 600f, "heal").also { view.powerups.add(it) }
        view.frame()
        assertTrue(far.pos.x < 800f)
        view.powerups.clear()
        pickUp(view, "slowmo")
        val t = view.gameTime; view.frame(0.1f)
        // Slow motion scales time by 0.3, so a 0.1 s frame adds 0.03 s; the 15 s that follow let
        // every timed effect run out.
        assertEquals(0.03f, view.gameTime - t, 0.001f)
        view.frame(0.05f, 300)
        assertEquals(320f, view.player.speed); assertEquals(1, view.player.multiplier)
        assertTrue(view.invincibleTimer <= 0f && view.magnetTimer <= 0f && view.slowmoTimer <= 0f)
    }

    @Test
    fun deathLeadsToGameOverAndTheStoredLeaderboard() {
        val view = GameHarness.play()
        // Scores run 1000 down to 991: 995 lands at index 5, the list is cut back to ten and 991
        // drops off, leaving 992 last.
        view.leaderboard = MutableList(10) { GameView.LeaderboardEntry(1000 - it, 3, "2 COLOR") }
        view.score = 995; view.player.hp = 1
        view.enemy(EnemyTypes.TRIANGLE, 600f, 600f, 1)
        view.frame()
        assertEquals(GameView.State.DYING, view.state)
        // 2.5 s of dying reaches phase 3, and 0.35 s more reaches GAMEOVER.
        view.frame(0.05f, 50)
        assertEquals(3, view.deathPhase); assertTrue(view.particles.count < 200)  // one final burst
        view.frame(0.05f, 7)
        assertEquals(GameView.State.GAMEOVER, view.state)
        assertEquals(10, view.leaderboard.size)
        assertEquals(995, view.leaderboard[5].score); assertEquals(992, view.leaderboard.last().score)
        // A new GameView reads the same list back, so it was saved.
        assertEquals(view.leaderboard, GameView(RuntimeEnvironment.getApplication()).leaderboard)
        view.tap(300f, 500f)
        assertEquals(GameView.State.START, view.state)
        // Entries are three comma-separated fields joined by ';'; the malformed one is skipped on
        // load and the others keep their order.
        view.prefs.edit().putString("leaderboard", "100,2,2 COLOR;junk;50,1,3 COLOR").commit()
        assertEquals(listOf(100, 50), GameView(RuntimeEnvironment.getApplication()).leaderboard.map { it.score })
    }

    @Test
    fun everyScreenRenders() {
        val view = GameHarness.play()
        view.leaderboard.add(GameView.LeaderboardEntry(500, 4, "2 COLOR"))
        view.enemy(EnemyTypes.WORM, 300f, 300f, 1); view.enemy(EnemyTypes.SHOOTER, 900f, 300f, 0)
        view.powerups.add(Powerup(700f, 700f, "slowmo")); view.projectiles.add(Projectile(650f, 650f, 0f, 0f, 1))
        view.combo = 4; view.invincibleTimer = 3f; view.slowmoTimer = 2f; view.speedBoostTimer = 2f; view.magnetTimer = 2f
        view.waveManager.modifiers.add(WaveModifier("swarm", "SWARM"))
        // Every State is drawn with enemies, a powerup, a shot, a combo, each timer and a wave
        // modifier present; the test passes if none throws.
        for (state in GameView.State.values()) { view.state = state; view.render() }
    }
}
