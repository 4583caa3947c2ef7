package com.garderex.qiqi_flutter.capabilities

data class WakeTarget(
    val mac: String,
    val name: String
) {
    fun matches(eventAddress: String, eventName: String): Boolean {
        // An address match wins. Otherwise the name is compared by case-insensitive prefix, e.g.
        // event "QIQI-01" matches target "qiqi"; a blank target name matches no name.
        if (eventAddress.equals(mac, ignoreCase = true)) {
            return true
        }
        val normalizedEventName = eventName.trim().uppercase()
        val normalizedTargetName = name.trim().uppercase()
        return normalizedTargetName.isNotEmpty() && normalizedEventName.startsWith(normalizedTargetName)
    }
}
