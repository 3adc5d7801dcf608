/*
 * Vec2 is a mutable 2D float vector. The operators and most helpers return new instances and leave
 * this one unchanged. The set, copy and *Mut methods change this instance in place and return it,
 * so calls can be chained without allocating.
 */
package com.galtaza.game

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

data class Vec2(var x: Float = 0f, var y: Float = 0f) {
    fun clone() = Vec2(x, y)
    fun set(nx: Float, ny: Float) = apply { x = nx; y = ny }
    /**
     * Overwrites this vector's fields from v in place. Unlike clone, it creates nothing, so every
     * holder of this reference sees the new values.
     */
    fun copy(v: Vec2) = apply { x = v.x; y = v.y }

    operator fun plus(v: Vec2) = Vec2(x + v.x, y + v.y)
    operator fun minus(v: Vec2) = Vec2(x - v.x, y - v.y)
    operator fun times(s: Float) = Vec2(x * s, y * s)

    fun addMut(v: Vec2) = apply { x += v.x; y += v.y }
    fun subMut(v: Vec2) = apply { x -= v.x; y -= v.y }
    fun scaleMut(s: Float) = apply { x *= s; y *= s }

    fun len(): Float = sqrt(x * x + y * y)
    fun lenSq() = x * x + y * y
    /**
     * Lengths at or below 0.0001 give the zero vector instead of dividing by a near-zero length,
     * so a degenerate vector never produces huge or NaN components.
     */
    fun norm(): Vec2 { val l = len(); return if (l > 0.0001f) Vec2(x / l, y / l) else Vec2(0f, 0f) }
    fun normMut() = apply { val l = len(); if (l > 0.0001f) { x /= l; y /= l } else { x = 0f; y = 0f } }
    fun dot(v: Vec2) = x * v.x + y * v.y
    fun dist(v: Vec2) = sqrt((x - v.x).pow(2) + (y - v.y).pow(2))
    fun distSq(v: Vec2) = (x - v.x).pow(2) + (y - v.y).pow(2)
    fun angle() = atan2(y, x)
    /**
     * Applies the standard rotation by a radians: (1,0) rotated by π/2 gives (0,1), up to
     * rounding.
     */
    fun rotate(a: Float) = Vec2(x * cos(a) - y * sin(a), x * sin(a) + y * cos(a))
    /**
     * t is not clamped: t = 0 returns this, t = 1 returns v, and t outside 0..1 extrapolates along
     * the line.
     */
    fun lerp(v: Vec2, t: Float) = Vec2(x + (v.x - x) * t, y + (v.y - y) * t)

    companion object {
        fun fromAngle(a: Float, mag: Float = 1f) = Vec2(cos(a) * mag, sin(a) * mag)
        fun random(mag: Float = 1f): Vec2 { val a = Random.nextFloat() * TAU; return Vec2(cos(a) * mag, sin(a) * mag) }
    }
}
