/*
 * Tracks up to three camp health bars across frames, matching each bar to the nearest unmatched
 * member within 75 units. A member is defeated after two consecutive empty readings spaced 100–500
 * apart. It is also defeated when it is the only low-health member that vanished and the reward
 * callback accepts its position. observe returns true only on a frame that records a defeat and
 * leaves no member alive.
 */
package cn.dorvaza.king.core

/** 当前可见阵营生命槽；不把多个只读槽位虚构成确定怪物身份。 */
class CampHealthGroup {
    private val members = mutableListOf<Member>()
    private var multipleMemberFrames = 0

    fun observe(
        bars: List<MonsterHealth>,
        elapsed: Long,
        reward: (CombatPosition) -> Boolean = { false }
    ): Boolean {
        // This counts frames showing two or more live bars, caps at 2 and is never reset.
        if (bars.count { it.percent > 0 } >= 2) multipleMemberFrames = minOf(2, multipleMemberFrames + 1)
        val unmatched = members.toMutableList()
        var collapsed = false
        for (bar in bars) {
            // Removing matches from unmatched lets each member pair with at most one bar per
            // frame.
            val existing = unmatched.minByOrNull { it.position.distance(bar.position) }
                ?.takeIf { it.position.distance(bar.position) <= 75.0 }
            if (existing == null) {
                // Only positive bars can create members, so an empty bar never starts tracking.
                if (bar.percent > 0 && members.size < 3)
                    members += Member(bar.position, bar.percent, elapsed)
                continue
            }
            unmatched.remove(existing)
            existing.position = bar.position
            if (bar.percent > 0) {
                existing.percent = bar.percent
                existing.emptyFrames = 0
                existing.defeated = false
            } else if (!existing.defeated) {
                val gap = elapsed - existing.at
                // A gap outside 100..500 restarts the streak; readings at 0 then 300 reach 2 and
                // defeat the member, but 0 then 700 stays at 1.
                existing.emptyFrames = if (gap in 100..500) existing.emptyFrames + 1 else 1
                if (existing.emptyFrames >= 2) {
                    existing.defeated = true
                    collapsed = true
                }
            }
            existing.at = elapsed
        }
        // The member must have last shown 1–12 percent, 100–800 ago, and pass reward; singleOrNull
        // rejects the case when several qualify.
        val missing = unmatched.filter {
            !it.defeated && it.percent in 1..12 && elapsed - it.at in 100..800 && reward(it.position)
        }.singleOrNull()
        if (missing != null) {
            missing.defeated = true
            collapsed = true
        }
        return collapsed && !hasLivingMember
    }

    /**
     * This is true when a second live bar was seen on two frames but fewer than two members are
     * defeated.
     */
    val hasUnconfirmedSecondMember: Boolean get() = multipleMemberFrames >= 2 && defeatedCount < 2
    val hasLivingMember: Boolean get() = members.any { !it.defeated }
    /**
     * This requires a positive last reading seen within the past 600.
     */
    fun hasRecentLivingMember(elapsed: Long): Boolean =
        members.any { !it.defeated && it.emptyFrames == 0 && elapsed - it.at in 0..600 }
    val memberCount: Int get() = members.size
    val defeatedCount: Int get() = members.count { it.defeated }

    private data class Member(
        var position: CombatPosition,
        var percent: Int,
        var at: Long,
        var emptyFrames: Int = 0,
        var defeated: Boolean = false
    )
}
