/*
 * Shows a full-screen placeholder, built in code with no layout resource: a single centered white
 * label inside a frame that fills its parent. The view is built anew each time onCreateView runs
 * and holds no state.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

class GuideComingSoonFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = FrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(
            TextView(requireContext()).apply {
                text = "Guide (Coming Soon)"
                textSize = 22f
                // Padding is in raw pixels and is not scaled for density, while textSize is in
                // scaled pixels by default.
                setPadding(36, 36, 36, 36)
                gravity = android.view.Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        return root
    }
}
