/*
 * Exercises MetaProgression against a real SharedPreferences file: fragments earned per run,
 * mutators, upgrade tiers, cosmetics and the full reset. Most checks are repeated on a fresh
 * instance, so what is saved is tested and not only what one instance holds in memory.
 */
package com.galtaza.game

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MetaProgressionTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("meta", Context.MODE_PRIVATE)
    private fun meta() = MetaProgression(prefs)
    /**
     * Tops up the stored fragments by amount.
     */
    private fun rich(amount: Int = 5000) = meta().also { it.earnFragments(amount) }

    @Test
    fun earningIsKeptAcrossInstances() {
        val m = meta()
        // Clearing wave 4 pays 11 and a boss of zone 2 pays 30, which the run total sums to 41;
        // resetRun clears only that total, not the saved balance.
        assertEquals(11, m.onWaveCleared(4))
        assertEquals(30, m.onZoneBossKilled(2))
        assertEquals(41, m.getRunFragments())
        m.resetRun()
        assertEquals(0, m.getRunFragments())
        val again = meta()
        assertEquals(41, again.fragments); assertEquals(41, again.totalFragments)
    }

    @Test
    fun mutatorsAddTheirBonusTruncated() {
        // 80 fragments are enough for fragile; a bought mutator stays off until toggled, and with
        // it on, 10 earned becomes 12.5, kept as 12.
        val m = rich(80)
        assertTrue(m.buyMutator("fragile")); assertFalse(m.buyMutator("fragile"))
        assertFalse(m.isMutatorActive("fragile"))
        m.toggleMutator("fragile")
        assertEquals(12, m.earnFragments(10))  // 12.5 truncated
        m.toggleMutator("fragile"); m.toggleMutator("mirror")  // mirror is not owned
        assertEquals(0f, m.getMutatorBonus()); assertTrue(m.hasMutator("fragile"))
    }

    @Test
    fun upgradesNeedFragmentsAndEveryLowerTier() {
        val poor = rich(29)
        assertFalse(poor.buyUpgrade("starter_hp"))
        // Adds 5000 to the 29 already saved, hence 5029 below; starter_hp and starter_bomb cost 30
        // each and quick_learner 75.
        val m = rich(5000)
        assertFalse(m.canBuyUpgrade("quick_learner"))
        assertTrue(m.buyUpgrade("starter_hp"))
        assertFalse(m.buyUpgrade("quick_learner"))  // starter_bomb, also tier 1, is missing
        assertTrue(m.buyUpgrade("starter_bomb")); assertTrue(m.buyUpgrade("quick_learner"))
        assertFalse(m.buyUpgrade("starter_hp")); assertFalse(m.buyUpgrade("no_such"))
        assertEquals(5029 - 30 - 30 - 75, m.fragments)
        assertTrue(m.hasUpgrade("starter_hp"))
        // Each enabled starter upgrade adds one to base values of 5 hp and 3 bombs.
        assertEquals(6, m.getStartHP()); assertEquals(4, m.getStartBombs()); assertTrue(m.hasQuickLearner())
        m.toggleUpgrade("starter_hp")
        // Turning an upgrade off keeps it owned but drops its effect.
        assertFalse(m.hasUpgrade("starter_hp")); assertTrue(m.ownsUpgrade("starter_hp")); assertEquals(5, m.getStartHP())
        m.toggleUpgrade("zen_focus")  // not owned: stays off
        assertEquals(0f, m.getComboDecayBonus())
        assertEquals(setOf("starter_bomb", "quick_learner"), meta().enabledUpgrades)
    }

    @Test
    fun enabledSetSavedEmptyStaysEmptyWhileNeverSavedEnablesAllOwned() {
        // Owned upgrades with no saved enabled set count as all enabled.
        prefs.edit().putStringSet("unlockedUpgrades", setOf("starter_hp", "lucky_drops")).commit()
        assertTrue(meta().hasLuckyDrops())
        val m = meta()
        m.toggleUpgrade("starter_hp"); m.toggleUpgrade("lucky_drops")
        // Once both are turned off, the saved empty set stays empty and is not read as all owned.
        assertTrue(meta().enabledUpgrades.isEmpty())
        assertFalse(meta().hasUpgrade("starter_hp"))
    }

    @Test
    fun cosmeticsAreBoughtAndSelected() {
        val m = rich(100)
        // death_nova costs more than 100; trail_color costs 60, leaving 40, and has no active
        // choice until one is set.
        assertFalse(m.buyCosmetic("death_nova"))
        assertTrue(m.buyCosmetic("trail_color")); assertFalse(m.canBuyCosmetic("trail_color"))
        assertNull(m.getActiveCosmetic("trail_color"))
        m.setActiveCosmetic("trail_color", "#FF4444")
        val again = meta()
        assertTrue(again.hasCosmetic("trail_color")); assertEquals("#FF4444", again.getActiveCosmetic("trail_color"))
        assertEquals(40, again.fragments)
    }

    @Test
    fun resetAllRefundsEightyPercentAndClearsEverything() {
        val m = rich(200)
        m.buyUpgrade("starter_hp"); m.buyCosmetic("trail_color"); m.buyMutator("fragile")
        m.toggleMutator("fragile"); m.setActiveCosmetic("trail_color", "#00FFFF")
        assertEquals(30, m.fragments)
        m.resetAll()
        // Spending was 30 + 60 + 80 = 170, so the refund is 136; totalFragments keeps the 200
        // earned.
        assertEquals(30 + 136, m.fragments)  // 170 spent, 80 % of it
        val again = meta()
        assertEquals(166, again.fragments); assertEquals(200, again.totalFragments)
        assertTrue(again.unlockedUpgrades.isEmpty() && again.enabledUpgrades.isEmpty() && again.unlockedCosmetics.isEmpty())
        assertTrue(again.unlockedMutators.isEmpty() && again.activeMutators.isEmpty() && again.activeCosmetics.isEmpty())
    }
}
