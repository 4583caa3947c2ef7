/*
 * Holds one saved chat message: sender flag, text, creation millis.
 */
package com.garderex.qiqi_flutter.voice

data class StoredChatMessage(
    val id: String,
    val isUser: Boolean,
    val text: String,
    val createdAtMs: Long,
)
