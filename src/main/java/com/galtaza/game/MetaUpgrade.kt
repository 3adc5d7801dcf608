/*
 * Immutable record of an upgrade's id, tier, name, cost and description.
 */
package com.galtaza.game

data class MetaUpgrade(
    val id: String,
    val tier: Int,
    val name: String,
    val cost: Int,
    val desc: String,
)
