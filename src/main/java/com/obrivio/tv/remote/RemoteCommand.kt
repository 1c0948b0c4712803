/*
 * Closed set of commands a remote can send, published on RemoteCommandBus and handled by the bound
 * RemoteControllable.
 */
package com.obrivio.tv.remote

sealed class RemoteCommand {
    data class Key(val keyCode: Int) : RemoteCommand()
    data class Dpad(val direction: String) : RemoteCommand()

    data object Home : RemoteCommand()
    data object Back : RemoteCommand()
    data object Guide : RemoteCommand()
    data object PlayPause : RemoteCommand()
    /**
     * Relative seek amount; negative values move backwards.
     */
    data class SeekByMs(val deltaMs: Long) : RemoteCommand()
    data class LiveZap(val delta: Int) : RemoteCommand()
    data class TuneChannel(val channelId: String) : RemoteCommand()
}
