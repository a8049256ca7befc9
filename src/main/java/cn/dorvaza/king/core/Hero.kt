package cn.dorvaza.king.core

data class Hero(
    val id: String,
    val name: String,
    val roles: List<String>,
    val tags: Set<String>,
    val early: Double,
    val mid: Double,
    val late: Double,
    val mana: Double,
    val difficulty: String,
    val counters: List<String> = emptyList(),
    val synergy: List<String> = emptyList(),
) {
    // Rating for the game phase that time t falls into.
    fun power(t: Int): Double = when {
        // Checked in order: t below 240 is early, 240 through 599 is mid, 600 onward is late.
        t < 240 -> early
        t < 600 -> mid
        else -> late
    }
}
