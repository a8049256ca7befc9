/*
 * Describes one camp by id, display label and camp kind.
 */
package cn.dorvaza.king.core

data class MinimapCamp(
    val id: String,
    val label: String,
    val kind: CampKind,
)
