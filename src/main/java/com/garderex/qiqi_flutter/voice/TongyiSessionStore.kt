/*
 * Holds one process-wide session config: update replaces it from a key map, clear empties it, and
 * hasUsableSession tests the required fields.
 */
package com.garderex.qiqi_flutter.voice

object TongyiSessionStore {
    /**
     * Volatile so a config set on one thread is visible to readers on other threads.
     */
    @Volatile
    private var current: TongyiSessionConfig? = null

    fun update(arguments: Map<*, *>?) {
        // A null map, a missing key or a null value yields an empty string, and any other value is
        // stored through toString.
        current = TongyiSessionConfig(
            sessionId = arguments?.get("sessionId")?.toString().orEmpty(),
            tokenJti = arguments?.get("tokenJti")?.toString().orEmpty(),
            token = arguments?.get("token")?.toString().orEmpty(),
            endpoint = arguments?.get("endpoint")?.toString().orEmpty(),
            userId = arguments?.get("userId")?.toString().orEmpty(),
            workspaceId = arguments?.get("workspaceId")?.toString().orEmpty(),
            appId = arguments?.get("appId")?.toString().orEmpty(),
            modelId = arguments?.get("modelId")?.toString().orEmpty(),
        )
    }

    fun current(): TongyiSessionConfig? = current

    fun hasUsableSession(): Boolean {
        val session = current ?: return false
        // A blank sessionId, tokenJti, userId or modelId still counts as usable.
        return session.token.isNotBlank() &&
            session.endpoint.isNotBlank() &&
            session.workspaceId.isNotBlank() &&
            session.appId.isNotBlank()
    }

    fun clear() {
        current = null
    }
}
