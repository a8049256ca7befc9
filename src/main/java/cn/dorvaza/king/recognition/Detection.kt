/*
 * Holds one recognized item: its kind, id, score and a box given as x, y, w and h.
 */
package cn.dorvaza.king.recognition

data class Detection(val kind: String, val id: String, val score: Double, val x: Float, val y: Float, val w: Float, val h: Float)
