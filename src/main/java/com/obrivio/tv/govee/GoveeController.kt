/*
 * Sends one light command at a time to every selected device, reading the API key, base address
 * and device list from GoveePrefs on each call, so changes to settings take effect on the next
 * command. Each control method runs the same steps in order: rate-limit check, client creation,
 * target lookup, then a loop over all targets that keeps sending after a failure. The limiter
 * belongs to this instance, so separate controllers throttle separately.
 */
package com.obrivio.tv.govee

import android.content.Context

class GoveeController(context: Context) {

    private val appContext = context.applicationContext
    val prefs = GoveePrefs(appContext)

    private val limiter = GoveeRateLimiter()

    /**
     * A new client is built on every call from the current prefs; a blank or whitespace-only key
     * gives null, which callers turn into a "Missing API key" failure.
     */
    private fun clientOrNull(): GoveeClient? {
        val key = prefs.apiKey
        if (key.isBlank()) return null
        return GoveeClient(key, prefs.apiBase)
    }

    /**
     * Re-reads prefs and re-parses the device JSON on every call; stored entries without a MAC or
     * model don't count.
     */
    fun isConfigured(): Boolean = prefs.enabled && prefs.apiKey.isNotBlank() && prefs.getSelectedDevices().isNotEmpty()

    /**
     * Needs only a key: it ignores the enabled flag, the selection and the limiter.
     */
    fun fetchDevices(): Result<List<com.obrivio.tv.govee.GoveeDevice>> {
        val client = clientOrNull() ?: return Result.failure(IllegalStateException("Missing API key"))
        return client.getDevices()
    }

    fun setEnabled(enabled: Boolean) {
        prefs.enabled = enabled
    }

    private fun targetsOrFail(): Result<List<GoveePrefs.SelectedDevice>> {
        val targets = prefs.getSelectedDevices()
        if (targets.isEmpty()) return Result.failure(IllegalStateException("No devices selected"))
        return Result.success(targets)
    }

    fun turn(on: Boolean): Result<Unit> {
        // The limiter runs first, so a call that then fails for a missing key or no targets still
        // claims the 350 ms slot; a throttled call returns success without sending anything.
        if (!limiter.canSendNow()) return Result.success(Unit)
        val client = clientOrNull() ?: return Result.failure(IllegalStateException("Missing API key"))
        val targs = targetsOrFail().getOrElse { return Result.failure(it) }

        // Only the most recent error is kept: with targets A, B, C where A and C fail, C's error
        // is returned and B still received the command.
        var last: Throwable? = null
        for (t in targs) {
            val r = client.control(t.deviceMac, t.model, GoveeCommand.Turn(on))
            if (r.isFailure) last = r.exceptionOrNull()
        }
        return if (last == null) Result.success(Unit) else Result.failure(last)
    }

    fun setBrightness(percent: Int): Result<Unit> {
        if (!limiter.canSendNow()) return Result.success(Unit)
        val client = clientOrNull() ?: return Result.failure(IllegalStateException("Missing API key"))
        val targs = targetsOrFail().getOrElse { return Result.failure(it) }

        // Clamped before sending, e.g. 0 becomes 1 and 150 becomes 100.
        val p = percent.coerceIn(1, 100)
        var last: Throwable? = null
        for (t in targs) {
            val r = client.control(t.deviceMac, t.model, GoveeCommand.Brightness(p))
            if (r.isFailure) last = r.exceptionOrNull()
        }
        return if (last == null) Result.success(Unit) else Result.failure(last)
    }

    fun setColorTemp(kelvin: Int): Result<Unit> {
        if (!limiter.canSendNow()) return Result.success(Unit)
        val client = clientOrNull() ?: return Result.failure(IllegalStateException("Missing API key"))
        val targs = targetsOrFail().getOrElse { return Result.failure(it) }

        var last: Throwable? = null
        for (t in targs) {
            // Unlike brightness, kelvin is passed on without any range check.
            val r = client.control(t.deviceMac, t.model, GoveeCommand.ColorTem(kelvin))
            if (r.isFailure) last = r.exceptionOrNull()
        }
        return if (last == null) Result.success(Unit) else Result.failure(last)
    }

    fun setColor(r: Int, g: Int, b: Int): Result<Unit> {
        if (!limiter.canSendNow()) return Result.success(Unit)
        val client = clientOrNull() ?: return Result.failure(IllegalStateException("Missing API key"))
        val targs = targetsOrFail().getOrElse { return Result.failure(it) }

        var last: Throwable? = null
        for (t in targs) {
            // The result is named resp because r is already the red channel parameter.
            val resp = client.control(t.deviceMac, t.model, GoveeCommand.Color(r, g, b))
            if (resp.isFailure) last = resp.exceptionOrNull()
        }
        return if (last == null) Result.success(Unit) else Result.failure(last)
    }
}
