/*
 * Pairs each boss id with its other-phase id and picks which boss timer to show.
 */
package cn.dorvaza.king.core

object MinimapPositioning {
    fun otherPhase(id: String): String = when (id) {
        "tyrant" -> "early_tyrant"
        "early_tyrant" -> "tyrant"
        "overlord" -> "early_overlord"
        "early_overlord" -> "overlord"
        else -> id
    }

    fun countdown(camp: MinimapCamp, seconds: Int, events: List<ResourceEvent>): MinimapTimer? {
        // While seconds is below CampKind.BOSS.first, a visible early-phase timer hides this one
        // by returning null; otherwise the camp's own view is returned.
        if (camp.kind == CampKind.BOSS && seconds < CampKind.BOSS.first) {
            val earlyId = otherPhase(camp.id)
            if (MinimapTimers.find(earlyId)?.let { MinimapTimers.view(it, seconds, events) } != null) return null
        }
        return MinimapTimers.view(camp, seconds, events)
    }
}
