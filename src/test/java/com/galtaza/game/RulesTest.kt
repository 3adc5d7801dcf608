/*
 * Robolectric runs these game-rule tests so that real MotionEvent objects can be built for the
 * touch checks. Most wave tests build a WaveManager through waveAfter, which starts the wave after
 * a chosen number. The random modifier tests retry that through waveWith. Each test then reads
 * only public results: spawn queues, flags, button lists and particle sizes. The exception is the
 * particle test, which reads a private list by reflection.
 */
package com.galtaza.game

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: waves, unlocks, the touch layout and particles. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Sets the finished wave count and then starts the next wave, so the tests treat waveAfter(n)
     * as the queue of wave n + 1.
     */
    private fun waveAfter(previous: Int, colors: Int = 2) =
        WaveManager(colors).also { it.wave = previous; it.startWave() }

    @Test
    fun bossTiersScaleHpTypeAndEscort() {
        for ((wave, base, hp) in listOf(Triple(5, EnemyTypes.SENTINEL, 14), Triple(10, EnemyTypes.WARDEN, 20), Triple(15, EnemyTypes.OVERLORD, 26))) {
            val wm = waveAfter(wave - 1)
            assertTrue(wm.isBossWave)
            val boss = wm.spawnQueue.single { it.isBoss }
            assertEquals(base.name, boss.type.name); assertEquals(hp, boss.type.hp); assertEquals(base.size * 2.5f, boss.type.size)
            // The escort count grows with the tier. For example, wave 10 gives tier 2 and extras 4
            // + 2·2 = 8, for a queue of 1 + 6 + 8 + 8 = 23. Wave 5 gives tier 1 with no extras: 1
            // + 6 + 4 = 11.
            val tier = wave / 5
            val extras = if (tier >= 2) 4 + tier * 2 else 0
            assertEquals(1 + 6 + tier * 4 + extras, wm.spawnQueue.size)
        }
        // Wave 6 must not be a boss wave, so boss waves come only on multiples of five.
        assertFalse(waveAfter(5).isBossWave)
    }

    /** Starts wave 14 until the named modifier comes up, as the draw is random. */
    private fun waveWith(modifier: String): WaveManager {
        // The modifier draw is random, so this allows up to 2000 fresh wave-14 starts before
        // failing.
        repeat(2000) { val wm = waveAfter(13); if (wm.hasModifier(modifier)) return wm }
        throw AssertionError("$modifier never drawn")
    }

    @Test
    fun modifiersShapeTheWave() {
        // Wave 3 is checked 50 times to show that early waves never draw a modifier.
        repeat(50) { assertTrue(waveAfter(2).modifiers.isEmpty()) }
        val swarm = waveWith("swarm")
        assertEquals(80, swarm.spawnQueue.count { it.hpOverride == 1 })
        // The first 6 + 14·3 = 48 entries of wave 14 must all come due within half a second.
        assertTrue(waveWith("ambush").spawnQueue.take(6 + 14 * 3).all { it.delay <= 0.5f })  // formations come after
        val locked = waveWith("polarityLock")
        assertEquals(1, locked.spawnQueue.map { it.polarity }.distinct().size)
        val flippers = waveWith("flipper").spawnQueue
        // Only the first ten spawns get a flip interval between 2 and 4, and the eleventh has
        // none.
        assertTrue(flippers.take(10).all { it.flipInterval in 2f..4f }); assertEquals(0f, flippers[10].flipInterval)
        val berserk = waveWith("berserkWave")
        assertEquals("BERSERK WAVE", berserk.modifiers.single().label)
        assertEquals(6, berserk.spawnQueue.count { it.startBerserk })
    }

    @Test
    fun waveEndsOnlyWhenAllSpawnedAndNoneAlive() {
        val wm = WaveManager()
        // With no countdown left, the first update starts wave 1 but spawns nothing yet. The
        // second update releases one entry.
        wm.waveCountdown = 0f
        assertTrue(wm.update(0.01f, 0).isEmpty()); assertEquals(1, wm.wave)
        val first = wm.update(0.01f, 0)
        assertEquals(1, first.size)
        // Five enemies still alive keep the wave active even after 100 seconds. Only an update
        // with none alive ends it and resets the countdown to 3.
        wm.update(100f, 5)
        assertTrue(wm.waveActive)
        wm.update(0.01f, 0)
        assertFalse(wm.waveActive); assertEquals(3f, wm.waveCountdown)
        // The last entries come due while nothing is alive: the wave goes on until they are dead.
        val next = WaveManager().apply { waveCountdown = 0f; update(0.01f, 0) }
        // Here all entries come due at once with nothing alive yet. The wave stays active until a
        // later update reports zero alive.
        assertTrue(next.update(100f, 0).isNotEmpty() && next.waveActive)
        next.update(0.01f, 0)
        assertFalse(next.waveActive)
    }

    @Test
    fun unlocksGrowOneTypePerWaveWithoutBosses() {
        // Wave 0 falls back to the same single unlock as wave 1.
        assertEquals(listOf(EnemyTypes.TRIANGLE), EnemyTypes.allForWave(1))
        assertEquals(listOf(EnemyTypes.TRIANGLE), EnemyTypes.allForWave(0))
        assertEquals(EnemyTypes.ORBITER, EnemyTypes.allForWave(4).last())
        val all = EnemyTypes.allForWave(30)
        assertEquals(9, all.size)
        assertFalse(all.any { it.name in setOf("SENTINEL", "WARDEN", "OVERLORD") })
        assertTrue(EnemyTypes.WORM.worm && EnemyTypes.WORM.segmentCount == 5 && Enemy(EnemyTypes.WORM, 0f, 0f, 0).segments.size == 5)
        assertTrue(EnemyTypes.HEXAGON.shielded && EnemyTypes.ORBITER.orbits && EnemyTypes.TELEPORTER.teleporter)
    }

    @Test
    fun touchLayoutForTwoAndThreeColours() {
        val input = TouchInput()
        input.init(1920f, 1080f)
        val cycle = input.buttons.first { it.id == "magenta" }
        assertEquals("↻", cycle.label)
        assertFalse(input.buttons.first { it.id == "yellow" }.visible)
        input.updateColorMode(3)
        val m = input.buttons.first { it.id == "magenta" }; val y = input.buttons.first { it.id == "yellow" }
        assertEquals("M", m.label); assertEquals("Y", y.label)
        assertTrue(y.visible && m.x < y.x && m.x > 1920f * 0.55f)
        assertEquals(listOf("magenta", "yellow", "dash", "bomb", "pause"), input.buttons.map { it.id })
        // A touch at (300, 700) lands on the joystick area and also counts as a tap. The later
        // 80-pixel move then reads as magnitude 0.5.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 700f, 0)
        input.onTouchEvent(down)
        assertTrue(input.joystickActive && input.consumeTap())
        input.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 380f, 700f, 0))
        assertEquals(0.5f, input.joystickMagnitude, 0.001f)
        input.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, m.x, m.y, 0))
        // Presses are consumed once. A button touch does not register as a tap.
        assertTrue(input.consumePress("magenta")); assertFalse(input.consumePress("magenta")); assertFalse(input.consumeTap())
    }

    @Test
    fun sizeByLifeParticlesShrinkWithTheirLife() {
        val ps = ParticleSystem()
        ps.burst(0f, 0f, 5, 0, ParticleSystem.Opts(size = 3f, sizeVar = 0f, life = 1f, lifeVar = 0f, sizeByLife = true))
        ps.burst(0f, 0f, 5, 0, ParticleSystem.Opts(size = 3f, sizeVar = 0f, life = 1f, lifeVar = 0f))
        repeat(5) { ps.update(0.1f) }
        @Suppress("UNCHECKED_CAST")
        val particles = ParticleSystem::class.java.getDeclaredField("particles").apply { isAccessible = true }.get(ps) as List<Particle>
        // After 0.5 of a 1-second life, size-by-life particles are at half size, 1.5, while the
        // others stay at 3. Rounding to hundredths absorbs float drift.
        assertEquals(listOf(1.5f, 3f), particles.map { it.size }.distinct().map { Math.round(it * 100) / 100f })
    }
}
