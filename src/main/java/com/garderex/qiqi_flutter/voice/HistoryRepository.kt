/*
 * Keeps each user's chat history per role as one JSON string in a private SharedPreferences file.
 * The key is made of the versioned prefix, the trimmed user id and the role id. saveRoleHistory
 * trims, encodes and commits synchronously, and only a successful write is announced through
 * ChatHistoryEventBridge. loadRoleHistory decodes the stored string and falls back to an empty
 * history stamped with the current time when the key is missing, blank or unreadable.
 * clearUserHistories deletes every role key of one user by prefix.
 */
@file:JvmName("HistoryRepositoryKt")

package com.garderex.qiqi_flutter.voice

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal const val PREF_NAME = "qiqi_chat_history"

internal const val USER_ROLE_KEY_PREFIX = "chat_history:v2:"

internal const val MAX_MESSAGES_PER_ROLE = 50

class HistoryRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun loadRoleHistory(userId: String, roleId: String): StoredRoleHistory {
        val raw = prefs.getString(roleKey(userId, roleId), null)
        if (raw.isNullOrBlank()) {
            return StoredRoleHistory(roleId = roleId, updatedAtMs = System.currentTimeMillis(), messages = emptyList())
        }
        // decode throws on malformed JSON, and any exception yields an empty history. The returned
        // roleId comes from the stored JSON, not from the argument.
        return try {
            decode(raw)
        } catch (_: Exception) {
            StoredRoleHistory(roleId = roleId, updatedAtMs = System.currentTimeMillis(), messages = emptyList())
        }
    }

    fun saveRoleHistory(
        userId: String,
        roleId: String,
        messages: List<StoredChatMessage>,
    ): Boolean {
        // Only the last entries are kept. For example, 70 messages in means entries 21 to 70 are
        // stored.
        val normalized = messages.takeLast(MAX_MESSAGES_PER_ROLE)
        val payload = StoredRoleHistory(
            roleId = roleId,
            updatedAtMs = System.currentTimeMillis(),
            messages = normalized,
        )
        // commit writes synchronously and reports success, which decides both the event and the
        // return value.
        val saved =
            prefs.edit()
                .putString(roleKey(userId, roleId), encode(payload))
                .commit()
        if (saved) {
            // 仅在历史成功写入后再广播更新。
            ChatHistoryEventBridge.emitRoleUpdated(
                roleId = roleId,
                updatedAtMs = payload.updatedAtMs,
            )
        }
        return saved
    }

    fun clearUserHistories(userId: String): Boolean {
        val userIdNormalized = normalizeUserId(userId)
        // The trailing colon keeps user alice from matching keys of user alice2; for example, "
        // alice " gives chat_history:v2:alice:.
        val prefix = "${USER_ROLE_KEY_PREFIX}${userIdNormalized}:"
        val keys = prefs.all.keys.filter { it.startsWith(prefix) }
        // No matching keys counts as success without touching storage.
        if (keys.isEmpty()) {
            return true
        }
        val editor = prefs.edit()
        keys.forEach { key -> editor.remove(key) }
        return editor.commit()
    }

    private fun roleKey(userId: String, roleId: String): String {
        val normalized = normalizeUserId(userId)
        return "$USER_ROLE_KEY_PREFIX$normalized:$roleId"
    }

    /**
     * Blank or whitespace-only ids all map to anonymous, so they share one set of histories.
     */
    private fun normalizeUserId(userId: String): String {
        return userId.trim().ifBlank { "anonymous" }
    }

    private fun encode(history: StoredRoleHistory): String {
        val root = JSONObject()
        root.put("roleId", history.roleId)
        root.put("updatedAtMs", history.updatedAtMs)
        val messages = JSONArray()
        history.messages.forEach { message ->
            messages.put(
                JSONObject()
                    .put("id", message.id)
                    .put("isUser", message.isUser)
                    .put("text", message.text)
                    .put("createdAtMs", message.createdAtMs),
            )
        }
        root.put("messages", messages)
        return root.toString()
    }

    /**
     * Missing fields fall back to opt defaults: empty strings, false and 0, with updatedAtMs
     * defaulting to now. Array items that are not objects are skipped.
     */
    private fun decode(raw: String): StoredRoleHistory {
        val root = JSONObject(raw)
        val messagesJson = root.optJSONArray("messages") ?: JSONArray()
        val messages = mutableListOf<StoredChatMessage>()
        for (index in 0 until messagesJson.length()) {
            val item = messagesJson.optJSONObject(index) ?: continue
            messages += StoredChatMessage(
                id = item.optString("id"),
                isUser = item.optBoolean("isUser"),
                text = item.optString("text"),
                createdAtMs = item.optLong("createdAtMs"),
            )
        }
        return StoredRoleHistory(
            roleId = root.optString("roleId"),
            updatedAtMs = root.optLong("updatedAtMs", System.currentTimeMillis()),
            messages = messages,
        )
    }
}
