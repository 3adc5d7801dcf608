/*
 * Holds one text label's content, colour, size, position and remaining life.
 */
package com.galtaza.game

data class FloatingText(
    val text: String,
    var x: Float,
    var y: Float,
    val color: Int,
    val size: Float = 16f,
    var life: Float = 1f,
    val maxLife: Float = 1f
)
