/*
 * Keeps the persistent meta-currency (fragments) and the owned and enabled upgrades, cosmetics and
 * mutators, stored in SharedPreferences. State is loaded on construction and written back after
 * every change, so callers never need to call save themselves. Fragment earnings are scaled by the
 * summed bonus of active mutators. Purchases are checked against the catalogs META_UPGRADES,
 * COSMETICS and MUTATORS at the end of the file. Per-run counters (_runFragments, comboTiersHit)
 * are never persisted and are cleared by resetRun.
 */
package com.galtaza.game

import android.content.SharedPreferences

class MetaProgression(private val prefs: SharedPreferences) {
    // Persistent
    var fragments = 0
    /**
     * Only earnFragments raises this, and resetAll leaves it untouched.
     */
    var totalFragments = 0 // all-time lifetime fragments (purchases never reduce this)
    /**
     * Not persisted; survives until resetRun clears it.
     */
    var _runFragments = 0 // this-run fragments earned
    /**
     * Neither saved nor loaded, so it is empty after each construction.
     */
    val comboTiersHit = mutableSetOf<String>() // combo tiers hit this run
    val unlockedUpgrades = mutableSetOf<String>()
    /**
     * toggleUpgrade only changes ids that are unlocked, and hasUpgrade requires membership in both
     * sets.
     */
    val enabledUpgrades = mutableSetOf<String>()
    val unlockedCosmetics = mutableSetOf<String>()
    val unlockedMutators = mutableSetOf<String>()
    /**
     * Only unlocked mutators can be toggled in here; these ids drive getMutatorBonus.
     */
    val activeMutators = mutableSetOf<String>()
    /**
     * Persisted as a string set of "id=value" entries.
     */
    val activeCosmetics = mutableMapOf<String, String>() // id -> selected value

    /**
     * Runs load during construction, so every field reflects stored state before first use.
     */
    init { load() }

    fun load() {
        fragments = prefs.getInt("fragments", 0)
        totalFragments = prefs.getInt("totalFragments", 0) // lifetime total
        unlockedUpgrades.clear()
        // getStringSet may return null; the elements are copied into this class's own mutable set,
        // so the returned set is not edited.
        unlockedUpgrades.addAll(prefs.getStringSet("unlockedUpgrades", emptySet()) ?: emptySet())
        enabledUpgrades.clear()
        // The null default lets a missing key fall back to "every unlocked upgrade is enabled".
        // This depends on unlockedUpgrades being loaded on the line above.
        enabledUpgrades.addAll(prefs.getStringSet("enabledUpgrades", null) ?: unlockedUpgrades)
        unlockedCosmetics.clear()
        unlockedCosmetics.addAll(prefs.getStringSet("unlockedCosmetics", emptySet()) ?: emptySet())
        unlockedMutators.clear()
        unlockedMutators.addAll(prefs.getStringSet("unlockedMutators", emptySet()) ?: emptySet())
        activeMutators.clear()
        activeMutators.addAll(prefs.getStringSet("activeMutators", emptySet()) ?: emptySet())
        activeCosmetics.clear()
        // Each entry is split on the first "=" only, so "trail_color=#00FFFF" becomes key
        // trail_color and value #00FFFF. An entry without "=" is skipped.
        val cos = prefs.getStringSet("activeCosmetics", emptySet()) ?: emptySet()
        cos.forEach { entry ->
            val parts = entry.split("=", limit = 2)
            if (parts.size == 2) activeCosmetics[parts[0]] = parts[1]
        }
    }

    /**
     * Rewrites every persisted field in one editor. toSet passes snapshots rather than the live
     * mutable sets, and apply commits without blocking the caller.
     */
    fun save() {
        prefs.edit()
            .putInt("fragments", fragments)
            .putInt("totalFragments", totalFragments) // save lifetime total
            .putStringSet("unlockedUpgrades", unlockedUpgrades.toSet())
            .putStringSet("enabledUpgrades", enabledUpgrades.toSet())
            .putStringSet("unlockedCosmetics", unlockedCosmetics.toSet())
            .putStringSet("unlockedMutators", unlockedMutators.toSet())
            .putStringSet("activeMutators", activeMutators.toSet())
            .putStringSet("activeCosmetics", activeCosmetics.map { "${it.key}=${it.value}" }.toSet())
            .apply()
    }

    /** Resets per-run fragment tracking */
    fun resetRun() {
        _runFragments = 0
        comboTiersHit.clear()
    }

    /**
     * Multiplies by 1 plus the mutator bonus and truncates. For example, 10 fragments with a bonus
     * of 0.65 gives 16.5, which becomes 16. That total is added to the run, current and lifetime
     * counters, saved, and returned.
     */
    fun earnFragments(amount: Int): Int {
        val bonus = getMutatorBonus()
        val total = (amount * (1f + bonus)).toInt()
        _runFragments += total
        fragments += total
        totalFragments += total
        save()
        return total
    }

    /**
     * Wave 4 gives 3 + 4×2 = 11 before the mutator bonus.
     */
    fun onWaveCleared(waveNum: Int): Int = earnFragments(3 + waveNum * 2)
    /**
     * Zone 2 gives 30 before the mutator bonus.
     */
    fun onZoneBossKilled(zoneNum: Int): Int = earnFragments(15 * zoneNum)

    // --- Upgrade checks ---
    fun hasUpgrade(id: String): Boolean = id in unlockedUpgrades && id in enabledUpgrades
    /**
     * Unlike hasUpgrade, this ignores whether the upgrade is enabled.
     */
    fun ownsUpgrade(id: String): Boolean = id in unlockedUpgrades
    fun toggleUpgrade(id: String) {
        // Toggling an upgrade that is not owned is a silent no-op and skips saving.
        if (id !in unlockedUpgrades) return
        if (id in enabledUpgrades) enabledUpgrades.remove(id) else enabledUpgrades.add(id)
        save()
    }
    /**
     * The checks run in order: unknown id, already owned, tier gate, then current fragments
     * against cost.
     */
    fun canBuyUpgrade(id: String): Boolean {
        val upg = META_UPGRADES.find { it.id == id } ?: return false
        // Already unlocked — prevent re-buying
        if (id in unlockedUpgrades) return false
        // Check tier prerequisite: can't buy tier N without all lower tiers
        if (upg.tier > 1) {
            // Every upgrade of every lower tier is required, not just one. A tier-3 upgrade needs
            // all four upgrades in tiers 1 and 2.
            val prevTierUpgrades = META_UPGRADES.filter { it.tier < upg.tier }
            if (!prevTierUpgrades.all { it.id in unlockedUpgrades }) return false
        }
        return fragments >= upg.cost
    }
    fun buyUpgrade(id: String): Boolean {
        if (!canBuyUpgrade(id)) return false
        // This lookup cannot fail after canBuyUpgrade passed; it is repeated only to read the
        // cost.
        val upg = META_UPGRADES.find { it.id == id } ?: return false
        fragments -= upg.cost
        unlockedUpgrades.add(id)
        // A new purchase is enabled immediately.
        enabledUpgrades.add(id)
        save()
        return true
    }

    // --- Cosmetic checks ---
    fun hasCosmetic(id: String): Boolean = id in unlockedCosmetics
    /**
     * Cosmetics have no tier gate; only the catalog, ownership and price are checked.
     */
    fun canBuyCosmetic(id: String): Boolean {
        val cos = COSMETICS.find { it.id == id } ?: return false
        if (id in unlockedCosmetics) return false
        return fragments >= cos.cost
    }
    fun buyCosmetic(id: String): Boolean {
        if (!canBuyCosmetic(id)) return false
        val cos = COSMETICS.find { it.id == id } ?: return false
        fragments -= cos.cost
        unlockedCosmetics.add(id)
        save()
        return true
    }
    /**
     * Stores the value as given, without checking ownership or the catalog options, and persists
     * it at once.
     */
    fun setActiveCosmetic(id: String, value: String) {
        activeCosmetics[id] = value
        save()
    }
    /**
     * Returns null if nothing was ever selected for this id.
     */
    fun getActiveCosmetic(id: String): String? = activeCosmetics[id]

    // --- Mutator checks ---
    fun hasMutator(id: String): Boolean = id in unlockedMutators
    /**
     * Like cosmetics, mutators are gated only by catalog membership, ownership and price.
     */
    fun canBuyMutator(id: String): Boolean {
        val mut = MUTATORS.find { it.id == id } ?: return false
        // Already unlocked — prevent re-buying
        if (id in unlockedMutators) return false
        return fragments >= mut.cost
    }
    fun buyMutator(id: String): Boolean {
        if (!canBuyMutator(id)) return false
        val mut = MUTATORS.find { it.id == id } ?: return false
        fragments -= mut.cost
        unlockedMutators.add(id)
        save()
        return true
    }
    fun toggleMutator(id: String) {
        // Only unlocked mutators can become active.
        if (id !in unlockedMutators) return
        if (id in activeMutators) activeMutators.remove(id) else activeMutators.add(id)
        save()
    }
    fun isMutatorActive(id: String): Boolean = id in activeMutators
    /**
     * Adds the bonus of each active mutator and ignores ids missing from MUTATORS. Two active
     * mutators with bonuses 0.25 and 0.4 give 0.65, so earnings are multiplied by 1.65.
     */
    fun getMutatorBonus(): Float {
        var bonus = 0f
        activeMutators.forEach { id ->
            val mut = MUTATORS.find { it.id == id }
            if (mut != null) bonus += mut.bonus
        }
        return bonus
    }

    // --- Starting stats ---
    fun getStartHP(): Int = if (hasUpgrade("starter_hp")) 6 else 5
    fun getStartBombs(): Int = if (hasUpgrade("starter_bomb")) 4 else 3
    fun getComboDecayBonus(): Float = if (hasUpgrade("zen_focus")) 0.50f else 0f
    /**
     * Capacity rises from 100 to 125 with the upgrade.
     */
    fun getWeaponHeatCapacity(): Float = if (hasUpgrade("arsenal_mastery")) 125f else 100f
    fun hasQuickLearner(): Boolean = hasUpgrade("quick_learner")
    fun hasPowerStart(): Boolean = hasUpgrade("power_start")
    fun hasSecondChance(): Boolean = hasUpgrade("second_chance")
    fun hasLegendaryAccess(): Boolean = hasUpgrade("legendary_access")
    fun hasLuckyDrops(): Boolean = hasUpgrade("lucky_drops")

    /**
     * Refunds 80% of the current catalog price of everything owned, truncated. An upgrade costing
     * 30 plus trail_color (60) gives 90 × 0.8 = 72. Ids missing from a catalog refund 0, and
     * totalFragments is unchanged.
     */
    fun resetAll() {
        val totalSpent = unlockedUpgrades.sumOf { id -> META_UPGRADES.find { it.id == id }?.cost ?: 0 } +
            unlockedCosmetics.sumOf { id -> COSMETICS.find { it.id == id }?.cost ?: 0 } +
            unlockedMutators.sumOf { id -> MUTATORS.find { it.id == id }?.cost ?: 0 }
        fragments += (totalSpent * 0.8f).toInt()
        unlockedUpgrades.clear()
        enabledUpgrades.clear()
        unlockedCosmetics.clear()
        unlockedMutators.clear()
        activeMutators.clear()
        activeCosmetics.clear()
        save()
    }

    /**
     * Reports only what earnFragments added since the last resetRun.
     */
    fun getRunFragments(): Int = _runFragments
}

private const val PREFS_KEY = "gp_meta"

/**
 * Catalog looked up by id. Tier gating in canBuyUpgrade means each tier requires every entry of
 * all lower tiers.
 */
val META_UPGRADES: List<MetaUpgrade> = listOf(
    MetaUpgrade("starter_hp", 1, "STARTER HP", 30, "Start with 6 HP instead of 5"),
    MetaUpgrade("starter_bomb", 1, "STARTER BOMB", 30, "Start with 4 bombs instead of 3"),
    MetaUpgrade("quick_learner", 2, "QUICK LEARNER", 75, "First upgrade after wave 2"),
    MetaUpgrade("power_start", 2, "POWER START", 75, "Start with random Common upgrade"),
    MetaUpgrade("lucky_drops", 3, "LUCKY DROPS", 150, "Powerup drop rate +50%"),
    MetaUpgrade("arsenal_mastery", 3, "ARSENAL MASTERY", 150, "Weapon heat capacity +25%"),
    MetaUpgrade("zen_focus", 4, "ZEN FOCUS", 300, "Combo decay starts 0.5s later"),
    MetaUpgrade("second_chance", 4, "SECOND CHANCE", 400, "Start with free revive"),
    MetaUpgrade("legendary_access", 5, "LEGENDARY ACCESS", 600, "Legendary upgrades in all picks"),
)

/**
 * Only trail_color and player_shape list options. Buying every cosmetic costs 60 + 120 + 120 + 250
 * + 500 = 1050.
 */
val COSMETICS: List<Cosmetic> = listOf(
    Cosmetic(
        "trail_color", "TRAIL COLOR", 60, "Custom trail color",
        listOf("#00FFFF", "#FF00FF", "#FFFF00", "#FF4444", "#44FF44", "#FF8800", "#8844FF", "#FF44AA"),
    ),
    Cosmetic("death_nova", "SUPERNOVA", 120, "Bigger death explosion"),
    Cosmetic("kill_firework", "FIREWORKS", 120, "Star-pattern kill particles"),
    Cosmetic(
        "player_shape", "PLAYER SHAPE", 250, "Diamond, Pentagon, or Star",
        listOf("diamond", "pentagon", "star"),
    ),
    Cosmetic("beat_viz", "BEAT VISUALIZER", 500, "Concentric beat rings"),
)

/**
 * Bonuses here are summed by getMutatorBonus for whichever of these ids are active.
 */
val MUTATORS: List<Mutator> = listOf(
    Mutator("fragile", "FRAGILE", 80, 0.25f, "Max HP capped at 3"),
    Mutator("speedrun", "SPEEDRUN", 80, 0.25f, "30s timer per wave"),
    Mutator("mirror", "MIRROR", 150, 0.4f, "Controls inverted"),
    Mutator("chaos_polarity", "CHAOS POLARITY", 150, 0.4f, "Polarity shifts every 5s"),
    Mutator("pacifist", "PACIFIST", 300, 1.0f, "No weapon or bombs"),
    Mutator("iron_man", "IRON MAN", 300, 1.0f, "1 HP, no healing"),
)
