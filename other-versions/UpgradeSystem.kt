/*
 * Offers the player up to three upgrades, drawn by rarity weight from a fixed pool, then applies
 * the chosen one to the player or game state and draws the choice screen. generateChoices fills
 * choices and sets active. The screen then goes through moveSelection, getCardAtPosition or
 * isSkipTapped to reach select or skip, and both of those clear active. acquired counts how often
 * each id was taken: it caps later offers, shows on the cards, and is cleared by reset. Card and
 * skip-button geometry is worked out separately in draw and in the tap tests, so the two must
 * change together.
 */
package com.galtaza.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Ids are the keys of acquired and of applyUpgrade's branches, and rarity strings choose the
 * weight in generateChoices and the badge color in draw. An unmatched id applies nothing, and an
 * unmatched rarity gets weight 10 and a grey badge.
 */
val UPGRADE_POOL = listOf(
    UpgradeDef("hp_up", "FORTIFY", "+1 Max HP & full heal", "♥", 0xFFFF0088.toInt(), "common", 5),
    UpgradeDef("kill_radius", "REACH", "Bigger kill radius", "◎", 0xFF00F0FF.toInt(), "common", 6),
    UpgradeDef("speed_up", "VELOCITY", "+15% move speed", "»", 0xFF88FFFF.toInt(), "common", 5),
    UpgradeDef("dash_cd", "BLINK", "Faster dash cooldown", "⚡", 0xFFFFD700.toInt(), "uncommon", 4),
    UpgradeDef("dash_range", "WARP", "Longer dash distance", "↠", 0xFFFF00FF.toInt(), "uncommon", 3),
    UpgradeDef("bomb_up", "ARSENAL", "+1 max bomb", "◉", 0xFFFF8800.toInt(), "uncommon", 3),
    UpgradeDef("multiplier_decay", "MOMENTUM", "Slower multiplier decay", "∞", 0xFFFFD700.toInt(), "uncommon", 4),
    UpgradeDef("iframe_up", "PHASE", "Longer invincibility", "◇", 0xFFAAAAFF.toInt(), "common", 4),
    UpgradeDef("bomb_radius", "NOVA", "Bigger bomb radius", "✦", 0xFFFF8800.toInt(), "rare", 3),
    UpgradeDef("magnet", "MAGNET", "Pull powerups toward you", "⊕", 0xFFFFD700.toInt(), "rare", 3),
    UpgradeDef("score_bonus", "GREED", "+25% score from kills", "$", 0xFFFFD700.toInt(), "uncommon", 4),
    UpgradeDef("heal_chance", "SIPHON", "Kills have +5% heal chance", "♻", 0xFF00FF88.toInt(), "rare", 4),
    UpgradeDef("friction_down", "DRIFT", "Smoother movement", "~", 0xFF88FFFF.toInt(), "common", 3),
    UpgradeDef("double_kill_radius", "RESONANCE", "On-beat kills explode wider", "◈", 0xFFFFD700.toInt(), "rare", 3),
    UpgradeDef("thorns", "THORNS", "Reflect damage to attackers", "⬡", 0xFFFF6666.toInt(), "uncommon", 3),
    UpgradeDef("vampiric", "VAMPIRIC", "+8% lifesteal on kill", "♦", 0xFFCC0000.toInt(), "rare", 3),
    UpgradeDef("polarity_echo", "POLARITY ECHO", "Kills explode in your color", "◉", 0xFFFF00FF.toInt(), "rare", 3),
    UpgradeDef("temporal", "TEMPORAL", "+15% speed in slowmo", "⏳", 0xFFAADDFF.toInt(), "rare", 3),
    UpgradeDef("charged_dash", "CHARGED DASH", "Dash damages matching enemies", "⚔", 0xFF44AAFF.toInt(), "uncommon", 1),
    UpgradeDef("auto_orbit", "AUTO ORBIT", "Orbiters regenerate over time", "⟳", 0xFF39FF14.toInt(), "rare", 2),
    UpgradeDef("glass_cannon", "GLASS CANNON", "×2 damage, ½ max HP", "☠", 0xFFFF2222.toInt(), "legendary", 1),
    UpgradeDef("second_wind", "SECOND WIND", "Revive once on death", "↺", 0xFFFF8800.toInt(), "legendary", 1),
)

class UpgradeSystem {
    // Missing key means the upgrade was never taken; only select increments it.
    val acquired = mutableMapOf<String, Int>()
    var choices = listOf<UpgradeDef>()
    var selectedIndex = 0
    var active = false
    // Advanced a fixed 0.016 per draw call rather than by measured time, and zeroed again by
    // generateChoices.
    var animTimer = 0f  // For card reveal animation

    fun generateChoices(allowLegendary: Boolean = false): List<UpgradeDef> {
        // Drops any upgrade already taken as many times as its max allows.
        val available = UPGRADE_POOL.filter { (acquired[it.id] ?: 0) < it.max }
        val weighted = mutableListOf<UpgradeDef>()
        for (u in available) {
            // With every upgrade still available there are five commons, seven uncommons, eight
            // rares and two legendaries. That gives 200 + 140 + 80 + 6 = 426 copies, so a given
            // legendary has a 3/426 chance on the first draw, or 10/433 when allowLegendary is
            // set.
            val w = when (u.rarity) {
                "common" -> 40
                "uncommon" -> 20
                "rare" -> 10
                "legendary" -> if (allowLegendary) 10 else 3
                else -> 10
            }
            // Adding w copies makes the uniform randChoice pick each upgrade in proportion to its
            // weight.
            repeat(w) { weighted.add(u) }
        }
        val picks = mutableListOf<UpgradeDef>()
        val usedIds = mutableSetOf<String>()
        // Each slot redraws up to 50 times to avoid an id already shown. If all 50 draws repeat,
        // that slot stays empty, so fewer than three cards can result, and with one or two
        // upgrades left there are at most that many.
        for (i in 0 until 3) {
            if (weighted.isEmpty()) break
            var pick: UpgradeDef
            var tries = 0
            do {
                pick = weighted.randChoice()
                tries++
            } while (pick.id in usedIds && tries < 50)
            if (pick.id !in usedIds) {
                picks.add(pick)
                usedIds.add(pick.id)
            }
        }
        choices = picks
        selectedIndex = 0
        animTimer = 0f
        // Set even when picks is empty, in which case only skip ends the screen.
        active = true
        return picks
    }

    fun select(index: Int, game: GameView): UpgradeDef? {
        // An out-of-range index changes nothing and leaves the screen active.
        if (index < 0 || index >= choices.size) return null
        val u = choices[index]
        // Counted before applying, so the card's owned count and the max filter include this pick.
        acquired[u.id] = (acquired[u.id] ?: 0) + 1
        applyUpgrade(u, game)
        active = false
        return u
    }

    fun skip() {
        active = false
    }

    // Multiplicative effects compound: two speed_up picks give 1.15 × 1.15 = 1.3225 times the
    // speed, and four dash_cd picks leave 0.7⁴ ≈ 0.24 of the cooldown. heal_chance and vampiric
    // both add to the same healOnKillChance. auto_orbit starts at 30 and then shrinks by a
    // quarter, to 22.5, restarting its timer each time. glass_cannon halves max HP with integer
    // division, so 5 becomes 2 and 1 stays 1, then clamps current HP to it.
    private fun applyUpgrade(u: UpgradeDef, game: GameView) {
        val p = game.player
        when (u.id) {
            "hp_up" -> { p.maxHp += 1; p.hp = p.maxHp }
            "kill_radius" -> p.size += 2f
            "speed_up" -> p.speed *= 1.15f
            "dash_cd" -> p.dashCooldownMax *= 0.7f
            "dash_range" -> { p.dashDurationMax *= 1.3f; p.dashSpeed *= 1.1f }
            "bomb_up" -> { p.maxBombs += 1; p.bombs += 1 }
            "multiplier_decay" -> p.multiplierDecay *= 1.5f
            "iframe_up" -> p.iframeDuration += 0.3f
            "bomb_radius" -> game.upgradeBombRadius += 200f
            "magnet" -> game.magnetRange += 150f
            "score_bonus" -> game.scoreMultiplier *= 1.25f
            "heal_chance" -> game.healOnKillChance += 0.05f
            "friction_down" -> { p.friction = min(0.92f, p.friction + 0.03f); p.accel *= 1.1f }
            "double_kill_radius" -> game.beatKillExplosion += 0.5f
            "thorns" -> game.thornsDamage += 1
            "vampiric" -> game.healOnKillChance += 0.08f
            "polarity_echo" -> game.polarityEchoRadius += 90f
            "temporal" -> game.temporalSpeedBonus += 0.15f
            "charged_dash" -> game.chargedDash = true
            "auto_orbit" -> { game.autoOrbitInterval = if (game.autoOrbitInterval == 0f) 30f else game.autoOrbitInterval * 0.75f; game.autoOrbitTimer = game.autoOrbitInterval }
            "glass_cannon" -> { p.damage *= 2; p.maxHp = max(1, p.maxHp / 2); p.hp = min(p.hp, p.maxHp) }
            "second_wind" -> game.secondWind = true
        }
    }

    fun moveSelection(dir: Int) {
        if (choices.isEmpty()) return
        // Adding choices.size before the modulo keeps a step of -1 non-negative: from card 0 of
        // three, (0 - 1 + 3) % 3 = 2.
        selectedIndex = (selectedIndex + dir + choices.size) % choices.size
    }

    // Tests the cards' resting rectangles without the reveal offsets, so a tap during the slide-in
    // hits where the card will settle. For example, with screenW 800 and three cards, totalW is
    // 520 and startX is 140, so card 0 spans x 140 to 300. Returns -1 when no card is hit.
    fun getCardAtPosition(tapX: Float, tapY: Float, screenW: Float, screenH: Float): Int {
        val cardW = 160f
        val cardH = 220f
        val gap = 20f
        val totalW = choices.size * cardW + (choices.size - 1) * gap
        val startX = (screenW - totalW) / 2f
        val cy = screenH / 2f + 20f

        for (i in choices.indices) {
            val cx = startX + i * (cardW + gap) + cardW / 2
            if (tapX >= cx - cardW / 2 && tapX <= cx + cardW / 2 &&
                tapY >= cy - cardH / 2 && tapY <= cy + cardH / 2) {
                return i
            }
        }
        return -1
    }

    fun isSkipTapped(tapX: Float, tapY: Float, screenW: Float, screenH: Float): Boolean {
        val btnW = 120f
        val btnH = 36f
        val bx = (screenW - btnW) / 2f
        // Must match skipY in draw, 190 below the screen center.
        val by = screenH / 2f + 190f
        return tapX >= bx && tapX <= bx + btnW && tapY >= by && tapY <= by + btnH
    }

    // The timer grows only here, so the reveal depends on how often this is called. Nothing is
    // drawn for the first nine calls (0.144 gives fade 0.288), and reveal runs from 0 at animTimer
    // 0.15 up to 1 at animTimer 0.35.
    fun draw(canvas: Canvas, paint: Paint, screenW: Float, screenH: Float, now: Float) {
        animTimer += 0.016f
        val fade = min(1f, animTimer / 0.5f)
        if (fade < 0.3f) return  // Brief delay before showing

        // Remaps fade 0.3–0.7 onto reveal 0–1; every alpha and offset below is scaled by it.
        val reveal = min(1f, (fade - 0.3f) / 0.4f)

        // Overlay
        val cx = screenW / 2
        val cy = screenH / 2
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(Colors.BLACK, 0.85f)
        canvas.drawRect(0f, 0f, screenW, screenH, paint)

        // Title
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 28f
        paint.color = Colors.withAlpha(Colors.GOLD, reveal)
        canvas.drawText("CHOOSE AN UPGRADE", cx, cy - 160f, paint)

        val cardW = 160f
        val cardH = 220f
        val gap = 20f
        val totalW = choices.size * cardW + (choices.size - 1) * gap
        val startX = (screenW - totalW) / 2f

        for (i in choices.indices) {
            val u = choices[i]
            val baseX = startX + i * (cardW + gap) + cardW / 2
            val baseY = cy + 20f
            val isSelected = i == selectedIndex
            val count = acquired[u.id] ?: 0

            // Reveal animation: outer cards slide in from the sides, all rise from below
            val slideOffset = (1f - reveal) * 200f * when (i) {
                0 -> -1f; 2 -> 1f; else -> 0f
            }
            val yOffset = (1f - reveal) * 80f
            val cardX = baseX + slideOffset
            val cardY = baseY + yOffset

            // Card background
            paint.style = Paint.Style.FILL
            // The selected card is tinted with its own color, while the others use a dark fill at
            // lower alpha.
            val bgAlpha = if (isSelected) 0.25f else 0.1f
            paint.color = Colors.withAlpha(if (isSelected) u.color else 0xFF111111.toInt(), bgAlpha * reveal)
            val rect = RectF(cardX - cardW / 2, cardY - cardH / 2, cardX + cardW / 2, cardY + cardH / 2)
            canvas.drawRoundRect(rect, 8f, 8f, paint)

            // Card border
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (isSelected) 2f else 1f
            paint.color = Colors.withAlpha(if (isSelected) u.color else 0xFF333333.toInt(), (if (isSelected) 1f else 0.4f) * reveal)
            canvas.drawRoundRect(rect, 8f, 8f, paint)
            // Restores FILL after the border so the text below is drawn filled.
            paint.style = Paint.Style.FILL

            // Rarity badge
            paint.textSize = 10f
            val rarityColor = when (u.rarity) {
                "common" -> 0xFF666666.toInt()
                "uncommon" -> 0xFF00FF88.toInt()
                "rare" -> 0xFFFFD700.toInt()
                "legendary" -> 0xFFFF4444.toInt()
                else -> 0xFF666666.toInt()
            }
            paint.color = Colors.withAlpha(rarityColor, reveal * 0.5f)
            canvas.drawText(u.rarity.uppercase(), cardX, cardY - cardH / 2 + 18f, paint)

            // Large icon
            paint.textSize = if (isSelected) 38f else 32f
            paint.color = Colors.withAlpha(u.color, reveal)
            canvas.drawText(u.icon, cardX, cardY - 30f, paint)

            // Name
            paint.textSize = if (isSelected) 14f else 12f
            paint.color = Colors.withAlpha(if (isSelected) Colors.WHITE else 0xFFAAAAAA.toInt(), reveal)
            canvas.drawText(u.name, cardX, cardY + 25f, paint)

            // Description
            paint.textSize = 10f
            paint.color = Colors.withAlpha(if (isSelected) 0xFFCCCCCC.toInt() else 0xFF666666.toInt(), reveal)
            canvas.drawText(u.desc, cardX, cardY + 50f, paint)

            // Owned count
            if (count > 0) {
                paint.textSize = 9f
                paint.color = Colors.withAlpha(0xFF555555.toInt(), reveal)
                canvas.drawText("OWNED: $count/${u.max}", cardX, cardY + 70f, paint)
            }

            // Key hint
            paint.textSize = 13f
            paint.color = Colors.withAlpha(if (isSelected) u.color else 0xFF444444.toInt(), reveal)
            // Labels are 1-based while selectedIndex and select use 0-based indices.
            canvas.drawText("[${i + 1}]", cardX, cardY + cardH / 2 - 15f, paint)
        }

        // SKIP button
        val skipW = 120f
        val skipH = 36f
        val skipX = (screenW - skipW) / 2f
        // Must stay aligned with by in isSkipTapped.
        val skipY = cy + 190f
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(0xFF505050.toInt(), reveal * 0.3f)
        canvas.drawRoundRect(RectF(skipX, skipY, skipX + skipW, skipY + skipH), 6f, 6f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = Colors.withAlpha(0xFF555555.toInt(), reveal)
        canvas.drawRoundRect(RectF(skipX, skipY, skipX + skipW, skipY + skipH), 6f, 6f, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = 14f
        paint.color = Colors.withAlpha(0xFF999999.toInt(), 0.6f * reveal)
        canvas.drawText("SKIP", screenW / 2f, skipY + skipH / 2 + 5f, paint)

        // Hint
        paint.textSize = 12f
        // The hint alpha pulses between 0.2 and 0.8 of reveal as now advances.
        val hintAlpha = (0.5f + sin(now * 3f) * 0.3f) * reveal
        paint.color = Colors.withAlpha(0xFF888888.toInt(), hintAlpha)
        canvas.drawText("Tap a card to select  ·  SKIP to decline", screenW / 2f, cy + 245f, paint)
    }

    // Clears every upgrade count, so after this all upgrades can be offered again up to their max.
    fun reset() {
        acquired.clear()
        choices = listOf()
        selectedIndex = 0
        animTimer = 0f
        active = false
    }

    // Only considers commons never taken through select, and does not record its own pick in
    // acquired. So the same common can be applied again by later calls, and it does not count
    // toward that upgrade's max.
    fun applyRandomCommon(game: GameView) {
        val commons = UPGRADE_POOL.filter { it.rarity == "common" && !acquired.containsKey(it.id) }
        if (commons.isEmpty()) return
        val pick = commons.randChoice()
        applyUpgrade(pick, game)
    }
}
