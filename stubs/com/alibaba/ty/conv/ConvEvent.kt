/*
 * Stand-in for the cloud dialog SDK's ConvEvent: an event type, its JSON response string and the
 * round it belongs to.
 */
package com.alibaba.ty.conv

class ConvEvent(
    val eventType: ConvConstants.ConvEventType,
    val response: String?,
    val roundId: String?,
)
