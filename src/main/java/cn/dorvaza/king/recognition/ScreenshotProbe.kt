/*
 * Runs a single-frame recognition self-test on a screenshot and returns a readable report with a
 * count of likely fields. For each enabled region of the layout, it crops the bitmap. Slot fields
 * are scored against stored templates, and other fields are read by OCR and parsed according to
 * their field name. The template snapshot is taken once and reused for every slot, and close()
 * releases the OCR reader.
 */
package cn.dorvaza.king.recognition

import android.graphics.Bitmap
import cn.dorvaza.king.core.Parsers
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RulePack
import cn.dorvaza.king.data.LayoutSnapshot
import cn.dorvaza.king.data.TemplateRepository

class ScreenshotProbe(private val templates: TemplateRepository) : AutoCloseable {
    private val reader = OcrReader()

    suspend fun inspect(bitmap: Bitmap, layout: LayoutSnapshot, rules: RulePack): String {
        return inspectDetailed(bitmap, layout, rules).report
    }

    suspend fun inspectDetailed(bitmap: Bitmap, layout: LayoutSnapshot, rules: RulePack): ProbeResult {
        val started = System.nanoTime()
        val snapshot = templates.snapshot()
        var likelyFields = 0
        val output = buildString {
            appendLine("星辰王者助手 · 截图识别自测")
            appendLine("布局：${layout.layout.title}")
            appendLine("图像：${bitmap.width}×${bitmap.height}")
            appendLine("模板：${snapshot.size}张")
            appendLine("仅展示单帧候选，不修改实时战局，不触发结算或语音。分数为相似度/一致性指标，不是实战准确率。")
            appendLine()
            val active = layout.regions.filterValues { it.enabled }
            active.forEach { (field, region) ->
                val label = RecognitionFields.names[field] ?: field
                appendLine("[$label] ${if (region.calibrated) "已校准" else "候选范围，实时不会录入"}")
                val crop = region.crop(bitmap)
                // A field name containing "slot" is matched as an image. Its kind is "item" when
                // the name starts with "item" and "hero" otherwise.
                if (field.contains("slot")) {
                    val kind = if (field.startsWith("item")) "item" else "hero"
                    val assessment = try {
                        templates.assess(kind, crop, snapshot)
                    } finally {
                        // The crop is recycled in finally, so it is freed even if assessment
                        // throws.
                        crop.recycle()
                    }
                    assessment.best?.let { candidate ->
                        appendLine("最佳候选：${rules.displayName(kind, candidate.id)}，相似度 ${candidate.score.format()}")
                    }
                    assessment.runnerUp?.let { candidate ->
                        appendLine("不同目标次选：${rules.displayName(kind, candidate.id)}，相似度 ${candidate.score.format()}")
                    }
                    // Only calibrated regions add to the count. An uncalibrated region with an
                    // accepted match is still printed, but it is not counted.
                    if (assessment.accepted != null && region.calibrated) likelyFields++
                    appendLine(assessment.reason)
                } else {
                    val text = reader.readOwned(crop, field)
                    val preview = text.take(600).ifBlank { "空文本" }
                    appendLine("OCR：$preview")
                    val candidate = when (field) {
                        "clock" -> Parsers.clock(text)?.let { "%02d:%02d".format(it / 60, it % 60) }
                        "result" -> text.trim().takeIf { it in setOf("胜利", "失败") }
                        "gold" -> Parsers.money(text)
                        "ally_economy", "enemy_economy" -> Parsers.money(text)
                        "ally_levels", "enemy_levels" -> Parsers.teamLevels(text)
                        "ally_roster", "ban_roster", "enemy_roster", "player" -> {
                            // The limit given to the roster parser is 16 for ban_roster and 5 for
                            // the other roster fields.
                            val heroes = Parsers.roster(text, rules, if (field == "ban_roster") 16 else 5)
                            // For "player", a list counts only if exactly one hero was parsed, so
                            // reading two names gives null. Ids with no hero entry are shown as
                            // they are.
                            heroes.takeIf { it.isNotEmpty() && (field != "player" || it.size == 1) }?.map { rules.hero(it)?.name ?: it }
                        }
                        "enemy_equipment", "equipment" -> rules.items.filter { text.replace(" ", "").contains(it.name) }
                            .takeIf { it.isNotEmpty() }?.map { it.name }
                        else -> null
                    }
                    if (candidate != null && region.calibrated) likelyFields++
                    appendLine("读到候选：${candidate ?: "没有有效候选，请核对字段/框选范围"}")
                }
                appendLine()
            }
            if (active.isEmpty()) appendLine("此布局没有启用范围，请先保存并启用要测试的字段。")
            appendLine(if (likelyFields > 0) "✓ 单帧测试有有效候选（${likelyFields}项）；请核对它是否与你截图一致。" else "测试未得到有效候选：请按上面的原因重新框选或补充模板。")
            // Integer division truncates to whole milliseconds, so 12,900,000 ns prints as 12 ms.
            appendLine("测试范围：${active.size} 项；耗时 ${(System.nanoTime() - started) / 1_000_000} ms")
            appendLine("单帧候选不代表实时识别已确认。实时仍需两帧、对应布局、有效范围与人工校正保护。ONNX不在此自测中运行。")
        }
        return ProbeResult(output, likelyFields)
    }

    private fun Double.format() = "%.3f".format(this)
    private fun RulePack.displayName(kind: String, id: String) = (if (kind == "hero") hero(id)?.name else item(id)?.name) ?: id
    override fun close() = reader.close()
}
