package cn.dorvaza.king.core

/** 漫游路线估计，附带概率、依据和过期时间。 */
data class RouteEstimate(
    val route: String,
    val probability: Double,
    val basis: String,
    val expiresAt: Long
)
