/*
 * Immutable catalog record for a cosmetic; options is null unless choices exist.
 */
package com.galtaza.game

data class Cosmetic(val id: String, val name: String, val cost: Int, val desc: String, val options: List<String>? = null)
