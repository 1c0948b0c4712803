package com.obrivio.tv.ui.premium.vod

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * [PremiumVodSkeleton] dibuja un placeholder de carga para la pantalla de
 * películas:
 *
 *   • 4 "líneas" de texto a la izquierda con anchos y alturas distintos.
 *   • Un bloque grande en la mitad derecha superior.
 *   • Dos filas de pequeñas tarjetas en la mitad inferior.
 *   • Brillo (shimmer) que desliza de izquierda a derecha sobre los bloques.
 *
 * En dispositivos con poca RAM (`isLowRamDevice` o memoria total de hasta
 * 1.3 GB) el shimmer se ralentiza de 1500 ms a 2200 ms.
 */
class PremiumVodSkeleton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 10f * density

    private val blockColor = 0x14FFFFFF      // blanco muy transparente
    private val shimmerColor = 0x30FFFFFF    // blanco algo más visible para el barrido

    // Progreso del shimmer, actualizado por el ValueAnimator.
    private var progress = -0.3f

    // Velocidad adaptativa según la RAM del dispositivo. Se evalúa una sola
    // vez, la primera vez que se consulta.
    private val lowRam: Boolean by lazy {
        try {
            val act = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Chequeo del OS para dispositivos low-RAM.
            if (act.isLowRamDevice) return@lazy true
            // Chequeo de respaldo: si la memoria total es de hasta 1.3 GB,
            // también ralentizamos el shimmer.
            val memInfo = android.app.ActivityManager.MemoryInfo()
            act.getMemoryInfo(memInfo)
            val totalBytes = memInfo.totalMem
            // The lower bound of 1 keeps a totalMem of 0 from counting as low RAM.
            totalBytes in 1..1_300_000_000L
        } catch (_: Throwable) {
            // Any failure while reading memory falls back to normal speed.
            false
        }
    }

    private val anim = ValueAnimator.ofFloat(-0.3f, 1.3f).apply {
        duration = 1500L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    // --- Ciclo de vida: la animación corre sólo mientras la vista está
    //     adjunta y visible.

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // La duración se fija con `lowRam`: 2200 ms en dispositivos lentos,
        // 1500 ms en el resto.
        anim.duration = if (lowRam) 2200L else 1500L
        if (visibility == VISIBLE) anim.start()
    }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // setVisibility can run before attach, so the animation only starts once attached. The
        // isStarted check keeps a running sweep from restarting.
        if (visibility == VISIBLE) { if (!anim.isStarted && isAttachedToWindow) anim.start() } else anim.cancel()
    }

    /**
     * Bloques en coordenadas relativas al tamaño actual de la vista.
     *  - Texto: 4 barras a la izquierda con anchos y alturas distintos.
     *  - Bloque grande: mitad derecha de la mitad superior.
     *  - Mitad inferior: dos filas de hasta 8 tarjetas cada una, mientras
     *    quepan en el ancho.
     */
    private fun blocks(w: Float, h: Float): List<RectF> {
        val out = ArrayList<RectF>(16)
        val pad = 24f * density
        val half = h * 0.5f
        out += RectF(pad, h * 0.10f, pad + w * 0.22f, h * 0.10f + 16f * density)
        out += RectF(pad, h * 0.19f, pad + w * 0.34f, h * 0.19f + 30f * density)
        out += RectF(pad, h * 0.30f, pad + w * 0.30f, h * 0.30f + 14f * density)
        out += RectF(pad, h * 0.36f, pad + w * 0.40f, h * 0.36f + 44f * density)
        out += RectF(w * 0.5f, 0f, w, half)
        // --- Mitad inferior: filas de tarjetas
        val cardW = w * 0.135f
        val gap = 14f * density
        for (row in 0 until 2) {
            val top = half + pad + row * (cardW * 1.5f + pad)
            var x = pad
            var col = 0
            // Only whole cards are drawn. With w = 1000, density 1: cardW = 135, and x = 24, 173 …
            // 769 fit, but 918 would end at 1053, so 6 cards.
            while (x + cardW < w && col < 8) {
                out += RectF(x, top, x + cardW, top + cardW * 1.45f)
                x += cardW + gap
                col++
            }
        }
        return out
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The view can be drawn before layout, when it has no size.
        if (w <= 0f || h <= 0f) return
        val list = blocks(w, h)
        // 1) Bloques base (sin shader).
        paint.shader = null; paint.color = blockColor
        list.forEach { canvas.drawRoundRect(it, radius, radius, paint) }
        // 2) Brillo: banda horizontal con bordes transparentes y el color de
        //    shimmer en el centro, que se desliza a lo largo del ancho.
        val band = w * 0.32f
        // Maps progress onto a start x so the band enters fully off the left edge and leaves fully
        // off the right. With w = 1000 and band = 320: progress 0 gives x0 = -320, 1 gives 1000,
        // and the -0.3 and 1.3 ends give -716 and 1396, leaving a pause with no band visible.
        val x0 = progress * (w + band) - band
        // Paint alpha scales the shader's output, so the color must be opaque or the leftover
        // blockColor alpha would almost hide the shimmer.
        paint.color = 0xFFFFFFFF.toInt()
        paint.shader = LinearGradient(
            x0, 0f, x0 + band, 0f,
            intArrayOf(0x00FFFFFF, shimmerColor, 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // Redraws the same shapes with the gradient, so the shine appears only over blocks and
        // never on the background.
        list.forEach { canvas.drawRoundRect(it, radius, radius, paint) }
        // Liberamos el shader para no dejar un Paint mutado al próximo draw.
        paint.shader = null
    }
}
