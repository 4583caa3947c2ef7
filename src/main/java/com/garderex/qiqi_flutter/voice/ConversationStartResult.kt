/*
 * Reports whether a conversation started, with an optional error message.
 */
package com.garderex.qiqi_flutter.voice

data class ConversationStartResult(
    val isSuccess: Boolean,
    val errorMessage: String? = null,
)
