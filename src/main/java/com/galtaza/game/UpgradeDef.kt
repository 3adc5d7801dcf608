/*
 * Immutable definition of an upgrade: id, texts, icon, colour int, rarity and maximum.
 */
package com.galtaza.game

data class UpgradeDef(
    val id: String,
    val name: String,
    val desc: String,
    val icon: String,
    val color: Int,
    val rarity: String,
    val max: Int,
)
