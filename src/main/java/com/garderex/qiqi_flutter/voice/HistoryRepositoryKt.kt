@file:JvmName("HistoryRepositoryKt")

package com.garderex.qiqi_flutter.voice

internal const val PREF_NAME = "qiqi_chat_history"

/**
 * Every stored key includes "v2:", so changing this prefix leaves existing histories unreadable.
 */
internal const val USER_ROLE_KEY_PREFIX = "chat_history:v2:"

/**
 * This cap is applied on save, not on load.
 */
internal const val MAX_MESSAGES_PER_ROLE = 50
