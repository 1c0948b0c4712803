package com.obrivio.tv.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.data.ConnectivityDiagnostic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the probes one after another and appends each result row to [resultsContainer]
 *  as soon as it is known. Writes the aggregate health into [subView]. */
suspend fun runNetworkDiagnostic(
    subView: TextView,
    ctx: Context,
    resultsContainer: LinearLayout,
    fragment: SettingsFragment,
    dp: Float,
) {
    // Every step shown so far, used for the aggregate subtitle at the end.
    val allSteps = mutableListOf<Pair<String, ConnectivityDiagnostic.Step>>()

    // Baseline chain
    val baseline = withContext(Dispatchers.IO) {
        // The probe runs on the IO dispatcher, while the row updates after `withContext` resume in
        // the caller's context, which has to be the one that owns these views.
        runBaseDiagnostic(ctx)
    }
    for (step in baseline.steps) {
        allSteps += Pair(step.label, step)
        resultsContainer.addView(fragment.buildDiagRow(ctx, dp, step.label, step))
    }

    // DoH probe
    val doh = withContext(Dispatchers.IO) {
        runDohStep(fragment)
    }
    // This label appears twice, in the aggregate list and on the row; keep both in step.
    allSteps += Pair("DoH (1.1.1.1)", doh)
    resultsContainer.addView(fragment.buildDiagRow(ctx, dp, "DoH (1.1.1.1)", doh))

    // Giphy probe
    val giphy = withContext(Dispatchers.IO) {
        runGiphyStep(fragment)
    }
    allSteps += Pair("Giphy (GIF)", giphy)
    resultsContainer.addView(fragment.buildDiagRow(ctx, dp, "Giphy (GIF)", giphy))

    // Any single FAIL switches to the failure message; every other status counts as healthy.
    subView.text = if (allSteps.isEmpty() || allSteps.none { it.second.status == ConnectivityDiagnostic.Status.FAIL }) {
        "All probes look healthy."
    } else {
        "Some probes failed — see details below."
    }
}
