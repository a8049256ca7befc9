/*
 * Bundles a match outcome: accepted candidate, top two candidates, and a reason.
 */
package cn.dorvaza.king.core

data class MatchAssessment(
    val accepted: MatchCandidate?,
    val best: MatchCandidate?,
    val runnerUp: MatchCandidate?,
    val reason: String,
)
