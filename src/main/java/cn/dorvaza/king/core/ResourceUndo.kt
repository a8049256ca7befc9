package cn.dorvaza.king.core

/** 资源动作的撤销入口，绑定对局和过期时间。 */
data class ResourceUndo(
    val matchId: String,
    val previous: ResourceEvent?,
    val recorded: ResourceEvent,
    val expiresAt: Long
)
