/*
 * Bundles a saved game state with its journal entries, save time and optional result.
 */
package cn.dorvaza.king.core

data class SessionSnapshot(
    val savedAt: Long,
    val state: GameState,
    val entries: List<JournalEntry>,
    val result: String? = null,
)
