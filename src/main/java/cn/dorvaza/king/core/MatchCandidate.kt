/*
 * Pairs a candidate id with its numeric match score.
 */
package cn.dorvaza.king.core

data class MatchCandidate(
    val id: String,
    val score: Double
)
