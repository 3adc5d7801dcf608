package com.galtaza.game

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sin

/**
 * Beat clock, music and sound effects. Every sound is synthesised as 16-bit mono PCM and queued;
 * a mixer thread sums the queued sounds and streams them to one AudioTrack, so the game loop never
 * waits on audio. Before init() and after release() the play calls do nothing, while the beat
 * clock still runs.
 */
class AudioEngine {
    var beatCount = 0
    var beatTimer = 0f
    var musicTier = 0

    @Volatile private var track: AudioTrack? = null
    private var mixer: Thread? = null
    @Volatile private var running = false
    private val incoming = ConcurrentLinkedQueue<ShortArray>()

    fun init() {
        if (track != null) return
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBuf, CHUNK * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        t.play()
        track = t; running = true
        mixer = Thread { mix(t) }.also { it.isDaemon = true; it.start() }
    }

    fun release() {
        running = false
        try { mixer?.join(500) } catch (_: InterruptedException) {}
        mixer = null
        track?.let { try { it.stop() } catch (_: IllegalStateException) {}; it.release() }
        track = null
        incoming.clear()
    }

    /**
     * Advances the beat clock by dt of game time and returns true on the frame a beat falls.
     */
    fun update(dt: Float): Boolean {
        beatTimer += dt
        if (beatTimer < BEAT_INTERVAL) return false
        beatTimer -= BEAT_INTERVAL
        beatCount++
        playBeat()
        return true
    }

    /** True within 0.1 s either side of a beat. */
    fun isOnBeat(): Boolean = beatTimer < BEAT_WINDOW || beatTimer > BEAT_INTERVAL - BEAT_WINDOW

    fun playShift() = queue { synth(440f, 880f, 0.08f, 0.25f, square = true) }
    fun playDash() = queue { synth(900f, 200f, 0.15f, 0.3f, noise = 0.5f) }
    fun playKill() = queue { synth(880f, 330f, 0.1f, 0.35f, square = true) }
    /** Each step of the combo raises the pitch a semitone, up to two octaves. */
    fun playCombo(combo: Int) = queue {
        val f = 440f * Math.pow(2.0, minOf(combo, 24) / 12.0).toFloat()
        synth(f, f * 1.5f, 0.18f, 0.3f)
    }
    fun playHit() = queue { synth(160f, 60f, 0.25f, 0.5f, square = true) }
    fun playDeath() = queue { synth(400f, 30f, 1.2f, 0.6f, noise = 0.4f) }
    fun playBomb() = queue { synth(90f, 25f, 0.7f, 0.7f, noise = 0.6f) }
    fun playPowerup() = queue { synth(523f, 1046f, 0.25f, 0.3f) }
    fun playAbsorb() = queue { synth(1200f, 1600f, 0.06f, 0.2f) }
    fun playWaveComplete() = queue { synth(330f, 990f, 0.5f, 0.35f, square = true) }

    /** The music's beat layer: each tier adds a part on top of the ones below it. */
    private fun playBeat() {
        val note = BASS[beatCount % BASS.size]
        queue { synth(150f, 45f, 0.15f, 0.5f) }  // kick
        if (musicTier >= 1) queue { synth(6000f, 6000f, 0.04f, 0.15f, noise = 1f) }  // hat
        if (musicTier >= 2) queue { synth(note, note, 0.4f, 0.2f, square = true) }  // bass
        if (musicTier >= 3 && beatCount % 2 == 1) queue { synth(200f, 180f, 0.12f, 0.3f, noise = 0.7f) }  // snare
        if (musicTier >= 4) queue { synth(note * 4f, note * 4f, 0.2f, 0.1f, square = true) }  // lead
        if (musicTier >= 5) queue { synth(note * 6f, note * 6f, 0.3f, 0.1f) }  // fifth above the lead
    }

    private inline fun queue(make: () -> ShortArray) { if (track != null) incoming.add(make()) }

    /**
     * A tone gliding from f0 to f1 Hz over dur seconds with a linear fade; noise (0..1) blends
     * in white noise.
     */
    private fun synth(f0: Float, f1: Float, dur: Float, vol: Float, square: Boolean = false, noise: Float = 0f): ShortArray {
        val n = (dur * SAMPLE_RATE).toInt()
        var phase = 0f
        return ShortArray(n) { i ->
            val t = i.toFloat() / n
            phase = (phase + (f0 + (f1 - f0) * t) / SAMPLE_RATE) % 1f
            val wave = sin(phase * TAU)
            val tone = if (square) (if (wave >= 0f) 1f else -1f) else wave
            ((tone * (1f - noise) + rand(-1f, 1f) * noise) * vol * (1f - t) * 32767f).toInt().toShort()
        }
    }

    /** Mixer thread: sums the playing sounds chunk by chunk and writes them as little-endian bytes. */
    private fun mix(t: AudioTrack) {
        val voices = mutableListOf<Voice>()
        val bytes = ByteArray(CHUNK * 2)
        val start = System.nanoTime()
        var written = 0L
        while (running) {
            while (true) voices.add(Voice(incoming.poll() ?: break))
            for (i in 0 until CHUNK) {
                var s = 0
                for (v in voices) if (v.pos < v.pcm.size) s += v.pcm[v.pos++]
                val c = s.coerceIn(-32768, 32767)
                bytes[2 * i] = c.toByte(); bytes[2 * i + 1] = (c shr 8).toByte()
            }
            voices.removeAll { it.pos >= it.pcm.size }
            var off = 0
            while (off < bytes.size && running) { val w = t.write(bytes, off, bytes.size - off); if (w <= 0) break; off += w }
            written += CHUNK
            // A real track blocks in write; this also keeps a non-blocking one to real time, at
            // most 0.1 s ahead.
            val aheadMs = written * 1000L / SAMPLE_RATE - (System.nanoTime() - start) / 1_000_000
            if (aheadMs > 100) try { Thread.sleep(aheadMs - 100) } catch (_: InterruptedException) {}
        }
    }

    private class Voice(val pcm: ShortArray) { var pos = 0 }

    private companion object {
        const val BEAT_INTERVAL = 0.5f  // 120 BPM
        const val SAMPLE_RATE = 22050
        const val CHUNK = 512
        const val BEAT_WINDOW = 0.1f
        /** Bass line in A minor, one note a beat. */
        val BASS = floatArrayOf(55f, 55f, 65.41f, 49f)
    }
}
