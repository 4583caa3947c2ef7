/*
 * Stand-in for the cloud dialog SDK's ConvConstants: only the event types and the dialog state
 * that the stand-in dialog reports.
 */
package com.alibaba.ty.conv

object ConvConstants {
    enum class ConvEventType {
        EVENT_HUMAN_SPEAKING_DETAIL,
        EVENT_RESPONDING_DETAIL,
    }

    enum class DialogState { LISTENING }
}
