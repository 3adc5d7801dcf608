/*
 * Tests AudioEngine's beat clock through plain update calls, then its sound path end to end. A
 * listener registered with Robolectric's ShadowAudioTrack sees every byte the mixer thread writes,
 * so each test can tell silent chunks from audible ones and check that nothing is written before
 * init() or after release().
 */
package com.galtaza.game

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AudioEngineTest {
    /** Counts the bytes written to any AudioTrack, and how many of those chunks held sound. */
    private val bytes = AtomicInteger()
    private val loudChunks = AtomicInteger()
    /**
     * A chunk counts as loud when any byte is non-zero; with no voice queued the mixer writes
     * all-zero chunks.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        bytes.addAndGet(data.size)
        if (data.any { it.toInt() != 0 }) loudChunks.incrementAndGet()
    }
    init { ShadowAudioTrack.addAudioDataListener(listener) }

    @After fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

    @Test
    fun beatClockFallsOncePerBeat() {
        val audio = AudioEngine()
        var beats = 0
        // Beats fall at 0.5, 1.0 and 1.5 s, leaving about 0.42 s on beatTimer.
        repeat(120) { if (audio.update(0.016f)) beats++ }  // 1.92 s at 120 BPM
        assertEquals(3, beats); assertEquals(3, audio.beatCount)
        // With a 0.1 s window, 0.02 and 0.48 lie that close to a beat while 0.25 does not.
        audio.beatTimer = 0.02f; assertTrue(audio.isOnBeat())
        audio.beatTimer = 0.48f; assertTrue(audio.isOnBeat())
        audio.beatTimer = 0.25f; assertFalse(audio.isOnBeat())
    }

    @Test
    fun playCallsWriteSoundOnlyBetweenInitAndRelease() {
        val audio = AudioEngine()
        audio.playKill()
        Thread.sleep(100)
        assertEquals(0, bytes.get())
        audio.init()
        Thread.sleep(200)
        val silentBefore = loudChunks.get()
        audio.playKill()
        repeat(40) { if (loudChunks.get() == 0) Thread.sleep(50) }
        assertEquals(0, silentBefore)
        assertTrue(loudChunks.get() > 0)
        audio.release()
        val afterRelease = bytes.get()
        audio.playBomb(); audio.update(0.6f)
        Thread.sleep(200)
        assertEquals(afterRelease, bytes.get())
    }
}
