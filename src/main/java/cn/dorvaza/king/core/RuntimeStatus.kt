package cn.dorvaza.king.core

/**
 * A machine-readable runtime state code with its title, reason and the user's next action.
 */
data class RuntimeStatus(
    val code: String,
    val title: String,
    val reason: String,
    val action: String,
    val running: Boolean = false,
)
