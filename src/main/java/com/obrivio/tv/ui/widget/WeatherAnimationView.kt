/*
 * Draws an animated weather scene on a Canvas: a sky gradient picked per WeatherMode and blended
 * from the wall clock, weather effects driven by one shared particle list, a dark text-protection
 * ramp, and a seasonal ground strip. A ValueAnimator whose value is never read calls invalidate on
 * every tick, so each onDraw both moves particles by the measured frame time and paints them.
 * setMode swaps the mode, empties the particle list and rebuilds the shaders. onDraw then refills
 * the list through seedParticlesIfNeeded and branches on mode.family to the draw helpers, and each
 * particle helper moves and paints only the kinds it filters for. Everything is drawn inside one
 * alpha layer that follows the entrance fade, which starts on the first attach and restarts
 * whenever the view becomes visible.
 */
package com.obrivio.tv.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Lightweight Canvas-based weather animation. Renders rain, snow, fog, clouds, sun/moon,
 * stars, lightning and seasonal ground details over a time-of-day aware sky gradient.
 *
 * The view is intentionally self-contained: feed it a [WeatherMode] via [setMode] and let
 * [onAttachedToWindow]/[onDraw] take care of the rest.
 */
class WeatherAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * Each day/night pair shares a Family; UNKNOWN has no variant and counts as not night in
     * isNightMode.
     */
    enum class WeatherMode {
        CLEAR_DAY, CLEAR_NIGHT,
        PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT,
        CLOUDY_DAY, CLOUDY_NIGHT,
        FOG_DAY, FOG_NIGHT,
        RAIN_DAY, RAIN_NIGHT,
        HEAVY_RAIN_DAY, HEAVY_RAIN_NIGHT,
        SNOW_DAY, SNOW_NIGHT,
        STORM_DAY, STORM_NIGHT,
        UNKNOWN;

        /**
         * True only for the eight _NIGHT values. UNKNOWN is false here, so rebuildSkyShader treats
         * it like night (weaker ramp) while drawGround treats it like day.
         */
        val isNightMode: Boolean
            get() = this == CLEAR_NIGHT || this == PARTLY_CLOUDY_NIGHT ||
                this == CLOUDY_NIGHT || this == FOG_NIGHT ||
                this == RAIN_NIGHT || this == HEAVY_RAIN_NIGHT ||
                this == SNOW_NIGHT || this == STORM_NIGHT

        /**
         * Collapses each day/night pair into one Family, so onDraw, spawnParticleForMode and
         * skyParticleCount branch once per weather type and check the exact mode only where day
         * and night look different.
         */
        val family: Family
            get() = when (this) {
                CLEAR_DAY, CLEAR_NIGHT -> Family.CLEAR
                PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT -> Family.PARTLY_CLOUDY
                CLOUDY_DAY, CLOUDY_NIGHT -> Family.CLOUDY
                FOG_DAY, FOG_NIGHT -> Family.FOG
                RAIN_DAY, RAIN_NIGHT -> Family.RAIN
                HEAVY_RAIN_DAY, HEAVY_RAIN_NIGHT -> Family.HEAVY_RAIN
                SNOW_DAY, SNOW_NIGHT -> Family.SNOW
                STORM_DAY, STORM_NIGHT -> Family.STORM
                UNKNOWN -> Family.UNKNOWN
            }

        companion object {
            /** Translate a WMO weather code + day/night flag into a [WeatherMode]. */
            fun fromWmo(code: Int, isNight: Boolean = false): WeatherMode = when (code) {
                // Each listed code picks a family, and isNight only chooses the variant. Any code
                // outside these lists, such as 4 or 100, returns UNKNOWN whatever isNight is.
                // isNight defaults to false, so a caller that omits it gets a day mode or UNKNOWN.
                0 -> if (isNight) CLEAR_NIGHT else CLEAR_DAY
                1, 2 -> if (isNight) PARTLY_CLOUDY_NIGHT else PARTLY_CLOUDY_DAY
                3 -> if (isNight) CLOUDY_NIGHT else CLOUDY_DAY
                45, 48 -> if (isNight) FOG_NIGHT else FOG_DAY
                // Eleven codes share the ordinary RAIN family; only 65 and 82 reach HEAVY_RAIN, so
                // codes 63 and 65 differ in particle count and ground treatment.
                51, 53, 55, 56, 57, 61, 63, 66, 67, 80, 81 ->
                    if (isNight) RAIN_NIGHT else RAIN_DAY
                65, 82 -> if (isNight) HEAVY_RAIN_NIGHT else HEAVY_RAIN_DAY
                71, 73, 75, 77, 85, 86 -> if (isNight) SNOW_NIGHT else SNOW_DAY
                95, 96, 99 -> if (isNight) STORM_NIGHT else STORM_DAY
                else -> UNKNOWN
            }
        }
    }

    /**
     * Weather grouping without day/night; it selects the draw helpers in onDraw, the particle kind
     * in spawnParticleForMode and the counts in skyParticleCount.
     */
    enum class Family { CLEAR, PARTLY_CLOUDY, CLOUDY, FOG, RAIN, HEAVY_RAIN, SNOW, STORM, UNKNOWN }

    /**
     * Starts as UNKNOWN, so until setMode is called the view shows only the dark default gradient,
     * the vignette and the ground.
     */
    private var mode: WeatherMode = WeatherMode.UNKNOWN

    /**
     * Returns early on the same mode, so a repeated call keeps the current particles in place. A
     * real change empties the list so the next onDraw seeds the new kind, then rebuilds the
     * shaders before redrawing.
     */
    fun setMode(newMode: WeatherMode) {
        if (mode == newMode) return
        mode = newMode
        particles.clear()
        rebuildSkyShader()
        invalidate()
    }

    /** Wind speed in mph, drives particle drift; negative values are clamped to 0. */
    var windMph: Float = 0f
        set(value) { field = value.coerceAtLeast(0f) }

    /**
     * Elapsed-realtime timestamp of the previous frame; 0 means no frame yet, which onDraw turns
     * into a 16 ms first step.
     */
    private var lastFrameMs = 0L
    /**
     * Wall-clock time of the last sky rebuild; starting at 0 makes the very first onDraw rebuild
     * the shaders and begin the 60 s cycle.
     */
    private var lastSkyRebuildMs = 0L

    /**
     * One pool for every kind: mode particles from seedParticlesIfNeeded plus leaves or petals
     * appended by drawLeavesOrPetals. Helpers skip kinds they do not handle and mutate the rest in
     * place, so positions persist between frames until setMode clears the list.
     */
    private val particles = ArrayList<Particle>()

    // Reused paints.
    private val skyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** Foreground/text-protection vignette painted near the end of onDraw. */
    private val textPopPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Sun/moon
    private val sunPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC857.toInt() }
    private val sunRayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFC857
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
        strokeCap = Paint.Cap.ROUND
    }
    private val moonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEAEFF6.toInt() }
    /**
     * The moon is drawn inside its own saveLayer in drawMoon, so this erasing paint removes only
     * moon pixels, not the sky below.
     */
    private val moonKnockoutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Used to carve a disc out of the moon so it draws as a partial phase.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

    // Clouds — alpha is set per particle when drawn.
    private val cloudPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB6BFD0.toInt() }
    private val cloudShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7A8190.toInt() }

    // Rain — line rendering for motion blur effect.
    private val rainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6FA8FF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
        strokeCap = Paint.Cap.ROUND
    }

    // Snow.
    private val snowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }

    // Fog.
    private val fogPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x88BFC6D6.toInt() }

    // Lightning flash — full-screen alpha pulse on storm.
    private var lightningFlashIntensity = 0f
    /**
     * Countdown to the next flash in ms. It starts at 0, so the first storm frame flashes at once,
     * and setMode does not reset it.
     */
    private var lightningTimerMs = 0L
    private val lightningPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFEAA0.toInt() }

    /**
     * Angle of the sun's rays in degrees, advanced in drawSun and kept below 360 by the modulo.
     */
    private var sunRotationDeg = 0f

    // ── Ground details ────────────────────────────────────────────────────
    private val grassPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val grassDetailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        strokeCap = Paint.Cap.ROUND
    }
    private val leafPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB86825.toInt() } // fall leaves — copper
    private val petalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF9C5D1.toInt() } // spring petals — pink

    /** When >= 0, the entrance animation progresses 0..1 over [INTRO_DURATION_MS] from this time. */
    private var introStartMs: Long = -1L
    /**
     * A negative start means no intro is running, and the layer is fully opaque. Example: 350 ms
     * after introStartMs, 350 / 700 gives 0.5, which onDraw turns into a layer alpha of 127; from
     * 700 ms on it stays at 1.
     */
    private val introProgress: Float
        get() {
            if (introStartMs < 0L) return 1f
            val elapsed = SystemClock.elapsedRealtime() - introStartMs
            return (elapsed / INTRO_DURATION_MS.toFloat()).coerceIn(0f, 1f)
        }

    /**
     * Acts only as a frame clock: its value is never read, and each update just calls invalidate.
     * The long duration with infinite repeats keeps it ticking, while onDraw measures real elapsed
     * time itself.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_000_000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    /** Restart the entrance fade-in. */
    fun replayIntro() {
        // Resetting the start drops introProgress back to 0, so the next frame is fully
        // transparent and fades in over INTRO_DURATION_MS.
        introStartMs = SystemClock.elapsedRealtime()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Sets the start only on the first attach, because introStartMs is never set back to -1;
        // later fades come from onVisibilityAggregated.
        if (introStartMs < 0L) introStartMs = SystemClock.elapsedRealtime()
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops invalidation while detached; a cancelled animator is no longer started,
        // so the next attach starts it again.
        animator.cancel()
    }

    /**
     * Every time the view becomes visible the fade-in replays. A paused animator resumes, and one
     * that was cancelled or never started is started. Hiding only pauses it, so no frames are
     * requested while invisible.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            replayIntro()
            if (animator.isPaused) animator.resume() else if (!animator.isStarted) animator.start()
        } else {
            animator.pause()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Both gradients span 0 to height in pixels, so a new size needs new shaders.
        rebuildSkyShader()
    }

    /**
     * Builds both vertical shaders from the current mode and height: the sky gradient and the
     * text-protection ramp. While the view has no size it returns without building anything, so a
     * call before layout leaves the old or missing shader in place.
     */
    private fun rebuildSkyShader() {
        if (width <= 0 || height <= 0) return
        val (top, bot) = skyGradientFor(mode)
        skyPaint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(), top, bot, Shader.TileMode.CLAMP
        )

        // Text-protection vignette: a vertical ramp that's transparent at the top,
        // darkest around the middle-to-lower band and fading out again at the bottom
        // edge. Bright (daytime) modes get a stronger ramp than night/unknown modes.
        val isBright = !mode.isNightMode && mode != WeatherMode.UNKNOWN
        // Peak alpha of the black ramp is 0x80 (128 of 255) for bright modes against 92 for night
        // and UNKNOWN; the lower stop is 85 against 56.
        val mid = if (isBright) 0x80 else 0x5C
        val bottom = if (isBright) 0x55 else 0x38
        // Shifting the alpha into the top byte gives black at that alpha. The top quarter stays
        // clear, the ramp peaks at 55% of the height, eases off at 78% and is clear again at the
        // bottom edge.
        textPopPaint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(0x00000000, 0x00000000, mid shl 24, bottom shl 24, 0x00000000),
            floatArrayOf(0f, 0.25f, 0.55f, 0.78f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /** Linear-interpolate between two ARGB ints by [t] (clamped to 0..1). */
    private fun lerpArgb(a: Int, b: Int, t: Float): Int {
        // Channels are unpacked with ushr so the sign bit of an opaque colour does not leak in,
        // then interpolated separately and truncated. Example: channel 0x00 to 0xFF at t 0.5 gives
        // 127.5, stored as 127.
        val clamped = t.coerceIn(0f, 1f)
        val aa = (a ushr 24) and 0xFF; val ar = (a ushr 16) and 0xFF; val ag = (a ushr 8) and 0xFF; val ab = a and 0xFF
        val ba = (b ushr 24) and 0xFF; val br = (b ushr 16) and 0xFF; val bg = (b ushr 8) and 0xFF; val bb = b and 0xFF
        val r = (ar + (br - ar) * clamped).toInt()
        val g = (ag + (bg - ag) * clamped).toInt()
        val bC = (ab + (bb - ab) * clamped).toInt()
        val aC = (aa + (ba - aa) * clamped).toInt()
        return (aC shl 24) or (r shl 16) or (g shl 8) or bC
    }

    /**
     * Shared colours for the 10:00 and 14:00 stops, so those two palette slots are identical.
     */
    private val DAY_SKY_TOP = 0xFF8FCDFF.toInt()
    private val DAY_SKY_BOTTOM = 0xFFE3F3FF.toInt()

    /**
     * Time-of-day sky palette: twelve top/bottom gradient stops spaced two hours
     * apart starting at 00:00. [timeOfDaySky] blends between neighbouring stops
     * with [lerpArgb].
     */
    private val SKY_STOPS_DAY: Array<Pair<Int, Int>> = arrayOf(
        0xFF0B1429.toInt() to 0xFF1F2A4A.toInt(),  // 00:00 deep night
        0xFF12183A.toInt() to 0xFF233055.toInt(),  // 02:00 pre-dawn
        0xFF1C2356.toInt() to 0xFF2E3B6D.toInt(),  // 04:00 first light
        0xFF6B4E7A.toInt() to 0xFFD58A6B.toInt(),  // 06:00 sunrise
        DAY_SKY_TOP to 0xFFFFD9A8.toInt(),         // 08:00 morning sun
        DAY_SKY_TOP to DAY_SKY_BOTTOM,            // 10:00 mid morning
        0xFF7DC8FF.toInt() to 0xFFD8EEFF.toInt(),  // 12:00 noon
        DAY_SKY_TOP to DAY_SKY_BOTTOM,            // 14:00 afternoon
        0xFF9FB9E0.toInt() to 0xFFFFC68F.toInt(),  // 16:00 late afternoon
        0xFFA86A5C.toInt() to 0xFFFF9A6B.toInt(),  // 18:00 sunset
        0xFF3D2A55.toInt() to 0xFF8A4C6F.toInt(),  // 20:00 dusk
        0xFF1A1F40.toInt() to 0xFF2F3858.toInt(),  // 22:00 early night
    )

    /**
     * Blend the 12-stop palette at the current device time. The blend window
     * is 2 hours (the spacing between palette stops) and we wrap around at
     * the day/night boundary so 23:00 → 01:00 interpolates smoothly.
     */
    private fun timeOfDaySky(): Pair<Int, Int> {
        // Calendar.getInstance uses the device's default time zone, so the sky follows local
        // wall-clock time.
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)
        // Each stop covers two hours, so integer division of the hour by 2 picks the segment
        // start.
        val stopIdx = (hour / 2) // 0..11
        // Fraction through the two-hour segment. Example: 13:30 gives stopIdx 6 and (1 + 0.5) / 2
        // = 0.75, three quarters of the way from the 12:00 stop to the 14:00 stop; 23:59 gives
        // about 0.99.
        val tInSegment = (((hour % 2) + (min / 60f)) / 2f).coerceIn(0f, 1f)
        val stops = SKY_STOPS_DAY
        val a = stops[stopIdx % stops.size]
        // The modulo wraps index 11 to 0, so from 22:00 the sky blends toward the 00:00 stop.
        val b = stops[(stopIdx + 1) % stops.size]
        val top = lerpArgb(a.first, b.first, tInSegment)
        val bot = lerpArgb(a.second, b.second, tInSegment)
        return top to bot
    }

    /** Top → bottom sky gradient per weather mode; day modes and clear/partly cloudy nights follow the clock. */
    private fun skyGradientFor(m: WeatherMode): Pair<Int, Int> = when (m) {
        // Every _DAY mode plus CLEAR_NIGHT and PARTLY_CLOUDY_NIGHT use the clock palette; the
        // other night modes and UNKNOWN use fixed pairs that ignore the time.
        WeatherMode.CLEAR_DAY -> timeOfDaySky()
        WeatherMode.CLEAR_NIGHT -> timeOfDaySky()
        WeatherMode.PARTLY_CLOUDY_DAY -> timeOfDaySky()
        WeatherMode.PARTLY_CLOUDY_NIGHT -> timeOfDaySky()
        WeatherMode.CLOUDY_DAY -> timeOfDaySky()
        WeatherMode.CLOUDY_NIGHT -> 0xFF323B4D.toInt() to 0xFF50596B.toInt()
        WeatherMode.FOG_DAY -> timeOfDaySky()
        WeatherMode.FOG_NIGHT -> 0xFF3D4654.toInt() to 0xFF5A6373.toInt()
        WeatherMode.RAIN_DAY -> timeOfDaySky()
        WeatherMode.RAIN_NIGHT -> 0xFF2C3849.toInt() to 0xFF4A586B.toInt()
        WeatherMode.HEAVY_RAIN_DAY -> timeOfDaySky()
        WeatherMode.HEAVY_RAIN_NIGHT -> 0xFF1F2735.toInt() to 0xFF3A4456.toInt()
        WeatherMode.SNOW_DAY -> timeOfDaySky()
        WeatherMode.SNOW_NIGHT -> 0xFF3C4858.toInt() to 0xFF5F6C7E.toInt()
        WeatherMode.STORM_DAY -> timeOfDaySky()
        WeatherMode.STORM_NIGHT -> 0xFF1F2737.toInt() to 0xFF364257.toInt()
        WeatherMode.UNKNOWN -> 0xFF1A1A30.toInt() to 0xFF2A2A44.toInt()  // dark default
    }

    /** Re-roll the time-of-day sky gradient every 60s so a long-running display follows the clock. */
    private val SKY_REBUILD_INTERVAL_MS = 60_000L

    /**
     * Draw order: sky first, then weather effects, then the vignette over those effects, then the
     * ground last so the ramp never darkens it. All particle movement also happens here, scaled by
     * the measured frame time.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn or moved until layout gives the view a size.
        if (w <= 0 || h <= 0) return

        // Catches a setMode or size change that reached rebuildSkyShader before the view had a
        // size.
        if (skyPaint.shader == null) rebuildSkyShader()
        // Re-blend the time-of-day sky palette periodically so the sky tracks
        // the wall clock (e.g. through the dawn/dusk transitions).
        val nowMs = System.currentTimeMillis()
        // Wall-clock time drives the sky because the palette follows the clock; the frame step
        // below uses elapsedRealtime, so clock changes do not distort motion.
        if (nowMs - lastSkyRebuildMs >= SKY_REBUILD_INTERVAL_MS) {
            rebuildSkyShader()
            lastSkyRebuildMs = nowMs
        }

        val nowElapsed = SystemClock.elapsedRealtime()
        // Caps one step at 50 ms, so a long gap such as a pause while hidden moves particles only
        // 50 ms' worth; the first frame assumes 16 ms. Example: 120 ms since the last frame
        // advances everything by 0.05 s.
        val dtMs = if (lastFrameMs == 0L) 16L else (nowElapsed - lastFrameMs).coerceAtMost(50L)
        lastFrameMs = nowElapsed
        val dt = dtMs / 1000f

        // Wrap everything in a single saveLayerAlpha so the entrance animation
        // applies once instead of requiring per-particle multiplications.
        val introAlpha = (introProgress * 0xFF).toInt()
        // Every later draw goes into this offscreen layer, which restoreToCount composites once at
        // introAlpha.
        val layer = canvas.saveLayerAlpha(0f, 0f, w, h, introAlpha)
        canvas.drawRect(0f, 0f, w, h, skyPaint)

        // Pull the wind speed in so wind-bearing effects sway.
        val windScale = 1f + (windMph.coerceAtMost(40f) / 16f)
        // Seeding runs before any helper, so the list already holds the mode's particles when they
        // move. windScale above is 1 when calm and at most 3.5 at 40 mph or more; 8 mph gives 1.5.
        seedParticlesIfNeeded(w, h)

        // Each family draws its own mix, and drawStorm handles flash, clouds and rain itself.
        // Helpers filter by ParticleKind, so one only draws when seeding produced its kind for the
        // current family.
        when (mode.family) {
            Family.HEAVY_RAIN -> {
                drawClouds(canvas, w, h, dt, windScale, intensity = 1f)
                drawRain(canvas, w, h, dt, windDir = -1f, windScale = windScale, heavy = 1f)
            }
            Family.STORM -> {
                drawStorm(canvas, w, h, dt, windScale)
            }
            Family.RAIN -> {
                drawClouds(canvas, w, h, dt, windScale, intensity = 0.9f)
                drawRain(canvas, w, h, dt, windDir = -1f, windScale = windScale, heavy = 0.7f)
            }
            Family.SNOW -> {
                drawClouds(canvas, w, h, dt, windScale, intensity = 0.85f)
                drawSnow(canvas, w, h, dt, windDir = -1f, windScale = windScale)
            }
            Family.FOG -> drawFog(canvas, w, h, dt, windScale)
            Family.CLOUDY -> drawClouds(canvas, w, h, dt, windScale, intensity = 1f)
            Family.PARTLY_CLOUDY -> {
                // Draw the appropriate celestial body, then clouds on top.
                if (mode == WeatherMode.PARTLY_CLOUDY_DAY) {
                    drawSun(canvas, w, h, dt)
                    drawClouds(canvas, w, h, dt, windScale, intensity = 0.85f)
                } else {
                    drawStars(canvas, w, h, dt)
                    drawMoon(canvas, w, h)
                    drawClouds(canvas, w, h, dt, windScale, intensity = 0.75f)
                }
            }
            Family.CLEAR -> {
                if (mode == WeatherMode.CLEAR_DAY) {
                    drawSun(canvas, w, h, dt)
                } else {
                    drawStars(canvas, w, h, dt)
                    drawMoon(canvas, w, h)
                }
            }
            Family.UNKNOWN -> { /* gradient-only fallback */ }
        }

        // ── Text-protection vignette (after the weather FX) ──
        // Painted ABOVE every weather effect so the bottom-text region gets
        // consistent contrast regardless of what the weather is doing. The
        // vignette's shader is rebuilt in rebuildSkyShader(), so it's cheap to draw.
        canvas.drawRect(0f, 0f, w, h, textPopPaint)

        // Ground details across all weather modes
        drawGround(canvas, w, h, dt)

        // Composites the layer at the intro alpha; nested saves such as drawMoon's layer are
        // already restored by this point.
        canvas.restoreToCount(layer)
    }

    // ── Particle pre-population ────────────────────────────────────────────

    private fun seedParticlesIfNeeded(w: Float, h: Float) {
        // Leaves and petals come from drawLeavesOrPetals, not from here, so their current count is
        // added to the target; otherwise the truncation below would delete them from the tail.
        val seasonalCount = particles.count { it.kind == ParticleKind.LEAF || it.kind == ParticleKind.PETAL }
        // Worked case, RAIN in autumn: the first frame's target is 12 + 4 + 0 = 16 and 16 rain
        // drops are spawned. drawLeavesOrPetals then appends 4 leaves, and from the next frame the
        // target is 12 + 4 + 4 = 20, matching the list size.
        val targetCount = skyParticleCount + groundParticleCount + seasonalCount
        while (particles.size < targetCount) {
            // Only while the list is under half the target does fromTop come out true. Rain and
            // snow therefore start half above the view and half already inside the sky band.
            particles += spawnParticleForMode(w, h, particles.size < targetCount / 2)
        }
        // Trims the tail when the target shrinks; because particles are appended, the newest are
        // removed first.
        if (particles.size > targetCount) {
            particles.subList(targetCount, particles.size).clear()
        }
    }

    /**
     * Builds one particle of the kind the current family needs, with random position, speed, size
     * and alpha in the ranges below. Velocities are in px/s because the helpers multiply them by
     * dt.
     */
    private fun spawnParticleForMode(w: Float, h: Float, fromTop: Boolean): Particle {
        // Rain, snow and stars are placed within the top 85% of the height, where drawGround's
        // strip begins.
        val sky = h * 0.85f // only spawn particles in the sky portion
        return when (mode.family) {
            // fromTop places a drop up to one sky height above the view. Speed is 130 to 210 px/s
            // and length 4 to 8 px, and drawRain adds the wind slant to the -8 px/s vx.
            Family.HEAVY_RAIN, Family.STORM, Family.RAIN -> Particle(
                x = Random.nextFloat() * w,
                y = if (fromTop) -Random.nextFloat() * sky else Random.nextFloat() * sky,
                vx = -8f /* wind handled separately */,
                vy = 130f + Random.nextFloat() * 80f,
                size = 4f + Random.nextFloat() * 4f,
                alpha = 200 + Random.nextInt(50),
                kind = ParticleKind.RAIN,
            )
            // Snow falls at 22 to 34 px/s, far slower than rain, with a random sideways speed of
            // up to ±4 px/s and a random start phase for drawSnow's flutter.
            Family.SNOW -> Particle(
                x = Random.nextFloat() * w,
                y = if (fromTop) -Random.nextFloat() * sky else Random.nextFloat() * sky,
                vx = (Random.nextFloat() - 0.5f) * 8f,
                vy = 22f + Random.nextFloat() * 12f,
                size = 1.7f + Random.nextFloat() * 1.5f,
                alpha = 220 + Random.nextInt(35),
                phase = Random.nextFloat() * (Math.PI.toFloat() * 2f),
                kind = ParticleKind.SNOW,
            )
            // Clouds and fog share one shape: size is 18% to 34% of the width and y stays between
            // 10% and 50% of the height. Only the kind differs, FOG for the fog family so drawFog
            // picks them up, CLOUD otherwise.
            Family.FOG, Family.CLOUDY, Family.PARTLY_CLOUDY -> Particle(
                x = Random.nextFloat() * w,
                // Keep clouds between 10% and 50% of the view height
                y = h * (0.1f + Random.nextFloat() * 0.4f),
                vx = 4f + Random.nextFloat() * 4f,
                vy = 0f,
                size = w * (0.18f + Random.nextFloat() * 0.16f),
                alpha = 170 + Random.nextInt(50),
                phase = Random.nextFloat() * (Math.PI.toFloat() * 2f),
                kind = if (mode.family == Family.FOG) ParticleKind.FOG else ParticleKind.CLOUD,
            )
            // Only CLEAR_NIGHT gets stars. CLEAR_DAY's sky count is 0, so it spawns particles only
            // for the ground-count term, and those get the zero-alpha placeholder.
            Family.CLEAR -> {
                if (mode == WeatherMode.CLEAR_NIGHT) Particle(
                    x = Random.nextFloat() * w,
                    y = Random.nextFloat() * sky,
                    vx = 0f,
                    vy = 0f,
                    size = 0.7f + Random.nextFloat() * 0.9f,
                    alpha = 180 + Random.nextInt(70),
                    phase = Random.nextFloat() * (Math.PI.toFloat() * 2f),
                    kind = ParticleKind.STAR,
                ) else Particle(0f, 0f, 0f, 0f, 1f, 0, kind = ParticleKind.RAIN) // placeholder, never drawn
            }
            // UNKNOWN spawns zero-alpha RAIN-kind particles; onDraw calls no helper for this
            // family, so they only fill the count.
            Family.UNKNOWN -> Particle(
                x = Random.nextFloat() * w,
                y = Random.nextFloat() * sky,
                vx = 0f, vy = 0f, size = 1f, alpha = 0, kind = ParticleKind.RAIN,
            )
        }
    }

    // ── Sun ────────────────────────────────────────────────────────────────

    private fun drawSun(canvas: Canvas, w: Float, h: Float, dt: Float) {
        // Sun placed toward the right, in the upper third of the screen.
        sunRotationDeg = (sunRotationDeg + dt * 16f) % 360f
        // The centre sits at 78% of the width and 30% of the height, with a radius of 16% of the
        // height; drawMoon uses the same spot. The rays above turn at 16 degrees per second, one
        // full turn every 22.5 s.
        val cx = w * 0.78f
        val cy = h * 0.30f
        val r = h * 0.16f
        // Rays
        val rayLen = r * 1.45f
        // Eight rays 45 degrees apart, each running from just outside the disc (r + 3) out to 1.45
        // r; the disc is drawn last.
        for (i in 0 until 8) {
            val a = Math.toRadians((sunRotationDeg + i * 45f).toDouble()).toFloat()
            val nx = cos(a)
            val ny = sin(a)
            canvas.drawLine(
                cx + nx * (r + 3f), cy + ny * (r + 3f),
                cx + nx * rayLen, cy + ny * rayLen, sunRayPaint,
            )
        }
        canvas.drawCircle(cx, cy, r, sunPaint)
    }

    // ── Moon ───────────────────────────────────────────────────────────────

    private fun drawMoon(canvas: Canvas, w: Float, h: Float) {
        // Same spot as the sun.
        val cx = w * 0.78f
        val cy = h * 0.30f
        val r = h * 0.16f
        // Fraction of the lunar cycle, mapped next to -1..1: 0 at full, negative before full,
        // positive after.
        val phase = currentMoonPhase() // 0 = new, 0.5 = full
        val phaseShifted = (phase - 0.5f) * 2f // -1 to 1
        // Distance from full: 0 at full moon and 1 at new moon; it sets how far the knockout disc
        // sits from the centre.
        val shadowOffset = abs(phaseShifted)

        // Draw a full moon disc first
        val moonLayer = canvas.saveLayer(0f, 0f, w, h, null)
        // The disc goes into its own layer so the DST_OUT knockout erases only moon pixels;
        // restoring composites what remains over the sky.
        canvas.drawCircle(cx, cy, r, moonPaint)

        // Within 0.02 of full, the knockout is skipped, but the layer must still be restored.
        if (shadowOffset < 0.02f) { canvas.restoreToCount(moonLayer); return } // Full moon

        // Knock out an offset disc; the further from full, the closer the disc to the centre.
        val side = if (phaseShifted > 0f) 1f else -1f
        // Offset is ((1 - s) * 1.95 + 0.05) * r. At s = 1 (new moon) a 0.97 r disc sits 0.05 r off
        // centre and hides almost the whole moon. At s = 0.5 it sits 1.025 r away, about half a
        // disc. Near full it is about 2 r away and barely touches. The sign of phaseShifted picks
        // the side.
        canvas.drawCircle(
            cx + ((1f - shadowOffset) * 1.95f + 0.05f) * r * side, cy - r * 0.15f, r * 0.97f,
            moonKnockoutPaint,
        )
        canvas.restoreToCount(moonLayer)
    }

    /** Approximate moon phase (0 = new moon) from the Julian day relative to a reference new moon. */
    private fun currentMoonPhase(): Float {
        // Uses only the local calendar date, so the phase changes once a day at local midnight.
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // January and February count as months 13 and 14 of the previous year, as the standard
        // Gregorian Julian-day formula requires.
        val (y, m) = if (month < 3) (year - 1) to (month + 12) else year to month
        // a and b form that formula's Gregorian century leap-year correction.
        val a = y / 100
        val b = 2 - a + a / 4
        // Julian day at 0h of the date, hence the .5 in -1524.5; the integer truncations are part
        // of the formula.
        val jd = (365.25 * (y + 4716)).toInt() +
            (30.6001 * (m + 1)).toInt() + day + b - 1524.5
        // Days since the reference new moon, reduced modulo the mean synodic month of 29.53058867
        // days. Kotlin's % keeps the dividend's sign, so adding one month and taking the modulo
        // again keeps dates before the reference non-negative.
        val daysSinceNew = ((jd - 2451549.5) % 29.53058867 + 29.53058867) % 29.53058867
        // Dividing by the month length gives 0 at new moon, 0.5 at full and just under 1 before
        // the next new moon.
        return (daysSinceNew / 29.53058867).toFloat()
    }

    // ── Stars ──────────────────────────────────────────────────────────────

    private fun drawStars(canvas: Canvas, w: Float, h: Float, dt: Float) {
        // STAR particles are spawned only in CLEAR_NIGHT; their positions never change, only the
        // twinkle phase.
        for (p in particles) {
            if (p.kind != ParticleKind.STAR) continue
            // 2.4 rad/s gives each star a twinkle period of about 2.6 s, offset by its random
            // start phase.
            p.phase += dt * 2.4f
            // Twinkle: alpha oscillates between 0.2 and 1.0
            val twinkle = (0.6f + 0.4f * sin(p.phase.toDouble()).toFloat()).coerceIn(0.2f, 1f)
            // The 0.2..1.0 twinkle factor scales a base alpha of 180..249, so the dimmest a star
            // gets is 36.
            starPaint.alpha = (p.alpha * twinkle).toInt().coerceIn(0, 255)
            canvas.drawCircle(p.x, p.y, p.size, starPaint)
        }
    }

    // ── Clouds ─────────────────────────────────────────────────────────────

    private fun drawClouds(
        canvas: Canvas, w: Float, h: Float, dt: Float,
        windScale: Float,
        intensity: Float,
    ) {
        // Moves each CLOUD particle right at vx times windScale, bobs it by up to 1.2 px and draws
        // a three-circle shape; intensity only scales alpha.
        for (p in particles) {
            if (p.kind != ParticleKind.CLOUD) continue
            // Example: vx 6 px/s at windScale 1.5 moves the cloud 9 px per second.
            p.x += p.vx * dt * windScale
            p.phase += dt * 0.6f
            val bob = sin(p.phase.toDouble()).toFloat() * 1.2f
            // The cloud reappears one size left of the view once p.x is a full size past the right
            // edge. The drawn shape reaches only about 0.62 of size right of p.x, so it is already
            // off-screen when it jumps.
            if (p.x - p.size > w) p.x = -p.size
            val cy = p.y + bob
            val alpha = (p.alpha * intensity).toInt().coerceIn(0, 255)
            cloudPaint.alpha = alpha
            // The shadow uses 45% of the cloud alpha; example: base 200 at intensity 0.85 gives
            // 170 for the cloud and 76 for the shadow.
            cloudShadowPaint.alpha = (alpha * 0.45f).toInt()
            // Draw a 3-lobe cloud: three overlapping circles plus a subtle shadow.
            val lobe = p.size * 0.22f
            // All lobes scale from lobe = 22% of size; the shadow oval is drawn last, across the
            // lower edge of the lobes.
            canvas.drawCircle(p.x, cy, lobe * 1.0f, cloudPaint)
            canvas.drawCircle(p.x + lobe * 0.95f, cy - lobe * 0.25f, lobe * 1.2f, cloudPaint)
            canvas.drawCircle(p.x + lobe * 1.85f, cy + lobe * 0.05f, lobe * 0.95f, cloudPaint)
            canvas.drawOval(
                RectF(p.x - lobe * 0.3f, cy + lobe * 0.45f, p.x + lobe * 2.4f, cy + lobe * 0.85f),
                cloudShadowPaint,
            )
        }
    }

    // ── Fog ────────────────────────────────────────────────────────────────

    private fun drawFog(canvas: Canvas, w: Float, h: Float, dt: Float, windScale: Float) {
        // Same drift and wrap rule as drawClouds but for FOG particles, each drawn as one flat
        // ellipse at its own alpha with no intensity factor.
        for (p in particles) {
            if (p.kind != ParticleKind.FOG) continue
            p.x += p.vx * dt * windScale
            p.phase += dt * 0.5f
            val bob = sin(p.phase.toDouble()).toFloat() * 1.5f
            if (p.x - p.size > w) p.x = -p.size
            // Long, low fog wisp
            val halfW = p.size * 0.5f
            // The ellipse is size wide and 0.35 of size tall; e.g. a 300 px wisp is 105 px tall.
            val pad = halfW * 0.35f
            fogPaint.alpha = p.alpha
            canvas.drawOval(
                RectF(p.x - halfW, p.y + bob - pad, p.x + halfW, p.y + bob + pad),
                fogPaint,
            )
        }
    }

    // ── Rain ───────────────────────────────────────────────────────────────

    private fun drawRain(
        canvas: Canvas, w: Float, h: Float, dt: Float,
        windDir: Float, windScale: Float, heavy: Float,
    ) {
        // Alpha is 210 times heavy, held within 140..255: heavy 1 gives 210 and heavy 0.7 gives
        // 147.
        rainPaint.alpha = (210f * heavy).toInt().coerceIn(140, 255)
        // Stroke width grows with heavy, 1.95 px at 1 and 1.68 px at 0.7; rainPaint is shared, so
        // every call sets it again.
        rainPaint.strokeWidth = 1.5f * (0.7f + heavy * 0.6f)
        // Slant is 0 when calm and negative with windDir -1; at the 3.5 maximum windScale it is
        // -12.5, pushing drops a further 375 px/s left.
        val slant = windDir * (windScale - 1f) * 5f
        // Drops recycle at 66% of the height, above the ground strip at 85%.
        val groundLine = h * 0.66f
        for (p in particles) {
            if (p.kind != ParticleKind.RAIN) continue
            p.x += (p.vx + 30f * slant) * dt
            p.y += p.vy * dt
            // A drop 4 px past the line restarts just above the top at a new random x; x is never
            // wrapped otherwise, so a drop blown off the side stays off until its y passes the
            // line.
            if (p.y > groundLine + 4f) {
                // Recycle the drop back at the top.
                p.y = -p.size
                p.x = Random.nextFloat() * w
            }
            // The streak ends size + 4 px lower and 3 + slant px to the left of the drop; with
            // slant -12.5 that end lies 9.5 px to the right.
            canvas.drawLine(p.x, p.y, p.x - 3f - slant, p.y + p.size + 4f, rainPaint)
        }
    }

    // ── Snow ───────────────────────────────────────────────────────────────

    private fun drawSnow(
        canvas: Canvas, w: Float, h: Float, dt: Float,
        windDir: Float, windScale: Float,
    ) {
        // Snow uses factor 8 against rain's 5, then 20 px/s per unit: at windScale 1.5 the slant
        // is -4 and flakes drift 80 px/s left on top of their own vx.
        val slant = windDir * (windScale - 1f) * 8f
        val groundLine = h * 0.66f
        for (p in particles) {
            if (p.kind != ParticleKind.SNOW) continue
            // Sine-wave drift for natural flutter.
            p.phase += dt * 1.3f
            // The sine term adds up to ±4 px/s of flutter with a period of about 4.8 s (2π / 1.3).
            p.x += (p.vx + 20f * slant) * dt + sin(p.phase.toDouble()).toFloat() * 4f * dt
            p.y += p.vy * dt
            // Same recycling line as rain, 4 px past 66% of the height.
            if (p.y > groundLine + 4f) {
                p.y = -p.size
                p.x = Random.nextFloat() * w
            }
            snowPaint.alpha = p.alpha
            canvas.drawCircle(p.x, p.y, p.size, snowPaint)
        }
    }

    // ── Storm — heavy rain + lightning ─────────────────────────────────────

    private fun drawStorm(canvas: Canvas, w: Float, h: Float, dt: Float, windScale: Float) {
        // Lightning flash — sporadic full-screen brightness pulse
        lightningTimerMs -= (dt * 1000).toLong()
        // When the countdown runs out, a flash starts at full intensity and the next one is set 4
        // to 12 s ahead.
        if (lightningTimerMs <= 0L) {
            lightningTimerMs = (4000L..12_000L).random()
            lightningFlashIntensity = 1f
        }
        // Decay flash over ~250ms
        lightningFlashIntensity = (lightningFlashIntensity - dt * 4f).coerceAtLeast(0f)
        // Intensity falls by 4 per second, 1 to 0 in 250 ms, and nothing is drawn below 0.05. The
        // overlay peaks at alpha 180 and is drawn before clouds and rain, so those stay visible
        // over it.
        if (lightningFlashIntensity > 0.05f) {
            lightningPaint.alpha = (lightningFlashIntensity * 180f).toInt().coerceIn(0, 255)
            canvas.drawRect(0f, 0f, w, h, lightningPaint)
        }
        // Heavy rain + clouds behind
        drawClouds(canvas, w, h, dt, windScale, intensity = 1f)
        drawRain(canvas, w, h, dt, windDir = -1f, windScale = windScale, heavy = 1f)
    }

    // ── Ground details ─────────────────────────────────────────────────────

    private fun drawGround(canvas: Canvas, w: Float, h: Float, dt: Float) {
        // The ground strip covers the bottom 15% of the view.
        val groundTop = h * 0.85f
        val season = Season.current()
        val m = mode.family
        val isNight = mode.isNightMode
        // Dark skies are night modes plus STORM and HEAVY_RAIN; grassColorFor checks wet weather
        // first, so for those two families the wet darkening applies.
        val darkSky = isNight || m == Family.STORM || m == Family.HEAVY_RAIN

        // Grass base
        val grassColor = grassColorFor(season, mode, darkSky)
        // The base rectangle runs from groundTop to the bottom edge in the colour from
        // grassColorFor.
        grassPaint.color = grassColor
        canvas.drawRect(0f, groundTop, w, h, grassPaint)

        // Ground coating (snow accumulation or wet sheen)
        if (m == Family.SNOW) {
            // Snow covers the ground
            val coat = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
            // A 6 px white band across groundTop for snow; the grass below is already white from
            // grassColorFor.
            canvas.drawRect(0f, groundTop - 2f, w, groundTop + 4f, coat)
        } else if (m == Family.HEAVY_RAIN) {
            // Wet sheen — faint white band at the waterline
            val puddle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFFFFF }
            // The same band in translucent white, for HEAVY_RAIN only; RAIN and STORM get no
            // sheen.
            canvas.drawRect(0f, groundTop - 2f, w, groundTop + 4f, puddle)
        }

        // Sparse grass blades swaying over a 3 s cycle; sway grows with wind.
        if (m != Family.SNOW) {
            // Blades use the ground colour scaled to 65% and are skipped under snow.
            grassDetailPaint.color = darken(grassColor, 0.65f)
            grassDetailPaint.strokeWidth = 1.2f
            val bladeCount = 8
            val now = SystemClock.elapsedRealtime()
            // Phase cycles from 0 to about 2π every 3000 ms of elapsed realtime, so sway does not
            // depend on dt.
            val sway = (now % 3000L) / 3000f * 6.28f
            for (i in 0 until bladeCount) {
                // Blades sit w / 8 apart plus a fixed jitter from i * 7 % 12: 0, 7, 2, 9, 4, 11, 6
                // and 1 px.
                val x = i.toFloat() / bladeCount * w + (i * 7 % 12).toFloat()
                // Each blade is 0.7 rad out of phase with the last; the tip swings 1.5 px when
                // calm plus 0.06 px per mph, e.g. 2.7 px at 20 mph.
                val tipSway = sin(i.toFloat() * 0.7f + sway) * (windMph * 0.06f + 1.5f)
                // Drawn from the bottom edge up to 2 px below groundTop, so only the tip moves.
                canvas.drawLine(x, h, x + tipSway, groundTop + 2f, grassDetailPaint)
            }
        }

        // Seasonal particles — falling leaves (autumn) or petals (spring)
        when (season) {
            // In summer and winter no seasonal helper runs, so existing leaf or petal particles
            // are neither moved nor drawn.
            Season.FALL -> drawLeavesOrPetals(canvas, w, h, dt, leafPaint, ParticleKind.LEAF)
            Season.SPRING -> drawLeavesOrPetals(canvas, w, h, dt, petalPaint, ParticleKind.PETAL)
            else -> { /* no seasonal particles in winter / summer */ }
        }
    }

    /**
     * Moves and draws every LEAF and PETAL particle with the given paint, whatever kind was
     * requested, then appends particles of that kind until groundParticleCount have been counted.
     */
    private fun drawLeavesOrPetals(
        canvas: Canvas,
        w: Float,
        h: Float,
        dt: Float,
        p: Paint,
        kind: ParticleKind,
    ) {
        // Wind adds 12 px/s of leftward drift for every 10 mph, on top of each particle's own vx.
        val wind = windMph * 0.1f
        var drawn = 0
        for (par in particles) {
            if (par.kind != ParticleKind.LEAF && par.kind != ParticleKind.PETAL) continue
            // Wrap leaves to the top of the screen as they fall off-screen bottom
            if (par.y > h + 4f) {
                // Recycled only once below the bottom edge, so unlike rain and snow, leaves fall
                // through the whole view.
                par.y = -par.size
                par.x = Random.nextFloat() * w
            }
            // Sideways sway of up to ±6 px/s at 1.6 rad/s, a period of about 3.9 s.
            par.phase += dt * 1.6f
            val swayX = sin(par.phase.toDouble()).toFloat() * 6f
            par.x += (par.vx + swayX - 12f * wind) * dt
            par.y += par.vy * dt
            p.alpha = par.alpha
            // Tiny ovals make leaves/petals read as scattered chaos.
            canvas.drawOval(
                RectF(par.x - par.size, par.y - par.size * 0.5f,
                    par.x + par.size, par.y + par.size * 0.5f),
                p,
            )
            drawn++
        }
        // Top up to the seasonal ground particle count
        while (drawn < groundParticleCount) {
            // New particles start up to 60% of the height above the top, so they drift in over
            // time; they count toward drawn but first appear on the next frame.
            particles += Particle(
                x = Random.nextFloat() * w,
                y = -Random.nextFloat() * (h * 0.6f),
                vx = -3f - Random.nextFloat() * 4f,
                vy = 14f + Random.nextFloat() * 8f,
                size = 2f + Random.nextFloat() * 1.5f,
                alpha = 180 + Random.nextInt(50),
                kind = kind,
                phase = Random.nextFloat() * (Math.PI.toFloat() * 2f),
            )
            drawn++
        }
    }

    /**
     * Returns white for snow; otherwise the season colour at 55% for rain, heavy rain or storm, at
     * 45% when the flag is set, or unchanged. drawGround passes darkSky as the flag, so night
     * modes get the 45% level.
     */
    private fun grassColorFor(season: Season, m: WeatherMode, isNight: Boolean): Int {
        val base = when (season) {
            Season.FALL -> 0xFFB86825.toInt()  // copper
            Season.SPRING -> 0xFF6BC972.toInt()  // spring green
            Season.SUMMER -> 0xFF3F8C49.toInt()  // summer green
            Season.WINTER -> 0xFFD7DEE6.toInt()  // frosted silver-blue
        }
        val family = m.family
        val isWetWeather = family == Family.RAIN || family == Family.HEAVY_RAIN || family == Family.STORM
        // Snow is checked before season, so snow in any season gives white ground.
        if (family == Family.SNOW) return 0xFFFFFFFF.toInt()
        if (isWetWeather) return darken(base, 0.55f)
        return if (isNight) darken(base, 0.45f) else base
    }

    /**
     * Scales red, green and blue by factor and keeps alpha, truncating. Example: 0x6B (107) at
     * 0.45 gives 48.
     */
    private fun darken(color: Int, factor: Float): Int {
        val a = (color ushr 24) and 0xFF
        val r = (((color shr 16) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val g = (((color shr 8) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val b = ((color and 0xFF) * factor).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** Meteorological season for the current month. */
    enum class Season {
        SPRING, SUMMER, FALL, WINTER;
        companion object {
            /**
             * Compares against the named Calendar constants; December, January and February fall
             * through to WINTER. It reads the local date on every call, so a running view changes
             * season on the first frame after the month changes.
             */
            fun current(): Season = when (java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)) {
                java.util.Calendar.MARCH,
                java.util.Calendar.APRIL,
                java.util.Calendar.MAY -> SPRING
                java.util.Calendar.JUNE,
                java.util.Calendar.JULY,
                java.util.Calendar.AUGUST -> SUMMER
                java.util.Calendar.SEPTEMBER,
                java.util.Calendar.OCTOBER,
                java.util.Calendar.NOVEMBER -> FALL
                else -> WINTER
            }
        }
    }

    // ── Particle state ─────────────────────────────────────────────────────

    private enum class ParticleKind { RAIN, SNOW, CLOUD, FOG, STAR, LEAF, PETAL }

    /**
     * Mutable so the helpers update particles in place each frame; vx and vy are px/s and phase is
     * a radian angle for the sine bob, flutter or twinkle.
     */
    private data class Particle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var size: Float,
        var alpha: Int,
        var phase: Float = 0f,
        var kind: ParticleKind = ParticleKind.RAIN,
    )

    /**
     * Number of mode particles seedParticlesIfNeeded keeps for the current family; CLEAR_DAY and
     * UNKNOWN want none.
     */
    private val skyParticleCount: Int
        get() = when (mode.family) {
            Family.RAIN -> 12
            Family.HEAVY_RAIN -> 16
            Family.SNOW -> 12
            Family.STORM -> 16
            Family.CLOUDY -> 4
            Family.PARTLY_CLOUDY -> 3
            Family.FOG -> 5
            Family.CLEAR -> if (mode == WeatherMode.CLEAR_NIGHT) 14 else 0
            Family.UNKNOWN -> 0
        }

    /**
     * Leaf count in autumn and petal count in spring. seedParticlesIfNeeded adds it to its target
     * and drawLeavesOrPetals tops up to it.
     */
    private val groundParticleCount: Int
        get() = when (Season.current()) {
            Season.FALL -> 4
            Season.SPRING -> 3
            else -> 0
        }

    companion object {
        /**
         * Length of the fade-in that introProgress measures, in elapsed-realtime ms.
         */
        const val INTRO_DURATION_MS = 700L
    }
}
