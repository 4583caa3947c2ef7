/*
 * Immutable holder of one voice session's token, endpoint, and workspace, app, model and user
 * identifiers.
 */
package com.garderex.qiqi_flutter.voice

data class TongyiSessionConfig(
    val sessionId: String,
    val tokenJti: String,
    val token: String,
    val endpoint: String,
    val userId: String,
    val workspaceId: String,
    val appId: String,
    val modelId: String,
)
