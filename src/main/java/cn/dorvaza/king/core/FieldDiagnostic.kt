/*
 * Immutable record of six strings with generated equals, copy and toString; raw defaults to empty.
 */
package cn.dorvaza.king.core

data class FieldDiagnostic(
    val key: String,
    val label: String,
    val code: String,
    val reason: String,
    val action: String,
    val raw: String = ""
)
