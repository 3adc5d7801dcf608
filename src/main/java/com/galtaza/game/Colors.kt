/*
 * Holds the game's packed ARGB colour constants, with helpers that pick colours by polarity index,
 * split and rebuild channels, blend two colours and convert HSL to ARGB.
 */
package com.galtaza.game

object Colors {
    /**
     * Each literal is 0xAARRGGBB. Written this way it is too large for an Int, so toInt() keeps
     * the same bits as a negative Int.
     */
    const val CYAN = 0xFF00F0FF.toInt()
    const val MAGENTA = 0xFFFF00FF.toInt()
    const val YELLOW = 0xFFFFE800.toInt()
    const val ORANGE = 0xFFFF8800.toInt()
    const val RED = 0xFFFF3333.toInt()
    const val GREEN = 0xFF00FF88.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val DIM = 0xFF333344.toInt()
    const val GRID = 0xFF0A0A14.toInt()
    const val GRID_BRIGHT = 0xFF141428.toInt()
    const val GRID_DIM = 0xFF0A0A14.toInt()
    const val BG = 0xFF020204.toInt()
    const val BLACK = 0xFF020204.toInt()
    const val GOLD = 0xFFFFD700.toInt()
    const val POLARITY_A = CYAN
    const val CYAN_DARK = 0xFF005566.toInt()
    const val MAGENTA_DARK = 0xFF550055.toInt()
    const val YELLOW_DARK = 0xFF665D00.toInt()

    /**
     * Indices 0, 1 and 2 map to cyan, magenta and yellow, and any other value falls back to cyan.
     */
    fun polarityColor(p: Int): Int = when(p) { 0 -> CYAN; 1 -> MAGENTA; 2 -> YELLOW; else -> CYAN }
    fun polarityColorDark(p: Int): Int = when(p) { 0 -> CYAN_DARK; 1 -> MAGENTA_DARK; 2 -> YELLOW_DARK; else -> CYAN_DARK }
    fun polarityColorRGB(p: Int): IntArray = when(p) { 0 -> CYAN_RGB; 1 -> MAGENTA_RGB; 2 -> YELLOW_RGB; else -> CYAN_RGB }

    val CYAN_RGB = intArrayOf(0, 240, 255)
    val MAGENTA_RGB = intArrayOf(255, 0, 255)
    val YELLOW_RGB = intArrayOf(255, 232, 0)

    fun red(c: Int): Int = (c shr 16) and 0xFF
    fun green(c: Int): Int = (c shr 8) and 0xFF
    fun blue(c: Int): Int = c and 0xFF
    fun alpha(c: Int): Int = (c shr 24) and 0xFF
    fun withAlpha(c: Int, a: Int): Int = (c and 0x00FFFFFF) or ((a.coerceIn(0, 255)) shl 24)
    /**
     * Alpha is a fraction from 0 to 1: for example, 0.3 × 255 = 76.5, which truncates to 76.
     */
    fun withAlpha(c: Int, a: Float): Int = withAlpha(c, (a * 255).toInt().coerceIn(0, 255))
    /**
     * Channels aren't masked here, so each must already be within 0..255.
     */
    fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        (a shl 24) or (r shl 16) or (g shl 8) or b
    /**
     * Blends each channel separately, alpha included, and t isn't clamped.
     */
    fun lerpColor(c1: Int, c2: Int, t: Float): Int {
        val r = (red(c1) + (red(c2) - red(c1)) * t).toInt()
        val g = (green(c1) + (green(c2) - green(c1)) * t).toInt()
        val b = (blue(c1) + (blue(c2) - blue(c1)) * t).toInt()
        val a = (alpha(c1) + (alpha(c2) - alpha(c1)) * t).toInt()
        return argb(a, r, g, b)
    }
    /**
     * Takes hue in degrees and saturation, lightness and alpha as fractions. For example, hsl(120,
     * 1, 0.5) gives c = 1, x = 0 and m = 0, takes the h < 180 branch and returns opaque pure
     * green.
     */
    fun hsl(h: Float, s: Float, l: Float, a: Float = 1f): Int {
        val c = (1f - kotlin.math.abs(2f * l - 1f)) * s
        val x = c * (1f - kotlin.math.abs(((h / 60f) % 2f) - 1f))
        val m = l - c / 2f
        val (r1, g1, b1) = when {
            h < 60 -> Triple(c, x, 0f) ; h < 120 -> Triple(x, c, 0f); h < 180 -> Triple(0f, c, x)
            h < 240 -> Triple(0f, x, c); h < 300 -> Triple(x, 0f, c); else -> Triple(c, 0f, x) }
        return argb((a * 255).toInt(), ((r1+m)*255).toInt(), ((g1+m)*255).toInt(), ((b1+m)*255).toInt())
    }
}
