package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.admin.AdminConfig

/**
 * Cloud-DVR household config, stored in SharedPreferences.
 *
 *  - recordToCloud          -> after a recording completes, also copy it to cloud storage
 *                              under this household's prefix. OFF by default.
 *  - deleteLocalAfterUpload -> after an upload, delete the on-device copy. OFF by default.
 *  - recordDirectToCloud    -> allow recordings to upload straight to cloud storage.
 *                              ON by default.
 *
 * The feature is only active when every layer is open:
 *
 *  1. BUILD gate  -- [AdminConfig.isEnabled].
 *  2. ENTITLEMENT -- [EntitlementStore.hasCloudDvr].
 *  3. USER TOGGLE -- [Config.recordToCloud].
 */
object CloudDvrStore {

    /**
     * These file and key names are stored on the device. Renaming them silently resets users to
     * the defaults.
     */
    private const val PREFS = "cloud_dvr"
    private const val K_ENABLED = "recordToCloud"
    private const val K_DELETE_LOCAL = "deleteLocalAfterUpload"
    private const val K_DIRECT = "recordDirectToCloud"

    /**
     * Defaults must match the fallbacks in get. Only recordToCloud feeds isActive; the other two
     * flags do not gate it.
     */
    data class Config(
        val recordToCloud: Boolean = false,
        val deleteLocalAfterUpload: Boolean = false,
        val recordDirectToCloud: Boolean = true,
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(ctx: Context): Config = prefs(ctx).let {
        Config(
            recordToCloud = it.getBoolean(K_ENABLED, false),
            deleteLocalAfterUpload = it.getBoolean(K_DELETE_LOCAL, false),
            recordDirectToCloud = it.getBoolean(K_DIRECT, true),
        )
    }

    fun setRecordToCloud(ctx: Context, on: Boolean) {
        // apply() writes to disk in the background, but get in this process sees the new value at
        // once.
        prefs(ctx).edit().putBoolean(K_ENABLED, on).apply()
    }

    fun setDeleteLocalAfterUpload(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_DELETE_LOCAL, on).apply()
    }

    fun setRecordDirectToCloud(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_DIRECT, on).apply()
    }

    /** True ONLY when the build gate, the user toggle and the entitlement all agree. */
    fun isActive(ctx: Context): Boolean =
        AdminConfig.isEnabled && get(ctx).recordToCloud && EntitlementStore.hasCloudDvr(ctx)

    /** Per-household key prefix. */
    fun prefixFor(householdId: String): String = "dvr/$householdId/"

    /** `dvr/<household>/<id>.<ext>` the object key for a recording. */
    fun objectKey(householdId: String, id: String, ext: String): String =
        "${prefixFor(householdId)}$id.$ext"

    /** Per-recording metadata JSON key, stored beside the object under the same prefix. */
    fun metaKey(householdId: String, id: String): String =
        "${prefixFor(householdId)}$id.json"

    /** Per-household index JSON key. */
    fun indexKey(householdId: String): String = "${prefixFor(householdId)}index.json"
}
