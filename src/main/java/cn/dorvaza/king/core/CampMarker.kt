/*
 * The three results a camp marker reading can give; UNKNOWN covers any frame that cannot be judged
 * confidently.
 */
package cn.dorvaza.king.core

enum class CampMarker {
    ALIVE,
    EMPTY,
    UNKNOWN
}
