/*
 * Holds a probe's text report and its count of candidates.
 */
package cn.dorvaza.king.recognition

data class ProbeResult(val report: String, val candidates: Int)
