/*
 * Builds a RouteEstimate from a start observation that is still fresh at now. The confidence is
 * fixed at 0.6, and the last field is set to now plus 10_000. It returns null when the observation
 * is missing or stale.
 */
package cn.dorvaza.king.core

object EnemyRouteEngine {
    fun infer(observedStart: Observed<String>?, now: Long): RouteEstimate? {
        val start = observedStart?.takeIf { it.fresh(now) } ?: return null
        val text = if (start.value.contains("蓝")) "蓝区之后可能转向其他野区" else "红区之后可能转向其他野区"
        return RouteEstimate(
            text,
            0.6,
            "由${start.source.label}的开局观察推断，未确认实时位置",
            now + 10_000
        )
    }
}
