/*
 * Runs the whole game on a SurfaceView whose own loop thread steps the world each frame and then
 * draws it onto a locked canvas. Touches and surface callbacks only write state, such as touch
 * data, pending screen size or ready flags; the loop thread reads that state at the start of the
 * next update. update() first handles menu taps, then advances whichever state is current. In
 * play, that means input, player, enemies, projectiles, pickups, wave spawns and then collisions.
 * Render picks a screen by the same state enum. The leaderboard round-trips through
 * SharedPreferences as one delimited string, read in init and written when a game ends.
 */
package com.galtaza.game

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Game surface that runs its own loop thread. Update and render both happen on that thread, while
 * touch events and surface callbacks arrive on the UI thread. The world is a fixed 1200x1200
 * arena, and ARENA_SIZE holds it; the values 600 and 1250 below assume it.
 */
class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    /**
     * update() and render() each switch on this value. The touch handlers and the death sequence
     * move between states; for example, START goes to PLAYING on the start button, and DYING goes
     * to GAMEOVER once deathTimer reaches deathDuration.
     */
    enum class State { START, PLAYING, PAUSED, DYING, GAMEOVER, SETTINGS }

    var state = State.START
    var score = 0
    /**
     * Accumulates scaled dt, so slowmo and the death time scale both slow it. It only advances in
     * updatePlaying.
     */
    var gameTime = 0f
    /**
     * Set to 1 on each beat and drained at 4 per second in updatePlaying, so a pulse fades to 0 in
     * 0.25 s of game time. Enemies, power-ups and the player read it for their beat visuals.
     */
    var beatPulse = 0f
    /**
     * Kill streak. Each kill resets comboTimer to comboDecay, and the streak drops to 0 when the
     * timer runs out or the player is hit.
     */
    var combo = 0
    var comboTimer = 0f
    /**
     * Seconds a combo survives without another kill.
     */
    val comboDecay = 2f
    /**
     * Multiplies the frame dt in updatePlaying. Only the death sequence changes it, and it is put
     * back to 1 at phase 4 and at game over.
     */
    var timeScale = 1f
    var deathTimer = 0f
    /**
     * Total length of the death sequence in real seconds. updateDying splits it into phases at
     * 15%, 50% and 80%, that is 0.42 s, 1.4 s and 2.24 s.
     */
    val deathDuration = 2.8f
    var deathPhase = 0  // 0=slowdown, 1=zoom freeze, 2=collapse, 3=flash

    // Game mode
    var gameMode = 0        // set when game starts
    /**
     * Cycles through GAME_MODES indices on the start screen. It is only copied into gameMode when
     * the start button is hit.
     */
    var selectedMode = 0    // used during start screen for mode selection

    // Power-up state
    var magnetTimer = 0f
    var multiplierBoostTimer = 0f
    var invincibleTimer = 0f
    var speedBoostTimer = 0f
    /**
     * Grows at 1200 units per second of game time while bombTimer is positive. Both values drop
     * back to 0 when the bomb ends.
     */
    var bombRadius = 0f     // bomb visual expanding radius
    var bombTimer = 0f
    /**
     * Fixed at the player's position when the bomb fires, so the blast does not follow the player.
     */
    var bombCenter = Vec2(0f, 0f)

    // Start screen animation
    var startAnimTime = 0f

    val player = Player()
    val camera = Camera()
    val particles = ParticleSystem()
    val audio = AudioEngine()
    val touchInput = TouchInput()
    val waveManager = WaveManager()

    /**
     * Enemies flagged not alive stay in this list until the next pass of the enemy loop in
     * updatePlaying removes them.
     */
    val enemies = mutableListOf<Enemy>()
    val projectiles = mutableListOf<Projectile>()
    /**
     * Holds enemies created while enemies is being iterated, such as pentagon splits from
     * killEnemy. They are merged after the collision passes, because adding to a list during its
     * for-each would throw ConcurrentModificationException.
     */
    val pendingEnemies = mutableListOf<Enemy>()
    /**
     * Real-seconds timer for the short slowdown after a hit or a bomb. While it is positive, game
     * dt is multiplied by 0.3.
     */
    var hitSlowmoTimer = 0f
    val powerups = mutableListOf<Powerup>()
    val floatingTexts = mutableListOf<FloatingText>()
    val orbiters = mutableListOf<OrbiterBall>()

    private var gameThread: Thread? = null
    /**
     * Written on the UI thread in surfaceChanged. They are read on the loop thread only after it
     * sees pendingTouchReinit set.
     */
    private var pendingScreenW = 0f
    private var pendingScreenH = 0f
    /**
     * Volatile, and written after the two sizes. A loop thread that reads true is therefore
     * guaranteed to see the new width and height.
     */
    @Volatile private var pendingTouchReinit = false
    /**
     * nanoTime of the previous frame start. run() seeds it, so the first frame's dt is near 0.
     */
    private var lastTime = 0L
    /**
     * Cleared in surfaceDestroyed, so the loop stops locking the canvas and idles in 16 ms sleeps
     * until it is set again.
     */
    @Volatile private var surfaceReady = false
    /**
     * Loop condition for run(). pause() clears it to end the thread.
     */
    @Volatile var running = false
    /**
     * Shared by every draw method. Each one sets style, color, textSize and alignment before
     * drawing, because earlier calls leave them changed.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Leaderboard
    data class LeaderboardEntry(val score: Int, val wave: Int, val mode: String)
    /**
     * Kept sorted by score, highest first, and capped at 10 entries by saveScore.
     */
    var leaderboard = mutableListOf<LeaderboardEntry>()

    // SharedPreferences
    val prefs: SharedPreferences = context.getSharedPreferences("geometric_panic", Context.MODE_PRIVATE)

    /**
     * Registering the callback is what starts the loop: surfaceCreated calls resume().
     */
    init {
        holder.addCallback(this)
        isFocusable = true
        loadLeaderboard()
    }

    /**
     * Sizes the camera and touch zones from the current surface frame and starts audio. Any init
     * exception is swallowed, and surfaceReady is still set so the loop runs.
     */
    override fun surfaceCreated(h: SurfaceHolder) {
        try {
            val w = holder.surfaceFrame.width().toFloat()
            val ht = holder.surfaceFrame.height().toFloat()
            camera.init(w, ht, true)
            touchInput.init(w, ht)
            audio.init()
        } catch (_: Exception) {}
        // Set before resume() so the new thread does not start in its idle branch.
        surfaceReady = true
        resume()
    }

    /**
     * Only records the new size. Rebuilding it on this UI thread would race with the loop thread,
     * which reads camera and touch zones every frame.
     */
    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
        pendingScreenW = width.toFloat(); pendingScreenH = height.toFloat()
        // Camera and touch zones are not rebuilt here; the flag makes the next update() call
        // rebuild them on the loop thread.
        pendingTouchReinit = true
    }

    /**
     * pause() joins the loop thread for up to 500 ms, so a frame in progress can finish before the
     * surface goes away.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { surfaceReady = false; pause() }

    /**
     * Returns early when a loop thread is still alive, so repeated surfaceCreated or resume calls
     * never start a second thread.
     */
    fun resume() { if (gameThread?.isAlive == true) return; running = true; gameThread = Thread(this).also { it.start() } }
    /**
     * The join is bounded at 500 ms. If the thread has not stopped by then, the reference is
     * dropped anyway, and a later resume() starts a fresh thread.
     */
    fun pause() { running = false; try { gameThread?.join(500) } catch (_: Exception) {}; gameThread = null }

    /**
     * Fixed-step-free loop: it measures real dt, updates, draws, then sleeps to hold roughly 16 ms
     * per frame. Any exception inside a frame is caught and followed by a 16 ms sleep, so the loop
     * keeps running.
     */
    override fun run() {
        lastTime = System.nanoTime()
        while (running) {
            try {
                if (!surfaceReady) { Thread.sleep(16); continue }
                val now = System.nanoTime()
                // Nanoseconds to seconds. For example, 16,700,000 ns gives 0.0167 s.
                var dt = (now - lastTime) / 1_000_000_000f
                lastTime = now
                // Clamped to 50 ms, so a long stall does not jump the world. A 300 ms hitch
                // becomes a single 0.05 s step.
                dt = dt.coerceIn(0f, 0.05f)
                update(dt)
                // lockCanvas can fail or return null while the surface is changing; in that case
                // the frame is still updated but not drawn.
                val canvas = try { holder.lockCanvas() } catch (_: Exception) { null }
                if (canvas != null) { try { render(canvas) } finally { try { holder.unlockCanvasAndPost(canvas) } catch (_: Exception) {} } }
                val elapsed = (System.nanoTime() - now) / 1_000_000
                // Frame cap: a frame that took 5 ms sleeps 11 ms. Frames that take 16 ms or more
                // do not sleep.
                if (elapsed < 16) Thread.sleep(16 - elapsed)
            } catch (_: Exception) { Thread.sleep(16) }
        }
    }

    /**
     * Only forwards the event to touchInput, which stores taps and presses. They are consumed
     * later on the loop thread, and returning true keeps the gesture's later events coming.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchInput.onTouchEvent(event)
        return true
    }

    /**
     * Hit-tests the last tap against the mode row and the start button, using fractions of the
     * canvas size. An arrow tap changes only selectedMode and returns before the start button is
     * tested.
     */
    private fun handleStartTouch() {
        if (touchInput.consumeTap()) {
            val tx = touchInput.tapX; val ty = touchInput.tapY
            val w = camera.canvasW; val h = camera.canvasH
            val cx = w * 0.5f

            // Mode selection arrows
            val modeRowY = h * 0.48f
            val modeRowH = h * 0.12f
            val arrowW = w * 0.15f

            // The mode row is a band 0.12 of the screen height, centred at 48% height. With h =
            // 1000, that covers y from 420 to 540.
            if (ty > modeRowY - modeRowH * 0.5f && ty < modeRowY + modeRowH * 0.5f) {
                if (tx < cx - arrowW * 0.3f && tx > cx - arrowW * 3f) {
                    // Adding GAME_MODES.size before the modulo keeps the index non-negative. From
                    // 0, the left arrow goes to the last mode.
                    selectedMode = (selectedMode - 1 + GAME_MODES.size) % GAME_MODES.size
                    return
                }
                if (tx > cx + arrowW * 0.3f && tx < cx + arrowW * 3f) {
                    selectedMode = (selectedMode + 1) % GAME_MODES.size
                    return
                }
            }

            // Start button
            val startBtnY = h * 0.72f
            val startBtnW = w * 0.35f
            val startBtnH = h * 0.14f
            // The start button's hit box is 0.35 of the width and 0.14 of the height, centred at
            // 72% of the height.
            if (ty > startBtnY - startBtnH * 0.5f && ty < startBtnY + startBtnH * 0.5f &&
                tx > cx - startBtnW * 0.5f && tx < cx + startBtnW * 0.5f) {
                gameMode = selectedMode
                startGame()
                return
            }
        }
    }

    /**
     * Any tap returns to the start screen. No game state is reset here, because startGame resets
     * it.
     */
    private fun handleGameOverTouch() {
        if (touchInput.consumeTap()) {
            state = State.START
        }
    }

    /**
     * Either the pause button or any tap resumes play.
     */
    private fun handlePausedTouch() {
        if (touchInput.consumePress("pause") || touchInput.consumeTap()) {
            state = State.PLAYING
        }
    }

    /**
     * Any tap leaves settings for the start screen.
     */
    private fun handleSettingsTouch() {
        if (touchInput.consumeTap()) {
            state = State.START
        }
    }

    /**
     * Resets everything a previous run could have left behind and configures the wave manager and
     * touch buttons for the chosen mode. The first wave starts after the 2 s countdown.
     */
    private fun startGame() {
        state = State.PLAYING
        val mode = GAME_MODES[gameMode]
        waveManager.numColors = mode.colors
        waveManager.wrap = mode.wrap
        waveManager.wave = 0
        waveManager.waveActive = false
        waveManager.waveCountdown = 2f
        touchInput.updateColorMode(mode.colors)
        player.reset()
        // Places the player at the centre of the arena.
        player.pos.set(600f, 600f)
        enemies.clear(); projectiles.clear(); powerups.clear()
        floatingTexts.clear(); orbiters.clear(); particles.clear()
        score = 0; gameTime = 0f; timeScale = 1f
        combo = 0; comboTimer = 0f; deathTimer = 0f
        slowmoTimer = 0f; invincibleTimer = 0f; speedBoostTimer = 0f
        magnetTimer = 0f; multiplierBoostTimer = 0f; bombTimer = 0f
        bombRadius = 0f; audio.musicTier = 0; audio.beatCount = 0; audio.beatTimer = 0f
    }

    /**
     * Runs once per loop iteration. Menu taps are handled before the state's update, so a tap that
     * starts a game already gets its first updatePlaying in the same frame.
     */
    private fun update(dt: Float) {
        // Applies a size change recorded by surfaceChanged. Here it runs on the loop thread,
        // between frames, rather than during a render.
        if (pendingTouchReinit) { pendingTouchReinit = false; camera.init(pendingScreenW, pendingScreenH, true); touchInput.init(pendingScreenW, pendingScreenH) }

        // Handle taps on menu states
        when (state) {
            State.START -> handleStartTouch()
            State.GAMEOVER -> handleGameOverTouch()
            State.PAUSED -> handlePausedTouch()
            State.SETTINGS -> handleSettingsTouch()
            else -> {}
        }

        when (state) {
            State.START -> {
                startAnimTime += dt
                particles.update(dt)
            }
            State.PLAYING -> updatePlaying(dt)
            State.DYING -> updateDying(dt)
            else -> {}
        }
    }

    /**
     * One play frame. Input is read first, then every entity moves, then spawns, berserk and
     * polarity changes run, and collisions are checked last against the new positions. rawDt
     * drives the slowmo timers, while the scaled dt drives the world.
     */
    private fun updatePlaying(rawDt: Float) {
        var dt = rawDt * timeScale
        // The two slowdowns stack. With both active, a 0.016 s frame becomes 0.016 * 0.3 * 0.3 =
        // 0.00144 s of game time. Their timers count real seconds, so the length of a slowmo does
        // not shrink.
        if (slowmoTimer > 0) { slowmoTimer -= rawDt; dt *= 0.3f }
        if (hitSlowmoTimer > 0) { hitSlowmoTimer -= rawDt; dt *= 0.3f }
        gameTime += dt

        // Reports true when a beat fell in this step. The beat clock advances with scaled dt, so
        // slowmo also slows the beat.
        val beat = audio.update(dt)
        if (beat) onBeat()
        beatPulse = (beatPulse - dt * 4f).coerceAtLeast(0f)
        // Music tier rises every 3 waves and is capped at 5. For example, wave 7 gives tier 2, and
        // wave 15 or later gives tier 5.
        audio.musicTier = minOf(5, waveManager.wave / 3)

        // Taps mean nothing during play; dropping them keeps an old one from resuming a pause.
        touchInput.consumeTap()
        if (touchInput.consumePress("pause")) { state = State.PAUSED; return }

        val inputDir = Vec2(touchInput.joystickDir.x, touchInput.joystickDir.y)
        val inputMag = touchInput.joystickMagnitude

        val mode = GAME_MODES[gameMode]

        // Polarity switching
        if (mode.colors == 3) {
            // In three-colour modes, each button toggles between its own colour and 0. If polarity
            // is 2, magenta sets 1; if it is 1, magenta sets 0. Effects play only when setPolarity
            // accepts the change.
            if (touchInput.consumePress("magenta")) {
                val target = if (player.polarity == 1) 0 else 1
                if (player.setPolarity(target)) {
                    audio.playShift(); camera.shake(3f)
                    particles.burst(player.pos.x, player.pos.y, 12, Colors.polarityColor(player.polarity), ParticleSystem.Opts(speed = 150f, size = 3f, gravity = 0.3f, type = "spark", sizeByLife = true))
                }
            }
            if (touchInput.consumePress("yellow")) {
                val target = if (player.polarity == 2) 0 else 2
                if (player.setPolarity(target)) {
                    audio.playShift(); camera.shake(3f)
                    particles.burst(player.pos.x, player.pos.y, 12, Colors.polarityColor(player.polarity), ParticleSystem.Opts(speed = 150f, size = 3f, gravity = 0.3f, type = "spark", sizeByLife = true))
                }
            }
        } else {
            // In other modes, either colour button just flips polarity, with no accept check.
            if (touchInput.consumePress("magenta") || touchInput.consumePress("yellow")) {
                player.switchPolarity(); audio.playShift(); camera.shake(3f)
                particles.burst(player.pos.x, player.pos.y, 12, Colors.polarityColor(player.polarity), ParticleSystem.Opts(speed = 150f, size = 3f, gravity = 0.3f, type = "spark", sizeByLife = true))
            }
        }

        // Dash
        if (touchInput.consumePress("dash")) {
            // Below 15% stick deflection, the dash goes the way the player faces instead of along
            // a near-zero stick vector.
            val dashDir = if (inputMag > 0.15f) inputDir else Vec2.fromAngle(player.angle)
            if (player.dash(dashDir)) {
                audio.playDash(); camera.shake(5f)
                // Adding PI sends the burst opposite to the new velocity, trailing behind the
                // dash.
                particles.directionalBurst(player.pos.x, player.pos.y, atan2(player.vel.y, player.vel.x) + Math.PI.toFloat(), 0.5f, 20, Color.WHITE)
            }
        }

        // Bomb
        if (touchInput.consumePress("bomb") && player.bombs > 0) {
            // The bomb press is consumed before the count is checked, so a press with zero bombs
            // is dropped rather than kept for later.
            activateBomb()
        }

        // Update player
        player.update(dt, false, ARENA_SIZE, inputDir, mode.wrap)

        // Update bomb
        if (bombTimer > 0) { updateBomb(dt) }

        // Update enemies
        val wrap = mode.wrap
        // Dead enemies are removed here, before they can shoot. This includes enemies killed last
        // frame by collisions, the bomb or orbiters.
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.update(dt, player.pos, ARENA_SIZE, beatPulse, wrap)
            if (!e.alive) { it.remove(); continue }
            val proj = e.tryShoot(player.pos)
            if (proj != null) projectiles.add(proj)
        }

        // Update projectiles
        val pit = projectiles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            p.update(dt, ARENA_SIZE, wrap)
            if (!p.alive) { pit.remove(); continue }
            // In bounded modes, projectiles are also dropped once more than 50 units outside the
            // arena on any side.
            if (!wrap && (p.pos.x < -50 || p.pos.x > 1250 || p.pos.y < -50 || p.pos.y > 1250)) pit.remove()
        }

        // Update power-ups
        val powit = powerups.iterator()
        while (powit.hasNext()) {
            val pu = powit.next(); pu.update(dt)
            if (!pu.alive) powit.remove()
        }

        // Update floating texts
        val ftit = floatingTexts.iterator()
        while (ftit.hasNext()) {
            // Floating texts rise 40 units per second of game time until their life runs out.
            val ft = ftit.next(); ft.life -= dt; ft.y -= 40f * dt
            if (ft.life <= 0) ftit.remove()
        }

        // Update orbiters
        updateOrbiters(dt)

        particles.update(dt)

        // Camera
        camera.playerMultiplier = player.multiplier
        // Gets the enemy count along with the player position; how Camera uses them is defined
        // there.
        camera.update(dt, player.pos.x, player.pos.y, enemies.size)

        // Power-up timers
        if (invincibleTimer > 0) invincibleTimer -= dt
        // When the speed boost ends, speed goes back to 320, which applyPowerup raises to 480.
        if (speedBoostTimer > 0) { speedBoostTimer -= dt; if (speedBoostTimer <= 0) player.speed = 320f }
        if (magnetTimer > 0) magnetTimer -= dt
        // While the boost runs, multiplier decay is frozen. When it ends, the multiplier is halved
        // with a floor of 1: 32 becomes 16, and 1 stays 1.
        if (multiplierBoostTimer > 0) { multiplierBoostTimer -= dt; player.freezeMultiplierDecay = true; if (multiplierBoostTimer <= 0) { player.freezeMultiplierDecay = false; player.multiplier = maxOf(1, player.multiplier / 2) } } else { player.freezeMultiplierDecay = false }

        // Combo timer
        if (combo > 0) { comboTimer -= dt; if (comboTimer <= 0) { combo = 0; comboTimer = 0f } }

        // Wave spawning
        val spawns = waveManager.update(dt, enemies.size)
        // Turns the wave manager's spawn records into enemies. HP and flip-interval overrides
        // apply only when positive.
        for (sp in spawns) {
            val e = Enemy(sp.type, sp.x, sp.y, sp.polarity)
            if (sp.isBoss) e.isBoss = true
            if (sp.hpOverride > 0) { e.hp = sp.hpOverride; e.maxHp = sp.hpOverride }
            if (sp.flipInterval > 0) { e.polarityFlipInterval = sp.flipInterval; e.polarityFlipTimer = sp.flipInterval }
            // Berserk triples speed, capped at 960. For example, speed 200 becomes 600, and speed
            // 400 becomes 960.
            if (sp.startBerserk) { e.berserk = true; e.berserkDuration = sp.berserkDuration; e.berserkTimer = sp.berserkDuration; e.speed = minOf(e.speed * 3f, 960f); e.spinSpeed = 15f }
            enemies.add(e)
        }

        // Berserker transformation
        val maxBerserk = waveManager.maxConcurrentBerserkers(waveManager.wave)
        val currentBerserk = enemies.count { it.berserk }
        if (currentBerserk < maxBerserk) {
            for (e in enemies) {
                if (e.berserk || !e.alive || e.spawnTimer > 0) continue
                if (waveManager.shouldTriggerRandomBerserk(waveManager.wave)) {
                    e.berserk = true; e.berserkDuration = waveManager.randomBerserkDuration()
                    e.berserkTimer = e.berserkDuration; e.speed = minOf(e.speed * 3f, 960f); e.spinSpeed = 15f
                    break
                }
            }
        }

        // Polarity flip
        for (e in enemies) {
            // Flip timers run only once an enemy has finished spawning. The warning flag is set
            // during the last 0.5 s before a flip.
            if (e.polarityFlipInterval > 0 && e.alive && e.spawnTimer <= 0) {
                e.polarityFlipTimer -= dt
                e.polarityFlipWarning = e.polarityFlipTimer < 0.5f
                if (e.polarityFlipTimer <= 0) {
                    // Polarity cycles through the mode's colours. With 3 colours, it goes 0 to 1
                    // to 2 and back to 0.
                    e.polarity = (e.polarity + 1) % waveManager.numColors; e.polarityFlipTimer = e.polarityFlipInterval; e.polarityFlipWarning = false
                }
            }
        }

        // Collisions
        checkCollisions()
        // Run in this order, after all movement. Each check uses the positions from this frame.
        checkProjectiles()
        checkPowerups()

        // Pending split enemies
        if (pendingEnemies.isNotEmpty()) { enemies.addAll(pendingEnemies); pendingEnemies.clear() }

        // Magnet effect
        if (magnetTimer > 0) { for (pu in powerups) {
            // Pulls power-ups within 400 units toward the player. The force 300 / (20 + dist) is
            // scaled to 60 fps, so at dist 100 a pickup moves 2.5 units per 1/60 s frame. The dist
            // > 1 test avoids dividing by a near-zero distance.
            val dx = player.pos.x - pu.pos.x; val dy = player.pos.y - pu.pos.y
            val dist = sqrt(dx*dx+dy*dy)
            if (dist < 400 && dist > 1) { val force = 300f / (20f + dist); pu.pos.x += dx/dist*force*dt*60f; pu.pos.y += dy/dist*force*dt*60f }
        }}
    }

    /**
     * Fired from updatePlaying when the audio clock reports a beat. It restarts beatPulse, adds a
     * small shake and passes the beat count to every enemy.
     */
    private fun onBeat() {
        beatPulse = 1f; camera.shake(1f)
        for (e in enemies) e.onBeat(audio.beatCount)
    }

    /**
     * Same-polarity contact within the player's kill radius kills the enemy and skips the damage
     * test. Opposite-polarity contact within the hit radius damages the player, unless
     * invincibility or iframes are active.
     */
    private fun checkCollisions() {
        val wrap = GAME_MODES[gameMode].wrap
        for (e in enemies) {
            if (!e.alive) continue
            // Wrap modes measure across the arena edges, so an enemy just past the opposite border
            // still counts as close.
            val d = if (wrap) wrapDist(player.pos, e.pos) else player.pos.dist(e.pos)

            if (d < player.killRadius + e.hitRadius && player.polarity == e.polarity) { killEnemy(e); continue }
            if (d < player.hitRadius + e.hitRadius && player.polarity != e.polarity && invincibleTimer <= 0 && player.iframes <= 0) { hitPlayer(e) }
        }
    }

    /**
     * Every projectile touching the player is removed. Same polarity absorbs it for score.
     * Opposite polarity hurts the player, unless invincibility or iframes block it, and a blocked
     * projectile is still removed.
     */
    private fun checkProjectiles() {
        val wrap = GAME_MODES[gameMode].wrap
        val it = projectiles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val d = if (wrap) wrapDist(player.pos, p.pos) else player.pos.dist(p.pos)
            if (d < player.hitRadius + p.hitRadius) {
                if (player.polarity == p.polarity) {
                    // The award scales with the multiplier, for example 5 * 4 = 20 at x4. The
                    // floating text always shows "+5".
                    score += player.multiplier * 5; audio.playAbsorb()
                    particles.burst(p.pos.x, p.pos.y, 6, Colors.polarityColor(p.polarity), ParticleSystem.Opts(speed = 80f, size = 2f, gravity = 0.3f))
                    floatingTexts.add(FloatingText("+5", p.pos.x, p.pos.y, Colors.polarityColor(p.polarity)))
                } else if (invincibleTimer <= 0 && player.iframes <= 0) {
                    hitPlayerProjectile()
                }
                it.remove()
            }
        }
    }

    /**
     * Picks up any power-up within player.size plus its size, applies it and removes it.
     */
    private fun checkPowerups() {
        val wrap = GAME_MODES[gameMode].wrap
        val it = powerups.iterator()
        while (it.hasNext()) {
            val pu = it.next()
            val d = if (wrap) wrapDist(player.pos, pu.pos) else player.pos.dist(pu.pos)
            if (d < player.size + pu.size) {
                applyPowerup(pu); it.remove()
            }
        }
    }

    /**
     * Shortest distance on a torus the size of the arena. Each axis takes the shorter way round: x
     * values 50 and 1150 give dx = 1100, which wraps to 100.
     */
    private fun wrapDist(a: Vec2, b: Vec2): Float {
        var dx = kotlin.math.abs(a.x - b.x); var dy = kotlin.math.abs(a.y - b.y)
        if (dx > 600f) dx = ARENA_SIZE - dx; if (dy > 600f) dy = ARENA_SIZE - dy
        return sqrt(dx*dx+dy*dy)
    }

    /**
     * Called by player contact and by orbiters. e.hit() either reports "blocked", which gives a
     * dim burst and no kill, true, which kills, or some other value, which means the enemy
     * survives this hit with no further effect.
     */
    private fun killEnemy(e: Enemy) {
        val result = e.hit()
        if (result == "blocked") {
            particles.burst(e.pos.x, e.pos.y, 8, Colors.DIM, ParticleSystem.Opts(speed = 100f, size = 2f, gravity = 0.3f))
            camera.shake(3f); return
        }
        if (result != true) return

        e.alive = false
        // Kills on the audio beat score double.
        val beatBonus = if (audio.isOnBeat()) 2 else 1
        // For example, a type score of 10 at x4 on beat gives 10 * 4 * 2 = 80.
        val points = e.type.score * player.multiplier * beatBonus
        score += points; combo++; comboTimer = comboDecay
        audio.playKill(); camera.shake(4f + minOf(combo.toFloat(), 10f))
        particles.burst(e.pos.x, e.pos.y, 15 + combo * 2, Colors.polarityColor(e.polarity),
            ParticleSystem.Opts(speed = 200f + combo * 10f, size = 3f, gravity = 0.5f, type = "circle"))

        // Floating score text
        val scoreStr = "+$points${if (beatBonus == 2) " BEAT!" else ""}"
        floatingTexts.add(FloatingText(scoreStr, e.pos.x, e.pos.y - 20f, Colors.polarityColor(e.polarity)))

        // Combo callout
        val comboName = when {
            // Callout names depend on the combo count after this kill; a first kill (combo 1) gets
            // none. From 9 kills on, every kill shows GODLIKE.
            combo >= 9 -> "GODLIKE"; combo == 8 -> "ULTRA"; combo == 7 -> "MEGA"
            combo == 6 -> "HEXA"; combo == 5 -> "PENTA"; combo == 4 -> "QUAD"
            combo == 3 -> "TRIPLE"; combo == 2 -> "DOUBLE"; else -> null
        }
        if (comboName != null) {
            audio.playCombo(combo)
            floatingTexts.add(FloatingText("$comboName!", e.pos.x, e.pos.y - 40f, Colors.YELLOW, 24f))
        }

        // The multiplier is only raised after this kill's points are computed, so the increase
        // first counts on the next kill.
        player.addMultiplier()

        // Power-up drop
        if (waveManager.shouldDropPowerup()) {
            val type = waveManager.randomPowerupType()
            powerups.add(Powerup(e.pos.x, e.pos.y, type))
        }

        // Split (pentagon)
        if (e.type.sides == 5) {
            // Pentagon kills queue triangles 25 units from the body. They wait in pendingEnemies
            // until the enemy list is no longer being iterated, then get a 0.2 s spawn delay and
            // 1.3x speed.
            val splitCount = waveManager.pentagonSplitCount()
            for (i in 0 until splitCount) {
                val a = (i.toFloat() / 3f) * TAU
                val spawn = Enemy(EnemyTypes.TRIANGLE, e.pos.x + cos(a) * 25f, e.pos.y + sin(a) * 25f, e.polarity)
                spawn.spawnTimer = 0.2f; spawn.speed *= 1.3f
                pendingEnemies.add(spawn)
            }
        }

        // Boss kills add a white flash, a heavy shake, the wave-complete sound and a yellow ring.
        if (e.isBoss) { camera.flash(Colors.WHITE, 0.5f); camera.shake(20f); audio.playWaveComplete()
            particles.ring(e.pos.x, e.pos.y, 40, Colors.YELLOW, 100f) }
    }

    /**
     * Effects, combo reset and knockback apply only when player.hit() accepts the hit. Death
     * starts once HP reaches 0.
     */
    private fun hitPlayer(enemy: Enemy? = null) {
        if (player.hit()) {
            audio.playHit(); camera.shake(12f); camera.flash(Colors.CYAN, 0.2f)
            particles.burst(player.pos.x, player.pos.y, 20, Colors.CYAN,
                ParticleSystem.Opts(speed = 250f, size = 3f, gravity = 0.5f, type = "spark"))
            combo = 0; comboTimer = 0f
            hitSlowmoTimer = 0.2f  // brief hit slowmo

            // Knockback: push player away from enemy
            if (enemy != null) {
                val dx = player.pos.x - enemy.pos.x; val dy = player.pos.y - enemy.pos.y
                // The distance is floored at 1, so a player centred exactly on the enemy does not
                // divide by zero.
                val d = sqrt(dx*dx+dy*dy).coerceAtLeast(1f)
                // Pushes the player straight away from the enemy. For a player at (630, 640) and
                // an enemy at (600, 600), d = 50, so vel becomes (240, 320) and the position moves
                // by (30, 40).
                player.vel.x = (dx/d) * 400f; player.vel.y = (dy/d) * 400f
                player.pos.x += (dx/d) * 50f; player.pos.y += (dy/d) * 50f
            }

            if (player.hp <= 0) startDeath()
        }
    }

    /**
     * Projectile version of hitPlayer. It has lighter effects and a shorter slowmo, and there is
     * no knockback because no source position is passed.
     */
    private fun hitPlayerProjectile() {
        if (player.hit()) {
            audio.playHit(); camera.shake(8f); camera.flash(Colors.CYAN, 0.15f)
            particles.burst(player.pos.x, player.pos.y, 15, Colors.CYAN,
                ParticleSystem.Opts(speed = 200f, size = 2f, gravity = 0.4f, type = "spark"))
            combo = 0; comboTimer = 0f
            hitSlowmoTimer = 0.15f
            if (player.hp <= 0) startDeath()
        }
    }

    /**
     * Only starts the sequence; updateDying drives it from here until GAMEOVER.
     */
    private fun startDeath() {
        state = State.DYING; deathTimer = 0f; deathPhase = 0
        audio.playDeath(); player.dying = true; player.deathTime = 0f
    }

    /**
     * Plays the death sequence from the fraction t of deathDuration that has elapsed. Each phase
     * sets timeScale and eases the camera zoom. When the timer reaches the end, the state moves to
     * GAMEOVER and the score is saved.
     */
    private fun updateDying(rawDt: Float) {
        // Uses rawDt, so the 2.8 s sequence runs in real time; only the particles slow down with
        // timeScale.
        deathTimer += rawDt
        val t = deathTimer / deathDuration

        // Multi-phase death sequence
        when {
            t < 0.15f -> {
                // Phase 1: rapid slowdown
                deathPhase = 0
                // Over the first 0.42 s, time scale eases from 1 down to 0.1. At t = 0.075 it is
                // halfway, at 0.55.
                timeScale = lerp(1f, 0.1f, t / 0.15f)
                // Zoom moves 5% of the remaining gap to 1.5 each frame, so the rate of approach
                // depends on frame rate.
                camera.zoom = lerp(camera.zoom, 1.5f, 0.05f)
            }
            t < 0.5f -> {
                // Phase 2: extreme slowmo zoom freeze
                deathPhase = 1
                timeScale = 0.05f
                camera.zoom = lerp(camera.zoom, 2.0f, 0.02f)
                // True about once per 0.1 s. For example, deathTimer 0.503 with rawDt 0.016 gives
                // 0.003 < 0.016, so it bursts.
                if (deathTimer % 0.1f < rawDt) {
                    particles.burst(player.pos.x, player.pos.y, 5, Colors.polarityColor(player.polarity),
                        ParticleSystem.Opts(speed = 50f, size = 2f, gravity = 1f))
                }
            }
            t < 0.8f -> {
                // Phase 3: collapse
                deathPhase = 2
                timeScale = 0.02f
                camera.shake(10f)
            }
            else -> {
                // Phase 4: flash + return to normal. The shake, flash and burst start once, on
                // entering the phase.
                if (deathPhase != 3) {
                    // Only runs on the first frame of phase 4, because deathPhase is set to 3
                    // right after.
                    camera.shake(25f); camera.flash(Colors.WHITE, 0.8f)
                    particles.burst(player.pos.x, player.pos.y, 100, Colors.WHITE,
                        ParticleSystem.Opts(speed = 500f, size = 4f, gravity = 1.5f, type = "spark"))
                }
                deathPhase = 3
                timeScale = 1f
            }
        }

        player.deathTime = deathTimer
        // Particles run on scaled time, so they nearly freeze at 0.02 to 0.1, while the camera
        // runs on real time.
        particles.update(rawDt * timeScale)
        camera.update(rawDt, player.pos.x, player.pos.y, 0)
        // Saving here happens only once per death, because the state leaves DYING on the same
        // line.
        if (deathTimer >= deathDuration) { state = State.GAMEOVER; timeScale = 1f; saveScore() }
    }

    /**
     * Spends a bomb and centres the blast on the player. The expansion, kills and projectile
     * clearing happen in updateBomb.
     */
    private fun activateBomb() {
        player.bombs--; bombCenter = Vec2(player.pos.x, player.pos.y)
        bombTimer = 0.5f; bombRadius = 0f
        audio.playBomb(); camera.shake(15f); camera.flash(Colors.YELLOW, 0.3f)
        // Takes the longer of the two slowmo times, so an active hit slowmo is not shortened.
        hitSlowmoTimer = maxOf(hitSlowmoTimer, 0.5f)
    }

    /**
     * Kills every living enemy inside the growing radius and deletes projectiles inside it. Bomb
     * kills only add type score times multiplier: no combo, no beat bonus, no drops and no
     * pentagon splits.
     */
    private fun updateBomb(dt: Float) {
        // dt here is already scaled, so with the bomb's own 0.3 slowmo the 0.5 s of game time
        // stretches over more real time.
        bombTimer -= dt; bombRadius += 1200f * dt
        for (e in enemies) {
            if (!e.alive) continue
            val d = e.pos.dist(bombCenter)
            // The enemy is only flagged; the enemy loop removes it next frame.
            if (d < bombRadius) { e.alive = false; score += e.type.score * player.multiplier
                particles.burst(e.pos.x, e.pos.y, 12, Colors.YELLOW,
                    ParticleSystem.Opts(speed = 200f, size = 3f, gravity = 0.4f)) }
        }
        // Destroy close projectiles
        val it = projectiles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            val d = p.pos.dist(bombCenter)
            if (d < bombRadius) it.remove()
        }
        // Ends the bomb and zeroes the radius, so the blast stops drawing.
        if (bombTimer <= 0) { bombTimer = 0f; bombRadius = 0f }
    }

    /**
     * Plays pickup effects for any type, then applies the effect. A type not listed gets only the
     * effects.
     */
    private fun applyPowerup(pu: Powerup) {
        audio.playPowerup()
        particles.ring(pu.pos.x, pu.pos.y, 20, pu.color, 30f)
        floatingTexts.add(FloatingText(pu.type.uppercase(), pu.pos.x, pu.pos.y - 15f, pu.color, 18f))

        // The multiplier pickup doubles the current value, with a floor of 2 and a cap of 32. So
        // x1 becomes x2, x5 becomes x10, and x20 becomes x32.
        when (pu.type) {
            "slowmo" -> slowmoTimer = 4f
            "orbiter" -> { // Spawn 3 orbiters
                for (i in 0 until 3) {
                    spawnOrbiter()
                }
            }
            "bomb" -> { player.bombs = minOf(player.bombs + 1, player.maxBombs) }
            "heal" -> { player.hp = minOf(player.hp + 1, player.maxHp) }
            "speed" -> { player.speed = 480f; speedBoostTimer = 5f }
            "invincible" -> { invincibleTimer = 5f }
            "magnet" -> { magnetTimer = 8f }
            "multiplier" -> { player.multiplier = minOf(maxOf(player.multiplier * 2, 2), 32); multiplierBoostTimer = 8f }
        }
    }

    /**
     * Places each new orbiter a third of a turn ahead of the last one added, so three spawns form
     * an even ring. Its polarity is fixed to the player's at spawn time.
     */
    private fun spawnOrbiter() {
        val angle = if (orbiters.isEmpty()) 0f else orbiters.last().angle + TAU / 3f
        orbiters.add(OrbiterBall(angle, player.polarity))
    }

    /**
     * Turns each orbiter at 3.5 radians per second of game time around the player's current
     * position. Each orbiter kills at most one overlapping enemy per frame through killEnemy, and
     * that call does not compare the enemy's polarity with the orbiter's.
     */
    private fun updateOrbiters(dt: Float) {
        val it = orbiters.iterator()
        while (it.hasNext()) {
            val orb = it.next()
            orb.angle += 3.5f * dt; orb.life -= dt
            if (orb.life <= 0) { it.remove(); continue }

            val ox = player.pos.x + cos(orb.angle) * orb.radius
            val oy = player.pos.y + sin(orb.angle) * orb.radius

            // Check collision with enemies
            for (e in enemies) {
                if (!e.alive) continue
                val d = Vec2(ox, oy).dist(e.pos)
                // The orbiter test uses the type's size, not hitRadius, and measures straight-line
                // distance even in wrap modes.
                if (d < orb.size + e.type.size) {
                    killEnemy(e)
                    break
                }
            }
        }
    }

    /**
     * Clears to black, then draws the screen for the current state. PAUSED and DYING reuse the
     * game drawing, with an overlay or the dying player.
     */
    private fun render(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)

        when (state) {
            State.START -> drawStartScreen(canvas)
            State.GAMEOVER -> drawGameOverScreen(canvas)
            State.PLAYING, State.PAUSED -> drawGame(canvas)
            State.SETTINGS -> drawSettingsScreen(canvas)
            State.DYING -> { drawGame(canvas) }
        }
    }

    /**
     * Real-seconds timer set by the slowmo pickup. While it is positive, updatePlaying multiplies
     * dt by 0.3.
     */
    var slowmoTimer = 0f

    /**
     * The world is drawn inside the camera transform, in painter's order: arena, pickups, enemies,
     * projectiles, orbiters, player, particles, texts, bomb. The HUD, camera effects, controls and
     * pause overlay are drawn afterwards in screen space.
     */
    private fun drawGame(canvas: Canvas) {
        // Keeps the value apply() returns so restore() can undo exactly this transform.
        val sc = camera.apply(canvas)
        drawArena(canvas)

        // Draw power-ups
        for (pu in powerups) pu.draw(canvas, paint, gameTime, beatPulse)

        // Draw enemies
        for (e in enemies) e.draw(canvas, paint, gameTime, beatPulse)

        // Draw projectiles
        for (p in projectiles) p.draw(canvas, paint)

        // Draw orbiters (ring around player)
        drawOrbiters(canvas)

        // Draw player
        if (state == State.DYING) player.drawDying(canvas, paint, gameTime, beatPulse, deathTimer)
        else player.draw(canvas, paint, gameTime, beatPulse)

        // Particles
        particles.draw(canvas, paint)

        // Floating texts (in world space)
        drawFloatingTexts(canvas)

        // Bomb visual
        if (bombTimer > 0) {
            // Draws the blast twice with the same circle: an opaque outline, then a faint fill.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 4f
            paint.color = Colors.withAlpha(Colors.YELLOW, 0.6f)
            canvas.drawCircle(bombCenter.x, bombCenter.y, bombRadius, paint)
            paint.color = Colors.withAlpha(Colors.YELLOW, 0.15f)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(bombCenter.x, bombCenter.y, bombRadius, paint)
        }

        camera.restore(canvas, sc)

        // === SCREEN-SPACE HUD ===
        // Draw all HUD elements in screen space (after camera restore)
        drawHUD(canvas)
        // Drawn after the HUD, so flashes cover it too.
        camera.drawEffects(canvas, paint)
        // Only draw touch controls during gameplay, not on menu screens
        if (state == State.PLAYING) touchInput.draw(canvas, paint)

        if (state == State.PAUSED) drawPausedOverlay(canvas)
    }

    private fun drawArena(canvas: Canvas) {
        val wrap = GAME_MODES[gameMode].wrap

        // Solid dark background
        paint.color = Colors.BG; paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, ARENA_SIZE, ARENA_SIZE, paint)

        // Grid
        val gs = 60f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
        paint.color = Colors.withAlpha(Colors.GRID, 0.15f)
        // Lines every 60 units, from 60 to 1140, drawn in both directions in one pass. The borders
        // at 0 and 1200 come from the rect below.
        var x = gs; while (x < ARENA_SIZE) { canvas.drawLine(x, 0f, x, ARENA_SIZE, paint); canvas.drawLine(0f, x, ARENA_SIZE, x, paint); x += gs }

        // Arena border glow
        paint.strokeWidth = if (wrap) 2f else 3f
        if (wrap) {
            paint.color = Colors.withAlpha(Colors.ORANGE, 0.7f)
            // The dash phase advances 40 units per second of game time, so the border appears to
            // crawl in wrap modes.
            paint.pathEffect = DashPathEffect(floatArrayOf(12f, 8f), gameTime * 40f)
        } else {
            paint.color = Colors.withAlpha(Colors.DIM, 0.6f)
            paint.pathEffect = null
        }
        canvas.drawRect(0f, 0f, ARENA_SIZE, ARENA_SIZE, paint)
        // Cleared because paint is shared; otherwise every later stroke would be dashed.
        paint.pathEffect = null
    }

    /**
     * Computes the positions the same way as updateOrbiters: a solid dot plus a faint halo twice
     * its size.
     */
    private fun drawOrbiters(canvas: Canvas) {
        for (orb in orbiters) {
            val ox = player.pos.x + cos(orb.angle) * orb.radius
            val oy = player.pos.y + sin(orb.angle) * orb.radius
            paint.style = Paint.Style.FILL
            paint.color = Colors.polarityColor(orb.polarity)
            canvas.drawCircle(ox, oy, orb.size, paint)
            paint.color = Colors.withAlpha(Colors.polarityColor(orb.polarity), 0.2f)
            canvas.drawCircle(ox, oy, orb.size * 2f, paint)
        }
    }

    private fun drawFloatingTexts(canvas: Canvas) {
        for (ft in floatingTexts) {
            // Fades each text linearly from full alpha to 0 as its life runs out.
            val a = (ft.life / ft.maxLife).coerceIn(0f, 1f)
            paint.color = Colors.withAlpha(ft.color, a)
            paint.textSize = ft.size
            paint.textAlign = Paint.Align.CENTER
            paint.style = Paint.Style.FILL
            canvas.drawText(ft.text, ft.x, ft.y, paint)
        }
    }

    /**
     * Reads game state only and draws in screen pixels.
     */
    private fun drawHUD(canvas: Canvas) {
        // All drawing here is in screen space (camera.restore() already called)
        val w = camera.canvasW
        val h = camera.canvasH

        // Score — top right, large
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.RIGHT
        paint.textSize = 32f; paint.color = Color.WHITE
        canvas.drawText("$score", w - 30f, 45f, paint)
        // Reset to LEFT before HP diamonds
        paint.textAlign = Paint.Align.LEFT

        // HP diamonds — top left
        for (i in 0 until player.maxHp) {
            // Diamonds sit 28 px apart, with half-size 8. Filled ones show the current HP, and
            // outlines show the missing HP up to maxHp.
            val hx = 30f + i * 28f; val hy = 40f
            if (i < player.hp) {
                paint.style = Paint.Style.FILL; paint.color = Colors.CYAN
            } else {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; paint.color = Colors.DIM
            }
            val path = Path().apply {
                moveTo(hx, hy - 8f); lineTo(hx + 8f, hy); lineTo(hx, hy + 8f); lineTo(hx - 8f, hy); close()
            }
            canvas.drawPath(path, paint)
        }

        // Bombs
        paint.style = Paint.Style.FILL
        paint.textSize = 14f; paint.color = Colors.YELLOW; paint.textAlign = Paint.Align.LEFT
        canvas.drawText("BOMB x${player.bombs}", 30f, 70f, paint)

        // Multiplier
        if (player.multiplier > 1) {
            paint.textSize = 18f; paint.color = Colors.YELLOW; paint.textAlign = Paint.Align.RIGHT
            canvas.drawText("x${player.multiplier}", w - 30f, 80f, paint)
        }

        // Wave info
        paint.textSize = 16f; paint.color = Colors.DIM; paint.textAlign = Paint.Align.CENTER
        canvas.drawText("WAVE ${waveManager.wave}", w * 0.5f, 30f, paint)

        // Active modifiers
        if (waveManager.modifiers.isNotEmpty()) {
            paint.textSize = 12f; paint.color = Colors.YELLOW
            val modText = waveManager.modifiers.joinToString(" | ") { it.label }
            canvas.drawText(modText, w * 0.5f, 50f, paint)
        }

        // Combo
        if (combo >= 3) {
            paint.textSize = 20f; paint.color = Colors.withAlpha(Colors.YELLOW, 0.8f)
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText("${combo}x COMBO", w * 0.5f, h - 30f, paint)
        }

        // Power-up timers
        var buffY = 100f
        paint.textSize = 12f; paint.textAlign = Paint.Align.LEFT
        // Active buffs stack downward 18 px apart. The seconds are truncated, so 4.9 shows as 4s.
        if (invincibleTimer > 0) { paint.color = Colors.YELLOW; canvas.drawText("INVINCIBLE ${invincibleTimer.toInt()}s", 30f, buffY, paint); buffY += 18f }
        if (slowmoTimer > 0) { paint.color = Colors.CYAN; canvas.drawText("SLOWMO ${slowmoTimer.toInt()}s", 30f, buffY, paint); buffY += 18f }
        if (speedBoostTimer > 0) { paint.color = Colors.GREEN; canvas.drawText("SPEED ${speedBoostTimer.toInt()}s", 30f, buffY, paint); buffY += 18f }
        if (magnetTimer > 0) { paint.color = Colors.MAGENTA; canvas.drawText("MAGNET ${magnetTimer.toInt()}s", 30f, buffY, paint); buffY += 18f }

        // Boss HP bar
        val boss = enemies.find { it.isBoss }
        // Only the first boss in the list gets the bar. Its fill width is the HP fraction: 30 of
        // 120 HP fills 75 of the 300 px.
        if (boss != null) {
            val bw = 300f; val bh = 8f; val bx = (w - bw) * 0.5f; val by = 65f
            val pct = boss.hp.toFloat() / boss.maxHp
            paint.style = Paint.Style.FILL; paint.color = Colors.withAlpha(Colors.DIM, 0.5f)
            canvas.drawRect(bx, by, bx + bw, by + bh, paint)
            paint.color = Colors.CYAN
            canvas.drawRect(bx, by, bx + bw * pct, by + bh, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = Color.WHITE
            canvas.drawRect(bx, by, bx + bw, by + bh, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = 12f; paint.textAlign = Paint.Align.CENTER; paint.color = Color.WHITE
            canvas.drawText("BOSS", w * 0.5f, by - 4f, paint)
        }

        // Wave countdown
        if (!waveManager.waveActive && waveManager.wave > 0) {
            paint.textSize = 24f; paint.color = Color.WHITE; paint.textAlign = Paint.Align.CENTER
            // Adds 1 to the truncated countdown, so 1.3 s shows 2 and 0.2 s shows 1.
            canvas.drawText("NEXT WAVE IN ${waveManager.waveCountdown.toInt() + 1}", w * 0.5f, h * 0.5f - 30f, paint)
        }

        // Polarity indicator — above the magenta button
        val magBtn = touchInput.buttons.find { it.id == "magenta" }
        // Falls back to (w - 100, h - 100) with radius 50 when no magenta button exists, which
        // puts the diamond at y = h - 180.
        val polIndicatorX = magBtn?.x ?: (w - 100f)
        val polIndicatorY = (magBtn?.y ?: (h - 100f)) - (magBtn?.radius ?: 50f) - 30f
        val polCol = Colors.polarityColor(player.polarity)
        paint.style = Paint.Style.FILL; paint.color = polCol
        val pd = Path().apply { moveTo(polIndicatorX, polIndicatorY - 14f); lineTo(polIndicatorX + 14f, polIndicatorY); lineTo(polIndicatorX, polIndicatorY + 14f); lineTo(polIndicatorX - 14f, polIndicatorY); close() }
        canvas.drawPath(pd, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = Color.WHITE
        canvas.drawPath(pd, paint)
    }

    /**
     * Dims the whole screen and draws the pause text on top; it is drawn last in drawGame.
     */
    private fun drawPausedOverlay(canvas: Canvas) {
        val w = camera.canvasW; val h = camera.canvasH
        paint.style = Paint.Style.FILL; paint.color = Colors.withAlpha(Color.BLACK, 0.6f)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = Color.WHITE; paint.textSize = 40f; paint.textAlign = Paint.Align.CENTER
        canvas.drawText("PAUSED", w * 0.5f, h * 0.5f, paint)
        paint.textSize = 18f; paint.color = Colors.DIM
        canvas.drawText("Tap to resume", w * 0.5f, h * 0.5f + 40f, paint)
    }

    /**
     * Draws everything from canvas fractions, so the layout scales with the screen. The button and
     * the alpha pulse follow startAnimTime, which only runs in START.
     */
    private fun drawStartScreen(canvas: Canvas) {
        val cw = camera.canvasW; val ch = camera.canvasH
        val cx = cw * 0.5f

        // Dark background
        canvas.drawColor(Color.BLACK)

        // Subtle grid
        drawStartGrid(canvas)

        // Title
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = Colors.CYAN
        paint.textSize = 56f
        canvas.drawText("GEOMETRIC", cx, ch * 0.18f, paint)
        paint.color = Colors.MAGENTA
        canvas.drawText("PANIC", cx, ch * 0.18f + 60f, paint)

        // Game mode selector
        val modeRowY = ch * 0.48f
        paint.textSize = 16f; paint.color = Colors.DIM
        canvas.drawText("GAME MODE", cx, modeRowY - 40f, paint)

        // Arrows
        val arrowOffset = cw * 0.18f
        paint.textSize = 48f; paint.color = Colors.withAlpha(Color.WHITE, 0.8f)
        canvas.drawText("◀", cx - arrowOffset, modeRowY + 16f, paint)
        canvas.drawText("▶", cx + arrowOffset, modeRowY + 16f, paint)

        // Mode name
        val mode = GAME_MODES[selectedMode]
        paint.textSize = 28f; paint.color = Colors.YELLOW
        canvas.drawText(mode.label, cx, modeRowY + 10f, paint)

        // Mode description
        paint.textSize = 15f; paint.color = Colors.DIM
        canvas.drawText(mode.desc, cx, modeRowY + 38f, paint)

        // Mode index indicator
        paint.textSize = 14f; paint.color = Colors.withAlpha(Color.WHITE, 0.4f)
        canvas.drawText("${selectedMode + 1}/${GAME_MODES.size}", cx, modeRowY + 58f, paint)

        // Start button
        val startBtnY = ch * 0.72f
        val startBtnW = cw * 0.35f; val startBtnH = ch * 0.1f
        // Pulse goes from 0 to 1 and back about every 2.1 s, since the angle advances 3 radians
        // per second.
        val pulse = sin(startAnimTime * 3f) * 0.5f + 0.5f
        val btnColor = Colors.withAlpha(Colors.CYAN, 0.4f + pulse * 0.3f)

        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(Colors.CYAN, 0.08f + pulse * 0.06f)
        canvas.drawRoundRect(cx - startBtnW * 0.5f, startBtnY - startBtnH * 0.5f,
            cx + startBtnW * 0.5f, startBtnY + startBtnH * 0.5f, 12f, 12f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.5f; paint.color = btnColor
        canvas.drawRoundRect(cx - startBtnW * 0.5f, startBtnY - startBtnH * 0.5f,
            cx + startBtnW * 0.5f, startBtnY + startBtnH * 0.5f, 12f, 12f, paint)
        paint.style = Paint.Style.FILL
        paint.color = Colors.withAlpha(Color.WHITE, 0.7f + pulse * 0.3f)
        paint.textSize = 30f
        canvas.drawText("START", cx, startBtnY + 10f, paint)

        // Leaderboard preview
        if (leaderboard.isNotEmpty()) {
            val lbY = ch * 0.88f
            paint.textSize = 14f; paint.color = Colors.DIM
            canvas.drawText("HIGH SCORES", cx, lbY, paint)
            val top = leaderboard.take(3)
            for ((i, e) in top.withIndex()) {
                paint.textSize = 12f; paint.color = Color.WHITE
                canvas.drawText("${i+1}. ${e.score}  (${e.mode})", cx, lbY + 18f + i * 16f, paint)
            }
        }
    }

    /**
     * Scrolls the start screen grid diagonally by shifting both line sets by the same offset.
     */
    private fun drawStartGrid(canvas: Canvas) {
        val gs = 60f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f
        // The offset moves 20 px per second and wraps every 60 px, which is 3 s. Starting one cell
        // before 0 and ending one cell past the edge keeps the edges covered.
        val offset = (startAnimTime * 20f) % gs
        paint.color = Colors.withAlpha(Colors.GRID_DIM, 0.08f)
        var x = -offset
        while (x < camera.canvasW + gs) { canvas.drawLine(x, 0f, x, camera.canvasH, paint); x += gs }
        var y = -offset
        while (y < camera.canvasH + gs) { canvas.drawLine(0f, y, camera.canvasW, y, paint); y += gs }
    }

    /**
     * Shows this run's result and the top five entries. saveScore has already added this run by
     * the time this screen is drawn.
     */
    private fun drawGameOverScreen(canvas: Canvas) {
        val w = camera.canvasW; val h = camera.canvasH
        canvas.drawColor(Color.BLACK)
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
        paint.color = Colors.CYAN; paint.textSize = 40f
        canvas.drawText("GAME OVER", w * 0.5f, h * 0.3f, paint)
        paint.color = Color.WHITE; paint.textSize = 28f
        canvas.drawText("SCORE: $score", w * 0.5f, h * 0.3f + 50f, paint)
        paint.textSize = 18f; paint.color = Colors.DIM
        canvas.drawText("Wave ${waveManager.wave}", w * 0.5f, h * 0.3f + 80f, paint)
        canvas.drawText(GAME_MODES[gameMode].label, w * 0.5f, h * 0.3f + 100f, paint)

        // Leaderboard
        paint.textSize = 16f; paint.color = Colors.YELLOW
        canvas.drawText("LEADERBOARD", w * 0.5f, h * 0.55f, paint)
        val top = leaderboard.take(5)
        for ((i, e) in top.withIndex()) {
            paint.textSize = 14f
            // Any entry with the same score and mode label is highlighted, including an older
            // entry that ties this run.
            paint.color = if (e.score == score && e.mode == GAME_MODES[gameMode].label) Colors.YELLOW else Color.WHITE
            canvas.drawText("${i+1}. ${e.score}  W${e.wave}  ${e.mode}", w * 0.5f, h * 0.55f + 25f + i * 20f, paint)
        }

        // Tap to continue
        paint.textSize = 18f; paint.color = Colors.withAlpha(Color.WHITE, sin(gameTime * 3f) * 0.5f + 0.5f)
        canvas.drawText("TAP TO CONTINUE", w * 0.5f, h * 0.85f, paint)
    }

    /**
     * Placeholder screen; handleSettingsTouch returns to START on any tap.
     */
    private fun drawSettingsScreen(canvas: Canvas) {
        val w = camera.canvasW; val h = camera.canvasH
        canvas.drawColor(Color.BLACK)
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
        paint.color = Color.WHITE; paint.textSize = 30f
        canvas.drawText("SETTINGS", w * 0.5f, h * 0.3f, paint)
        paint.textSize = 16f; paint.color = Colors.DIM
        canvas.drawText("Tap to go back", w * 0.5f, h * 0.5f, paint)
    }

    /**
     * Parses the saved string, with entries separated by ";" and fields by ",", in the order
     * score, wave, mode.
     */
    private fun loadLeaderboard() {
        leaderboard.clear()
        // With nothing saved, the list stays empty.
        val str = prefs.getString("leaderboard", null) ?: return
        try {
            for (entry in str.split(";")) {
                val parts = entry.split(",")
                // Pieces with fewer than three fields are skipped. A number that fails to parse
                // throws, which ends parsing there while keeping the entries already added.
                if (parts.size >= 3) leaderboard.add(LeaderboardEntry(parts[0].toInt(), parts[1].toInt(), parts[2]))
            }
        } catch (_: Exception) {}
    }

    /**
     * Adds this run, keeps the ten best and writes the list back in the format loadLeaderboard
     * reads. apply() saves asynchronously.
     */
    private fun saveScore() {
        val mode = GAME_MODES[gameMode]
        leaderboard.add(LeaderboardEntry(score, waveManager.wave, mode.label))
        // sortByDescending is stable, so a new score that ties an old one lands after it.
        if (leaderboard.size > 1) leaderboard.sortByDescending { it.score }
        // Clearing the sublist view trims the backing list in place to the first 10 entries.
        if (leaderboard.size > 10) leaderboard.subList(10, leaderboard.size).clear()
        val str = leaderboard.joinToString(";") { "${it.score},${it.wave},${it.mode}" }
        prefs.edit().putString("leaderboard", str).apply()
    }

    /**
     * Only releases audio. The loop thread is stopped separately, by pause() through
     * surfaceDestroyed.
     */
    fun destroy() { audio.release() }
}
