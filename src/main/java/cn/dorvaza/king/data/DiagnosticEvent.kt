/*
 * Diagnostic record with a module, code, detail, suggested action, two timestamps and a repeat
 * count.
 */
package cn.dorvaza.king.data

data class DiagnosticEvent(
    val at: Long,
    val lastAt: Long,
    val module: String,
    val code: String,
    val detail: String,
    val action: String,
    val repeats: Int = 1
)
