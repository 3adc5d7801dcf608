/*
 * Shared constants, the list of selectable game modes, and small math, random, easing and
 * circle-overlap helpers used elsewhere in the game.
 */
package com.galtaza.game

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

// ─── Constants ───
const val ARENA_SIZE = 1200f
/**
 * This is 2π as a Float.
 */
const val TAU = 6.2831855f

val GAME_MODES = listOf(
    GameMode(2, false, "2 COLOR", "2C", "Classic 2-polarity combat"),
    GameMode(2, true, "2 COLOR · WRAP", "2W", "2 polarities with wrapping arena"),
    GameMode(3, false, "3 COLOR", "3C", "3 polarities for extra challenge"),
    GameMode(3, true, "3 COLOR · WRAP", "3W", "3 polarities with wrapping arena")
)

const val WAVE_COOLDOWN = 3f

// ─── Math helpers ───
fun clamp(v: Float, mn: Float, mx: Float) = max(mn, min(mx, v))
fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
/**
 * This linearly remaps v from the range [a,b] to [c,d], so map(5,0,10,100,200) = 150. It divides
 * by zero when a equals b.
 */
fun map(v: Float, a: Float, b: Float, c: Float, d: Float) = (v - a) / (b - a) * (d - c) + c
fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
    // This clamps to 0..1 before easing, so smoothstep(0,10,5) gives t = 0.5 and returns 0.5.
    val t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f)
    return t * t * (3f - 2f * t)
}
fun rand(a: Float, b: Float) = Random.nextFloat() * (b - a) + a
/**
 * Both ends are inclusive, so randInt(1,3) yields 1, 2 or 3.
 */
fun randInt(a: Int, b: Int) = Random.nextInt(b - a + 1) + a
/**
 * Random.nextInt(0) throws on an empty list.
 */
fun <T> randChoice(arr: List<T>) = arr[Random.nextInt(arr.size)]
fun chance(p: Float) = Random.nextFloat() < p

fun easeOutCubic(t: Float): Float { val t1 = 1f - t; return 1f - t1 * t1 * t1 }
fun easeInCubic(t: Float) = t * t * t
fun easeOutElastic(t: Float): Float {
    if (t <= 0f) return 0f; if (t >= 1f) return 1f
    val c4 = TAU / 3f
    // The result oscillates around 1 with decaying amplitude before settling.
    return 2f.pow(-10f * t) * sin((10f * t - 0.75f) * c4) + 1f
}
fun easeOutBack(t: Float): Float {
    val c1 = 1.70158f; val c3 = c1 + 1f
    // The curve passes above 1 before t reaches 1, and easeOutBack(1) = 1.
    return 1f + c3 * (t - 1f).pow(3) + c1 * (t - 1f).pow(2)
}

fun circleCircle(ax: Float, ay: Float, ar: Float, bx: Float, by: Float, br: Float): Boolean {
    val dx = ax - bx; val dy = ay - by; val d = ar + br
    // The test is strict, so circles that exactly touch do not count as overlapping.
    return dx * dx + dy * dy < d * d
}
