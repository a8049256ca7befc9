package cn.dorvaza.king.core

/** 野区刷新规则。 */
data class ResourceRule(
    val id: String,
    val name: String,
    val firstSpawn: Int?,
    val respawn: Int?,
    val enabled: Boolean = false
)
