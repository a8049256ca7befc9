/*
 * Carries one draft analysis: summary text, gap labels, up to four picks with notes, counter
 * chains and a reference-only flag.
 */
package cn.dorvaza.king.core

data class BpReport(
    val summary: String,
    val gaps: List<String>,
    val picks: List<Pair<Hero, String>>,
    val chains: List<String>,
    val referenceOnly: Boolean,
)
