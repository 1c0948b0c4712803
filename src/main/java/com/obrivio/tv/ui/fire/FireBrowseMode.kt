/*
 * Lists the browse modes; FastRowCache keeps one cache file per mode.
 */
package com.obrivio.tv.ui.fire

enum class FireBrowseMode {
    MOVIES,
    TV
}
