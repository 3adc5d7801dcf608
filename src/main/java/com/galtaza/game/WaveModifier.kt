/*
 * Pairs two read-only strings, name and label, compared and copied by value.
 */
package com.galtaza.game

data class WaveModifier(
    val name: String,
    val label: String
)
