package com.obrivio.tv.ui

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Bộ điều phối tài nguyên video-decoder cho toàn app.
 *
 * Mỗi player đăng ký qua [register] kèm priority và hàm release; cần gọi [unregister] khi
 * release thủ công. [freeBelow] / [freeTransient] gọi release các mục có priority thấp hơn.
 */
internal object VideoDecoderGovernor {
    private const val TAG = "VideoDecoderGov"

    /**
     * Ordinal order decides what freeBelow releases: TRANSIENT is below ESSENTIAL, so reordering
     * these constants changes which players get freed.
     */
    enum class Priority { TRANSIENT, ESSENTIAL }

    private class Holder(
        val priority: Priority,
        val release: () -> Unit,
    )

    private val holders = ConcurrentHashMap<String, Holder>()

    /** Đăng ký một player cùng hàm release để sau này có thể giải phóng decoder; id rỗng bị bỏ qua. */
    fun register(id: String, priority: Priority, release: () -> Unit) {
        if (id.isBlank()) return
        /**
         * Registering an id again replaces its holder, so only the latest release function is
         * kept.
         */
        holders[id] = Holder(priority, release)
    }

    fun unregister(id: String) {
        holders.remove(id)
    }

    /**
     * Gọi release cho mọi player có priority < minKeep; lỗi khi release chỉ được ghi log.
     */
    fun freeBelow(minKeep: Priority) {
        var freed = 0
        // Released entries are not removed here; they stay registered until unregister is called.
        holders.entries.forEach { (id, holder) ->
            if (holder.priority.ordinal < minKeep.ordinal) {
                runCatching { holder.release.invoke() }
                    .onSuccess { freed++ }
                    .onFailure { e -> Log.w(TAG, "release($id) failed: ${e.message}") }
            }
        }
        if (freed > 0) {
            Log.i(TAG, "freed $freed transient decoder(s) for an essential consumer")
        }
    }

    fun freeTransient() = freeBelow(Priority.ESSENTIAL)
}
