/*
 * Moves player shots by hand: a shot from (100, 100) at velocity (200, -100) is at (200, 50) after
 * 0.5 s, and a shot past the 1200 edge still lives at x 1245 but not at x 1255.
 */
package com.galtaza.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerProjectileTest {
    @Test
    fun playerProjectileMovesAndExpires() {
        val shot = PlayerProjectile(Vec2(100f, 100f), Vec2(200f, -100f))
        shot.update(0.5f, 1200f)
        assertEquals(Vec2(200f, 50f), shot.pos); assertTrue(shot.alive)
        shot.update(1.5f, 1200f)
        assertFalse(shot.alive)
        val stray = PlayerProjectile(Vec2(1240f, 600f), Vec2(100f, 0f))
        stray.update(0.05f, 1200f)
        assertTrue(stray.alive)
        stray.update(0.1f, 1200f)
        assertFalse(stray.alive)
    }
}
