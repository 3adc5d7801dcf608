/*
 * Immutable description of a mode: its colors value, wrap flag and labels.
 */
package com.galtaza.game

data class GameMode(
    val colors: Int,
    val wrap: Boolean,
    val label: String,
    val shortLabel: String,
    val desc: String = ""
)
