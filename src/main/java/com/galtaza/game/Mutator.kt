/*
 * Immutable record of a mutator's id, name, cost, float bonus and description.
 */
package com.galtaza.game

data class Mutator(
    val id: String,
    val name: String,
    val cost: Int,
    val bonus: Float,
    val desc: String,
)
