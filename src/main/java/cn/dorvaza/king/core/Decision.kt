/*
 * Groups a primary Advice with its alternatives, an optional strength, and notes.
 */
package cn.dorvaza.king.core

data class Decision(
    val primary: Advice,
    val alternatives: List<Advice>,
    val strength: Double?,
    val dataNotes: List<String>
)
