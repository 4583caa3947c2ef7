/*
 * Saves and reloads chat histories kept per user and per role through HistoryRepository, backed by
 * the Robolectric application. The tests check the 50-message cap and how user ids are matched.
 */
package com.garderex.qiqi_flutter.voice

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryRepositoryTest {
    private val repo = HistoryRepository(RuntimeEnvironment.getApplication())

    /**
     * Message ids are m0, m1 and so on, the flag is true on even indexes, and the number equals
     * the index, so equality checks also check order.
     */
    private fun messages(count: Int) = (0 until count).map { StoredChatMessage("m$it", it % 2 == 0, "text $it", it.toLong()) }

    /** Rule: a save keeps only the last 50 messages of a role, in order. */
    @Test
    fun saveKeepsTheLastFiftyMessages() {
        assertTrue(repo.saveRoleHistory("alice", "role1", messages(70)))
        val loaded = repo.loadRoleHistory("alice", "role1")
        // Dropping the oldest 20 of 70 messages leaves m20 to m69, the last 50.
        assertEquals(messages(70).drop(20), loaded.messages)
        assertEquals("role1", loaded.roleId)
    }

    /** Rule: histories are kept per trimmed user id (blank ids are one anonymous user) and role. */
    @Test
    fun historiesAreKeyedByTrimmedUserAndRole() {
        repo.saveRoleHistory(" alice ", "role1", messages(2))
        repo.saveRoleHistory("", "role1", messages(3))
        repo.saveRoleHistory("alice", "role2", messages(4))
        repo.saveRoleHistory("alicea", "role1", messages(5))

        assertEquals(2, repo.loadRoleHistory("alice", "role1").messages.size)
        // The empty id, a blank id and the literal anonymous id all reach the same three-message
        // history.
        assertEquals(3, repo.loadRoleHistory("  ", "role1").messages.size)
        assertEquals(3, repo.loadRoleHistory("anonymous", "role1").messages.size)

        // Clearing by the trimmed id removes both of alice's roles but leaves alicea and the
        // anonymous user, so ids must match exactly, not by prefix.
        assertTrue(repo.clearUserHistories(" alice"))
        assertEquals(0, repo.loadRoleHistory("alice", "role1").messages.size)
        assertEquals(0, repo.loadRoleHistory("alice", "role2").messages.size)
        assertEquals(5, repo.loadRoleHistory("alicea", "role1").messages.size)
        assertEquals(3, repo.loadRoleHistory("", "role1").messages.size)
    }
}
