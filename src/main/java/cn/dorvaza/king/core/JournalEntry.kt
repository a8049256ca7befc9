/*
 * Records one log message with a type string and a Long timestamp.
 */
package cn.dorvaza.king.core

data class JournalEntry(
    val at: Long,
    val type: String,
    val message: String,
)
