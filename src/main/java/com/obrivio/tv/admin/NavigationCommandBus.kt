package com.obrivio.tv.admin

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object NavigationCommandBus {
    // 导航命令总线(SharedFlow)。
    private val _flow = MutableSharedFlow<NavCommand>(extraBufferCapacity = 8)
    // 公开可观察导航命令流。
    val flow: SharedFlow<NavCommand> = _flow.asSharedFlow()

    /** 一条导航命令——type 加可选参数。 */
    data class NavCommand(val type: String, val params: Map<String, String> = emptyMap()) {
        /** A NAVIGATE command's destination screen. */
        class NavigateTo(val screen: String)

        /** The remote's keys and the HD-preferred request, as commands of their own type. */
        companion object {
            val DpadUp = NavCommand("DPAD_UP")
            val DpadDown = NavCommand("DPAD_DOWN")
            val DpadLeft = NavCommand("DPAD_LEFT")
            val DpadRight = NavCommand("DPAD_RIGHT")
            val DpadCenter = NavCommand("DPAD_CENTER")
            val Back = NavCommand("BACK")
            val RequestHdSeriesEpisodeUrl = NavCommand("REQUEST_HD_SERIES_EPISODE_URL")
        }
    }

    // 缓冲 1 条 OTA 就绪事件，晚订阅者也能收到
    private val _otaFlow = MutableSharedFlow<OtaReadyEvent>(replay = 1, extraBufferCapacity = 4)
    // 公开可观察 OTA 就绪事件流（带 replay，晚订阅也能收到）。
    val otaFlow: SharedFlow<OtaReadyEvent> = _otaFlow.asSharedFlow()

    /** 一次 OTA 就绪事件——apkPath 是本地 APK 路径,version 为其版本。 */
    data class OtaReadyEvent(val apkPath: String, val version: String)

    // 派发一条导航命令(type + 可选参数)。
    fun post(type: String, params: Map<String, String> = emptyMap()) {
        // With no replay, a command posted while nobody collects is lost. Once the 8 extra slots
        // are full, tryEmit returns false and the command is dropped.
        _flow.tryEmit(NavCommand(type, params))
    }

    // 派发 OTA 就绪事件(带 replay,晚订阅也能收到最新一次)。
    fun postOtaReady(apkPath: String, version: String) {
        // replay = 1 keeps only the newest OTA event, so each post replaces the one late
        // subscribers receive.
        _otaFlow.tryEmit(OtaReadyEvent(apkPath, version))
    }
}
