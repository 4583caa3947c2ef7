/*
 * Stand-in for the cloud dialog SDK's MultiModalRequestParam: it only holds the request fields the
 * app sets through its builders. The stand-in dialog sends no request, so nothing reads them.
 */
package com.velriria.multimodal_dialog.data.request

/**
 * Each nested Builder keeps one nullable slot per field. Every setter overwrites its slot and
 * returns the same builder through apply, so calls chain in any order. build hands the slots
 * straight to the constructor, and any field never set stays null. Lists and maps are kept by
 * reference, not copied, and ReplaceWord is filled through mutable properties instead.
 */
class MultiModalRequestParam(
    val clientInfo: ClientInfo?,
    val upStream: UpStream?,
    val downStream: DownStream?,
    val bizParams: BizParams?,
) {
    companion object {
        fun builder() = Builder()
    }

    class Builder {
        private var clientInfo: ClientInfo? = null
        private var upStream: UpStream? = null
        private var downStream: DownStream? = null
        private var bizParams: BizParams? = null
        fun clientInfo(value: ClientInfo) = apply { clientInfo = value }
        fun upStream(value: UpStream) = apply { upStream = value }
        fun downStream(value: DownStream) = apply { downStream = value }
        fun bizParams(value: BizParams) = apply { bizParams = value }
        fun build() = MultiModalRequestParam(clientInfo, upStream, downStream, bizParams)
    }

    class ClientInfo(val device: Device?, val userId: String?) {
        companion object {
            fun builder() = Builder()
        }

        class Builder {
            private var device: Device? = null
            private var userId: String? = null
            fun device(value: Device) = apply { device = value }
            fun userId(value: String) = apply { userId = value }
            fun build() = ClientInfo(device, userId)
        }

        class Device(val uuid: String?) {
            companion object {
                fun builder() = Builder()
            }

            class Builder {
                private var uuid: String? = null
                fun uuid(value: String) = apply { uuid = value }
                fun build() = Device(uuid)
            }
        }
    }

    class UpStream(val mode: String?, val type: String?, val asrPostProcessing: List<ReplaceWord>?) {
        companion object {
            fun builder() = Builder()
        }

        class Builder {
            private var mode: String? = null
            private var type: String? = null
            private var asrPostProcessing: List<ReplaceWord>? = null
            fun mode(value: String) = apply { mode = value }
            fun type(value: String) = apply { type = value }
            fun asrPostProcessing(value: List<ReplaceWord>) = apply { asrPostProcessing = value }
            fun build() = UpStream(mode, type, asrPostProcessing)
        }

        class ReplaceWord {
            var target: String? = null
            var source: String? = null
            var matchMode: String? = null
        }
    }

    class DownStream(val sampleRate: Int?, val voice: String?) {
        companion object {
            fun builder() = Builder()
        }

        class Builder {
            private var sampleRate: Int? = null
            private var voice: String? = null
            fun sampleRate(value: Int) = apply { sampleRate = value }
            fun voice(value: String) = apply { voice = value }
            fun build() = DownStream(sampleRate, voice)
        }
    }

    class BizParams(val userPromptParams: Map<String, String>?) {
        companion object {
            fun builder() = Builder()
        }

        class Builder {
            private var userPromptParams: Map<String, String>? = null
            fun userPromptParams(value: Map<String, String>) = apply { userPromptParams = value }
            fun build() = BizParams(userPromptParams)
        }
    }
}
