package com.obrivio.tv.ui.premium

import android.content.Context
import android.graphics.Color
import com.obrivio.tv.device.DeviceProfileRegistry

/**
 * Single source of truth for the Premium look that every screen shares.
 *
 * [fx] returns the set of expensive effects to skip on weak hardware
 * (blur, big shadows, animations, gradients, in-card trailer players).
 *
 * [liteOverride] forces every Premium screen into the lite look regardless
 * of the hardware tier.
 */
object PremiumPalette {
  /** When non-null, forces [isLite] regardless of hardware tier. */
  @Volatile
  var liteOverride: Boolean? = null

  // ── Surfaces ────────────────────────────────────────────────────────────
  val navy = Color.parseColor("#06090F")
  val navy2 = Color.parseColor("#0B111C")
  val navy3 = Color.parseColor("#111A2E")
  val stroke = Color.parseColor("#243149")
  val stroke2 = Color.parseColor("#33456A")
  // ── Accents ─────────────────────────────────────────────────────────────
  val gold = Color.parseColor("#F4C85F")
  val goldHi = Color.parseColor("#FFDD8A")
  val goldDim = Color.parseColor("#8A7233")
  val goldWash = Color.parseColor("#1AF4C85F") // 10% alpha gold
  val rec = Color.parseColor("#FF6F6F")
  val tune = Color.parseColor("#5FB2FF")
  val live = Color.parseColor("#5FE0A4")
  // ── Text ────────────────────────────────────────────────────────────────
  val ink = Color.parseColor("#F3F6FC")
  val ink2 = Color.parseColor("#B8C4D8")
  val ink3 = Color.parseColor("#6B7A93")

  /**
   * Low-end hardware (or an explicit lite override) triggers the static "lite"
   * look across every Premium screen.
   */
  fun isLite(context: Context): Boolean =
      liteOverride ?: DeviceProfileRegistry.current(context).isLowEndHardware()

  /** The gated-effects bundle. One read, no hardware math at call sites. */
  data class Fx(
      val lite: Boolean,
      val blur: Boolean,
      val bigShadows: Boolean,
      val animate: Boolean,
      val gradients: Boolean,
      val panelFill: Int,
      val scrim: Int,
      val inCardTrailers: Boolean,
  )

  /**
   * isLite is evaluated on every call, so a change to liteOverride applies from the next fx call
   * on, and the override always wins over the hardware tier.
   */
  fun fx(context: Context): Fx {
    if (isLite(context)) {
      return Fx(
          lite = true,
          blur = false,
          bigShadows = false,
          animate = false,
          gradients = false,
          panelFill = navy3, // flat, no gradient
          scrim = Color.parseColor("#E6040610"), // ~90% flat scrim
          inCardTrailers = false,
      )
    }
    // Colors are #AARRGGBB. Here B3 is 179/255, about a 70% scrim, against E6 (230/255, about 90%)
    // in the lite branch. Both use the same base color, so only the opacity differs.
    return Fx(
        lite = false,
        blur = true,
        bigShadows = true,
        animate = true,
        gradients = true,
        panelFill = Color.parseColor("#0F1A2E"),
        scrim = Color.parseColor("#B3040610"),
        inCardTrailers = true,
    )
  }
}
