/*
 * Stand-in for the cloud dialog SDK's Constant: only the enums the app names. The stand-in dialog
 * only connects over WebSocket and never reports volume levels, debug info or key words, so those
 * three enums have no entries.
 */
package com.velriria.multimodal_dialog

object Constant {
    enum class ChainMode { WEBSOCKET }

    enum class DialogMode(val value: String) {
        DUPLEX("duplex"),
        MULTI_MODAL("multi_modal"),
    }

    enum class TYVolumeSourceType

    enum class TYDebugInfoType

    enum class KeyWordsType
}
