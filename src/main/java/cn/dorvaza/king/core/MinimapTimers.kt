package cn.dorvaza.king.core

/**
 * The jungle camps shown on the minimap and their countdowns on the game clock. First spawn and
 * respawn seconds come from each camp's CampKind; ally_/enemy_ are seen from the player's side.
 */
object MinimapTimers {
    val camps: List<MinimapCamp> = listOf(
        MinimapCamp("ally_blue", "我方蓝buff", CampKind.BUFF),
        MinimapCamp("ally_red", "我方红buff", CampKind.BUFF),
        MinimapCamp("enemy_blue", "敌方蓝buff", CampKind.BUFF),
        MinimapCamp("enemy_red", "敌方红buff", CampKind.BUFF),
        MinimapCamp("ally_small_2", "我方小野2", CampKind.SMALL),
        MinimapCamp("ally_small_3", "我方小野3", CampKind.SMALL),
        MinimapCamp("ally_small_6", "我方小野6", CampKind.SMALL),
        MinimapCamp("enemy_small_2", "敌方小野2", CampKind.SMALL),
        MinimapCamp("enemy_small_3", "敌方小野3", CampKind.SMALL),
        MinimapCamp("enemy_small_6", "敌方小野6", CampKind.SMALL),
        MinimapCamp("early_tyrant", "前期暴君", CampKind.EARLY_BOSS),
        MinimapCamp("early_overlord", "前期主宰", CampKind.EARLY_BOSS),
        MinimapCamp("tyrant", "暴君", CampKind.BOSS),
        MinimapCamp("overlord", "主宰", CampKind.BOSS),
        MinimapCamp("crab", "河蟹", CampKind.CRAB),
        MinimapCamp("storm", "风暴龙王", CampKind.STORM),
    )

    private val byId = camps.associateBy { it.id }

    // 兵线：首波30秒出兵，之后每30秒一波。
    private const val WAVE_FIRST = 30
    private const val WAVE_EVERY = 30

    fun find(id: String): MinimapCamp? = byId[id]

    /**
     * A camp can be recorded as defeated only while it is up: spawned, still respawning in this
     * stage, and not counting down from an earlier defeat.
     */
    fun canRecord(camp: MinimapCamp, seconds: Int, events: List<ResourceEvent>): Boolean =
        view(camp, seconds, events)?.let { it.remaining == null } == true

    /**
     * The countdown to the camp's next spawn, or its status while it is up. Null means the camp
     * does not spawn again in this stage: an early boss once the boss stage starts (or whose
     * respawn would fall in it), and a camp without respawn after its defeat.
     */
    fun view(camp: MinimapCamp, seconds: Int, events: List<ResourceEvent>): MinimapTimer? {
        val kind = camp.kind
        // Early bosses only hold the pit until the boss stage begins.
        val stageEnd = if (kind == CampKind.EARLY_BOSS) CampKind.BOSS.first else null
        if (stageEnd != null && seconds >= stageEnd) return null
        if (seconds < kind.first) return MinimapTimer(camp.label, kind.first - seconds, "未刷新")
        val killed = events.lastOrNull { it.id == camp.id }?.killedAtGameSec
            ?: return MinimapTimer(camp.label, null, "已刷新")
        val respawn = kind.respawn ?: return null
        val next = killed + respawn
        if (stageEnd != null && next >= stageEnd) return null
        return if (next > seconds) MinimapTimer(camp.label, next - seconds, "刷新中")
        else MinimapTimer(camp.label, null, "已刷新")
    }

    /** Seconds until the next minion wave. */
    fun wave(seconds: Int): MinimapTimer {
        val remaining = if (seconds < WAVE_FIRST) WAVE_FIRST - seconds
            else WAVE_EVERY - (seconds - WAVE_FIRST) % WAVE_EVERY
        return MinimapTimer("下一波兵线", remaining, "出兵")
    }
}
