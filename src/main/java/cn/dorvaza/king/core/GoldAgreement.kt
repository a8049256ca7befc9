package cn.dorvaza.king.core

object GoldAgreement {
    fun agrees(previous: Int, current: Int, elapsedMs: Long): Boolean {
        if (previous < 0 || previous >= 1_000_000 || current < 0 || current >= 1_000_000 || elapsedMs < 1 || elapsedMs >= 8_000) return false
        // Up to 6 gold per second (rounded up) plus a slack of 3
        val growth = (elapsedMs * 6 + 999) / 1000 + 3
        // Gold may never fall. Over 2500 ms it may rise by at most 15 + 3 = 18.
        val delta = current.toLong() - previous
        return current >= previous && delta <= growth
    }
}
