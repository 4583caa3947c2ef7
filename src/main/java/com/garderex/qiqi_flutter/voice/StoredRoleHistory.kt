/*
 * Groups one role's saved messages with its last-update time in milliseconds.
 */
package com.garderex.qiqi_flutter.voice

data class StoredRoleHistory(
    val roleId: String,
    val updatedAtMs: Long,
    val messages: List<StoredChatMessage>,
)
