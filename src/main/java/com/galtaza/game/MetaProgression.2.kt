package com.galtaza.game

/**
 * Key for the stored meta-progression preferences.
 */
private const val PREFS_KEY = "gp_meta"

/**
 * Tiers run 1 to 5 and cost climbs with them (30 up to 600); ids must stay distinct so entries can
 * be told apart.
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
 * Entries given a trailing list offer choices: hex color strings for the trail, shape names for
 * the player.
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
 * Bonus rises with cost: 80 gives 0.25, 150 gives 0.4, 300 gives 1.0.
 */
val MUTATORS: List<Mutator> = listOf(
    Mutator("fragile", "FRAGILE", 80, 0.25f, "Max HP capped at 3"),
    Mutator("speedrun", "SPEEDRUN", 80, 0.25f, "30s timer per wave"),
    Mutator("mirror", "MIRROR", 150, 0.4f, "Controls inverted"),
    Mutator("chaos_polarity", "CHAOS POLARITY", 150, 0.4f, "Polarity shifts every 5s"),
    Mutator("pacifist", "PACIFIST", 300, 1.0f, "No weapon or bombs"),
    Mutator("iron_man", "IRON MAN", 300, 1.0f, "1 HP, no healing"),
)
