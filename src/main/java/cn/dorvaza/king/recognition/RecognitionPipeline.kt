/*
 * Turns one captured screen bitmap into confirmed match-state fields and per-field diagnostics.
 * process reads the layout's regions with OCR, template matching and an optional ONNX detector,
 * and passes each parsed candidate through the EvidenceGate via accept. It builds an updated state
 * copy in a local variable and commits it through app.applyRecognition only if the match, layout
 * revision and template revision still equal those captured at the start of the frame. The gate,
 * the slot maps and the last-seen keys persist between calls, so overlapping process calls on one
 * instance would share them; close releases the OCR reader and the ONNX detector.
 */
package cn.dorvaza.king.recognition

import android.graphics.Bitmap
import cn.dorvaza.king.core.Economy
import cn.dorvaza.king.core.EvidenceGate
import cn.dorvaza.king.core.FieldDiagnostic
import cn.dorvaza.king.core.GoldAgreement
import cn.dorvaza.king.core.Levels
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Parsers
import cn.dorvaza.king.core.RecognitionFields
import cn.dorvaza.king.core.RosterEvidence
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.core.TabletBattleHud
import cn.dorvaza.king.data.AppRuntime
import cn.dorvaza.king.data.Region
import cn.dorvaza.king.data.TemplateMatch
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Constructing the pipeline loads the ONNX model immediately and reports its status, so a failed
 * load is visible before the first frame is processed.
 */
class RecognitionPipeline(private val app: AppRuntime) : AutoCloseable {
    private val reader = OcrReader()
    private val gate = EvidenceGate()
    private val onnx = OnnxDetector(app.context)
    /**
     * Hero ids keyed by slot number from template matching, filled slot by slot during one frame
     * and cleared at the start of every process call.
     */
    private val allySlots = mutableMapOf<Int, String>()
    private val enemySlots = mutableMapOf<Int, String>()
    /**
     * These four values record the match, layout/template revision, rule hash and generation seen
     * last; a change in any of them clears the gate.
     */
    private var lastMatch = ""
    private var lastGeneration = -1L
    private var ruleVersion = ""
    private var regionRevision = ""

    init {
        onnx.load()
        app.diagnosticEvent(
            "可选ONNX模型",
            "MODEL_STATUS",
            onnx.status,
            "未安装或加载失败仍可用OCR/模板；外部模型需配套描述和规定的输入输出格式。"
        )
        // Publishes the model status and template count so diagnostics show them before any frame
        // arrives.
        app.diag { it.copy(model = onnx.status, templates = app.templates.count()) }
    }

    /**
     * A manual value survives only while it is still fresh and under 30 s old; otherwise the new
     * reading wins. Example: manual gold set at 0 and OCR gold at 20,000 ms keeps the manual
     * value, while OCR gold at 31,000 ms replaces it.
     */
    private fun <T> merge(old: Observed<T>?, fresh: Observed<T>, now: Long): Observed<T> =
        if (old?.source == Source.MANUAL && old.fresh(now) && now - old.at < 30_000L) old
        else fresh

    /**
     * Returns the number of fields this frame updated. It returns 0 when the frame is skipped,
     * when a clock restart is confirmed, or when the commit is refused or the inputs changed
     * during processing.
     */
    suspend fun process(
        bitmap: Bitmap,
        generation: Long = app.recognitionGeneration,
        capturedAt: Long = System.currentTimeMillis()
    ): Int {
        // Skips frames from an outdated generation, and frames arriving while input is paused,
        // recognition is suspended or capture is stopped.
        if (
            generation != app.recognitionGeneration || app.diagnostics.value.inputPaused
            || app.diagnostics.value.suspended || !app.diagnostics.value.captureRunning
        ) return 0
        val layoutSnapshot = app.roi.snapshot()
        val templateRevision = app.templates.getRevision()
        // Hashing the rule text means any rule edit counts as a new rule version and resets the
        // gate below.
        val ruleHash = app.rules.raw.toString().hashCode().toString()
        val roiRevision =
            "${layoutSnapshot.layout}:${layoutSnapshot.revision}:$templateRevision"
        // Gate evidence from a different match, rule set, layout, template set or generation must
        // not confirm values now, so the gate is emptied first.
        if (
            lastMatch != app.state.value.matchId || ruleVersion != ruleHash
            || regionRevision != roiRevision || lastGeneration != generation
        ) {
            gate.clear()
            lastMatch = app.state.value.matchId
            ruleVersion = ruleHash
            regionRevision = roiRevision
            lastGeneration = generation
        }
        // Slot maps are cleared so that rosters built from template slots reflect only this
        // frame's matches.
        gate.beginFrame()
        allySlots.clear()
        enemySlots.clear()
        val regions = layoutSnapshot.regions
        val diagnostics = mutableMapOf<String, String>()
        val details = mutableMapOf<String, FieldDiagnostic>()
        val pack = app.rules.pack
        var next = app.state.value
        var updates = 0
        var pendingRecognizedResult: String? = null
        // Every region first gets a baseline status (DISABLED, UNCALIBRATED or NOT_READ); later
        // notes for the same key overwrite it, so regions that are never read still appear in
        // diagnostics.
        regions.forEach { (key, region) ->
            note(
                diagnostics, details, key,
                when {
                    !region.enabled -> "DISABLED"
                    !region.calibrated -> "UNCALIBRATED"
                    else -> "NOT_READ"
                },
                when {
                    !region.enabled -> "此范围未启用。"
                    !region.calibrated -> "尚未保存校准；默认框不提交战局。"
                    else -> "等待读取本帧内容。"
                }
            )
        }
        // 平板战斗 HUD 定位出的时钟范围
        val tablet = TabletBattleHud.detect(
            bitmap.width,
            bitmap.height
        ) { x, y -> bitmap.getPixel(x, y) } ?: app.diagnostics.value.tabletHud(capturedAt)
        // When the HUD is located, either in this frame or from the diagnostics fallback for this
        // capture time, a clock region is built from the fixed clockStart and clockEnd points and
        // marked calibrated.
        val detectedClock = tablet?.let {
            val start = TabletBattleHud.clockStart
            val end = TabletBattleHud.clockEnd
            Region(start.x, start.y, end.x - start.x, end.y - start.y, calibrated = true)
        }
        // The last confirmed game time serves as the reference that decides which clock candidate
        // is plausible.
        val confirmedClock = next.gameSec(capturedAt)
        // 先读已校准的时钟范围，再读 HUD 推算的范围。
        val clockCandidates = listOfNotNull(regions["clock"]?.takeIf { it.enabled && it.calibrated }, detectedClock)
            .distinct()
        // The first parsable value is kept as a fallback, and a candidate within 10 s of the
        // confirmed time (or any candidate when none is confirmed) wins and ends the loop.
        // Example: confirmed 300, calibrated box reads 512, HUD box reads 305, so clock becomes
        // 305; if only 512 is read, clock stays 512 and is later flagged CLOCK_JUMP.
        var clock: Int? = null
        for (candidate in clockCandidates) {
            val text = read(bitmap, diagnostics, details, "clock", candidate) ?: continue
            val value = Parsers.clock(text)
            if (value == null) {
                // A failure is recorded only while no candidate has parsed yet, so an earlier
                // valid reading is not reported as invalid.
                if (clock == null) {
                    diagnostics["clock"] = text.take(300)
                    note(diagnostics, details, "clock",
                        if (text.isBlank()) "OCR_EMPTY" else "FORMAT_INVALID",
                        "尚未在对局时钟区域读到有效时间。")
                }
                continue
            }
            if (clock == null) { diagnostics["clock"] = text.take(300); clock = value }
            if (confirmedClock == null || abs(confirmedClock - value) <= 10) {
                diagnostics["clock"] = text.take(300); clock = value; break
            }
        }
        if (clock != null) {
            val restart = app.clockRegressed(next.matchId, clock)
            // A large difference counts as a jump only when clockRegressed did not already
            // classify the reading as a restart.
            val clockJump = !restart && confirmedClock != null && abs(confirmedClock - clock) > 10
            val accepted = when {
                restart -> true
                clockJump -> {
                    note(
                        diagnostics, details, "clock", "CLOCK_JUMP",
                        "读到游戏时间${clock}秒，与最近确认时间相差超过10秒。",
                        "核对时钟区域，或为新比赛开始新对局。"
                    )
                    false
                }
                else -> true
            }
            // The timed check compares the stored candidate with the new one. Game seconds must
            // not go backwards, and for a restart they must strictly advance, and the advance must
            // match the wall-clock gap within 1.6 s. Example: stored 100, current 102, gap 2,300
            // ms gives a difference of 300, which passes; a gap of 4,000 ms gives 2,000 and fails.
            // Restarts use their own gate key, restart_clock.
            if (accepted && accept(capturedAt, diagnostics, details, if (restart) "restart_clock" else "clock", clock, { stored, current, elapsedMs ->
                    val elapsed = current - (stored as Int)
                    // 时间只能随连续帧前进；倒退后的时间须在下一帧确实前进后才确认。
                    elapsed >= 0 && (!restart || elapsed > 0) && abs(elapsed * 1000L - elapsedMs) <= 1_600L
                })
            ) {
                // A clock read against a layout that has since changed is not committed.
                if (app.roi.revision == layoutSnapshot.revision) {
                    val observed = Observed(clock, Source.OCR, capturedAt, 0.82, 15_000L)
                    if (app.confirmBattleClock(generation, next.matchId, observed, restart)) {
                        // A confirmed restart ends the frame here, so nothing else from this frame
                        // is applied.
                        if (restart) return 0
                        // Takes the clock that app.state now holds rather than the local reading,
                        // keeping next consistent with what confirmBattleClock stored.
                        next = next.copy(clock = app.state.value.clock)
                        updates++
                    }
                }
            }
        }
        // Covers every enabled text region except the clock and icon slots; the economy and levels
        // text is only stored here and is parsed jointly further down.
        regions.filter { (key, region) ->
            key != "clock" && region.enabled && !key.contains("slot")
        }.forEach { (key, region) ->
            val text = read(bitmap, diagnostics, details, key, region) ?: return@forEach
            diagnostics[key] = text.take(300)
            // The raw text stays in diagnostics, but uncalibrated boxes never feed match state.
            if (!region.calibrated) {
                note(diagnostics, details, key, "UNCALIBRATED", "读到了候选文本，但范围未保存校准，不能录入战局。")
                return@forEach
            }
            // A failure status is set first; when a value parses, accept overwrites it with
            // CONFIRMED or WAIT_SECOND_FRAME.
            note(diagnostics, details, key, if (text.isBlank()) "OCR_EMPTY" else "FORMAT_INVALID",
                if (text.isBlank()) "本范围没有读到文字。可能界面不符、框选偏移、字太小或被遮挡。" else "读到文字，但不符合此字段的格式/规则。")
            // A result is taken only after more than 60 s of game time and only for an exact match
            // of one of the two result words. It is held as pending and finished only after the
            // commit succeeds.
            when (key) {
                "result" ->
                    if ((next.gameSec(capturedAt) ?: 0) > 60 && text.trim() in setOf("胜利", "失败") && accept(capturedAt, diagnostics, details, key, text.trim())) pendingRecognizedResult = "画面结算：${text.trim()}"
                "ban_roster" -> Parsers.roster(text, pack, 16).takeIf { it.isNotEmpty() }
                    ?.let { if (accept(capturedAt, diagnostics, details, key, it)) {
                        // The ban roster allows up to 16 heroes and stays valid for one hour.
                        next = next.copy(banned = merge(next.banned, observation(capturedAt, it, 3_600_000L), capturedAt)); updates++
                    }}
                "player" -> Parsers.roster(text, pack).singleOrNull()
                    ?.let { if (accept(capturedAt, diagnostics, details, key, it)) {
                        next = next.copy(player = merge(next.player, observation(capturedAt, it, 3_600_000L), capturedAt)); updates++
                    }}
                "gold" -> Parsers.money(text)?.let {
                    if (accept(capturedAt, diagnostics, details, key, it, { old, value, elapsed ->
                            GoldAgreement.agrees(old as Int, value, elapsed)
                        })) {
                        // Gold confirmation goes through GoldAgreement with the elapsed time,
                        // because the amount may change between frames; the value goes stale after
                        // 10 s.
                        next = next.copy(gold = merge(next.gold, observation(capturedAt, it, 10_000L), capturedAt)); updates++
                    }
                }
                "ally_roster", "enemy_roster" -> Parsers.roster(text, pack).takeIf { it.isNotEmpty() }?.let {
                    if (accept(capturedAt, diagnostics, details, key, it)) {
                        val heroes = observation(capturedAt, it, 3_600_000L)
                        // Rosters go through RosterEvidence.merge instead of merge, so OCR,
                        // template and model evidence are combined by that merger.
                        next = if (key == "ally_roster") next.copy(allyHeroes = RosterEvidence.merge(next.allyHeroes, heroes, capturedAt))
                        else next.copy(enemyHeroes = RosterEvidence.merge(next.enemyHeroes, heroes, capturedAt)); updates++
                    }
                }
                "equipment", "enemy_equipment" -> {
                    // Spaces are removed, and items count as found when their rule name appears as
                    // a substring. The ids therefore follow pack.items order, not screen order,
                    // and duplicates collapse. Own equipment allows 1 to 6 items and enemy
                    // equipment 1 to 30.
                    val compact = text.replace(" ", "")
                    val items = pack.items.filter { compact.contains(it.name) }.map { it.id }.distinct()
                    val maxItems = if (key == "equipment") 6 else 30
                    if (items.size in 1..maxItems && accept(capturedAt, diagnostics, details, key, items)) {
                        if (key == "equipment") {
                            next = next.copy(equipment = merge(next.equipment, observation(capturedAt, items, 30_000L), capturedAt)); updates++
                        } else {
                            next = next.copy(enemyEquipment = merge(next.enemyEquipment, observation(capturedAt, items, 25_000L), capturedAt)); updates++
                        }
                    }
                }
            }
        }

        val allyEconomyRegion = regions["ally_economy"]
        val enemyEconomyRegion = regions["enemy_economy"]
        // The amounts are parsed from the stored diagnostic text, which holds at most 300
        // characters.
        val allyMoney = diagnostics["ally_economy"]?.let(Parsers::money)
        val enemyMoney = diagnostics["enemy_economy"]?.let(Parsers::money)
        // Both totals must come from this same frame, from calibrated boxes, and lie within
        // 500..999,999 before they are gated as one joint value.
        if (allyEconomyRegion?.calibrated == true && enemyEconomyRegion?.calibrated == true && allyMoney != null && enemyMoney != null &&
            allyMoney in 500..999_999 && enemyMoney in 500..999_999) {
            val value = Economy(allyMoney, enemyMoney)
            // Counts as the same value when both sides moved by less than 1,500. Example: stored
            // (8,000, 9,000) against fresh (9,200, 9,100) agrees; an ally total of 9,600 differs
            // by 1,600 and does not.
            if (accept(capturedAt, diagnostics, details, "joint_economy", value, same = { old, fresh ->
                    val stored = old as Economy
                    abs(stored.ally - fresh.ally) < 1_500 && abs(stored.enemy - fresh.enemy) < 1_500
                })) {
                next = next.copy(
                    economy = merge(next.economy, Observed(value, Source.OCR, capturedAt, 0.85, 60_000L), capturedAt)
                )
                updates++
            }
        }
        val allyLevelsRegion = regions["ally_levels"]
        val enemyLevelsRegion = regions["enemy_levels"]
        val allyLevels = diagnostics["ally_levels"]?.let(Parsers::teamLevels)
        val enemyLevels = diagnostics["enemy_levels"]?.let(Parsers::teamLevels)
        // Both teams' levels must parse in the same frame; the pair is gated as one joint value
        // with the default equality check.
        if (allyLevelsRegion?.calibrated == true && enemyLevelsRegion?.calibrated == true && allyLevels != null && enemyLevels != null) {
            val value = Levels(allyLevels, enemyLevels)
            if (accept(capturedAt, diagnostics, details, "joint_levels", value)) {
                next = next.copy(
                    levels = merge(next.levels, Observed(value, Source.OCR, capturedAt, 0.82, 30_000L), capturedAt)
                )
                updates++
            }
        }
        // A null amount also counts as out of range, so a missing side produces PAIR_INCOMPLETE
        // for each calibrated partner.
        if (allyEconomyRegion?.enabled == true && enemyEconomyRegion?.enabled == true &&
            (allyMoney !in 500..999_999 || enemyMoney !in 500..999_999)) {
            listOf("ally_economy", "enemy_economy").filter { regions[it]?.calibrated == true }.forEach { key ->
                note(
                    diagnostics, details, key, "PAIR_INCOMPLETE",
                    "双方总经济未在同一帧同时读到有效金额（500至999999）。"
                )
            }
        }
        if (allyLevelsRegion?.enabled == true && enemyLevelsRegion?.enabled == true && (allyLevels == null || enemyLevels == null)) {
            listOf("ally_levels", "enemy_levels").filter { regions[it]?.calibrated == true }.forEach { key ->
                note(
                    diagnostics, details, key, "PAIR_INCOMPLETE",
                    "双方必须同一帧各读到五个1至15级数字。"
                )
            }
        }
        val resultRegion = regions["result"]
        // Explains why a read result will not end the match without more than 60 s of known game
        // time.
        if (resultRegion?.calibrated == true && resultRegion.enabled) {
            val seconds = next.gameSec(capturedAt)
            if (seconds == null || seconds <= 60) note(
                diagnostics, details, "result", "RESULT_CLOCK_REQUIRED",
                "没有可靠且超过60秒的游戏时间，不会自动结束对局。",
                "先在对局界面确认时间；也可手动结束本局。"
            )
        }
        // Each pair is listed in both directions, so whichever side is configured gets
        // PAIR_CONFIG_REQUIRED when its partner is missing, disabled or uncalibrated.
        listOf(
            "ally_economy" to "enemy_economy", "enemy_economy" to "ally_economy",
            "ally_levels" to "enemy_levels", "enemy_levels" to "ally_levels"
        ).forEach { (first, second) ->
            val firstRegion = regions[first]
            val secondRegion = regions[second]
            if (firstRegion?.enabled == true && firstRegion.calibrated &&
                (secondRegion == null || !secondRegion.enabled || !secondRegion.calibrated)) {
                note(
                    diagnostics, details, first, "PAIR_CONFIG_REQUIRED",
                    "另一方的对应范围尚未启用或校准，无法共同确认。",
                    "在同一战绩截图上分别校准双方${if (first.contains("economy")) "总经济" else "五人等级"}，都保存启用。"
                )
            }
        }

        // Icon slots are matched only when they are enabled and calibrated.
        val fieldRegions = regions.filter { (key, region) ->
            key.contains("slot") && region.enabled && region.calibrated
        }
        val itemIds = mutableMapOf<Int, String>()
        fieldRegions.forEach { (key, region) ->
            val kind = if (key.startsWith("item")) "item" else "hero"
            val cropped = region.crop(bitmap)
            // The crop is recycled in finally, even if assessment throws.
            val assessment = try {
                app.templates.assess(kind, cropped)
            } finally { cropped.recycle() }
            val match = assessment.accepted?.let { TemplateMatch(it.id, it.score) } ?: run {
                    note(diagnostics, details, key, "TEMPLATE_REJECTED", assessment.reason,
                        RecognitionFields.help(key) +
                            " 现有${kind}有效样本：${app.templates.snapshot().count { it.kind == kind }}。",
                        assessment.best?.let { "最佳${it.id}：${"%.3f".format(it.score)}" }.orEmpty())
                    return@forEach
                }
            // A template id with no matching rule entry is refused, which keeps stale samples out
            // of match state.
            val ruleExists = if (kind == "hero") pack.hero(match.id) != null else pack.item(match.id) != null
            if (!ruleExists) {
                note(diagnostics, details, key, "UNKNOWN_RULE_ID",
                    "模板匹配到了${match.id}，但当前规则没有此目标，不能录入。"
                    , "更新英雄/装备规则，或删除过期样本并重新保存当前目标模板。")
                return@forEach
            }
            if (!accept(capturedAt, diagnostics, details, key, match.id)) return@forEach
            // The slot number is the suffix after the last underscore; a non-numeric suffix skips
            // the key after accept has already noted it.
            val slot = key.substringAfterLast('_').toIntOrNull() ?: return@forEach
            if (kind == "hero" && pack.hero(match.id) != null) {
                // The side's roster is rebuilt from every slot confirmed so far this frame, sorted
                // by slot and deduplicated. Example: ally_slot_1 gives [A], then ally_slot_3 gives
                // [A, B], each merged as it arrives.
                if (key.startsWith("ally")) allySlots[slot] = match.id
                else if (key.startsWith("enemy")) enemySlots[slot] = match.id
                val heroes = (if (key.startsWith("ally")) allySlots else enemySlots)
                    .toSortedMap().values.toList().distinct()
                val observed = Observed(heroes, Source.TEMPLATE, capturedAt, match.confidence, 3_600_000L)
                next = if (key.startsWith("ally")) next.copy(allyHeroes = RosterEvidence.merge(next.allyHeroes, observed, capturedAt))
                else next.copy(enemyHeroes = RosterEvidence.merge(next.enemyHeroes, observed, capturedAt))
                 updates++
             }
            // Only keys beginning with item fill the inventory map.
            if (kind == "item" && pack.item(match.id) != null && key.startsWith("item"))
                itemIds[slot] = match.id
        }
        // 六个装备槽全部确认后才整体提交背包。
        if (itemIds.size == 6 && (1..6).all { itemIds.containsKey(it) }) {
            // The inventory is committed only when slots 1 to 6 are all present, as a list ordered
            // by slot number.
            next = next.copy(equipment = merge(next.equipment, Observed(
                itemIds.toSortedMap().values.toList(), Source.TEMPLATE, capturedAt, 0.92, 15_000L), capturedAt))
            updates++
        }
        // When fewer than six slots matched, each confirmed item slot is relabeled
        // PARTIAL_INVENTORY because no inventory was committed.
        if (itemIds.size < 6) details.values.filter { it.key.startsWith("item_slot_") && it.code == "CONFIRMED" }.forEach {
            note(diagnostics, details, it.key, "PARTIAL_INVENTORY", "该图标已匹配，但六槽尚未全部确认；不提交完整背包。", "核对全部六个装备槽的范围和样本，或人工填写完整装备。")
        }

        // Model detections count for a roster when the box centre lies inside the region. At most
        // five distinct known heroes are taken, gated under a model_ key so they build evidence
        // separately from OCR.
        val detections = onnx.infer(bitmap)
        regions.filter { (key, region) ->
            key in setOf("ally_roster", "enemy_roster") && region.enabled && region.calibrated
        }.forEach { (key, region) ->
            val heroes = detections.filter {
                it.kind == "hero" && pack.hero(it.id) != null && region.x <= it.x + it.w / 2 && it.x + it.w / 2 <= region.x + region.w &&
                    region.y <= it.y + it.h / 2 && it.y + it.h / 2 <= region.y + region.h
            }.map { it.id }.distinct().take(5)
            if (heroes.isNotEmpty() && accept(capturedAt, diagnostics, details, "model_$key", heroes)) {
                val observed = Observed(heroes, Source.MODEL, capturedAt, 0.85, 3_600_000L)
                next = if (key == "ally_roster") next.copy(allyHeroes = RosterEvidence.merge(next.allyHeroes, observed, capturedAt))
                else next.copy(enemyHeroes = RosterEvidence.merge(next.enemyHeroes, observed, capturedAt)); updates++
            }
        }

        // Captured as a val so the updater lambda sees a fixed snapshot.
        val committed = next
        // The updater leaves state untouched if the match changed or ended, or if the layout or
        // templates changed while the frame was processed; otherwise each field keeps whichever
        // observation latest prefers.
        val committedRecognition = app.applyRecognition(
            generation,
            capturedAt
        ) { current ->
            if (
                current.matchId != committed.matchId || current.ended
                || app.roi.revision != layoutSnapshot.revision
                || app.templates.getRevision() != templateRevision
            ) return@applyRecognition current
            // 只合并比当前状态更新的本帧观测
                current.copy(
                    player = latest(capturedAt, current.player, committed.player),
                    allyHeroes = latest(capturedAt, current.allyHeroes, committed.allyHeroes),
                    enemyHeroes = latest(capturedAt, current.enemyHeroes, committed.enemyHeroes),
                    banned = latest(capturedAt, current.banned, committed.banned),
                    economy = latest(capturedAt, current.economy, committed.economy),
                    levels = latest(capturedAt, current.levels, committed.levels),
                    gold = latest(capturedAt, current.gold, committed.gold),
                    equipment = latest(capturedAt, current.equipment, committed.equipment),
                    enemyEquipment = latest(
                        capturedAt,
                        current.enemyEquipment,
                        committed.enemyEquipment
                    )
                )
            }
        // Updates are reported only when the commit went through against unchanged inputs.
        val completedForCurrentInputs = app.roi.revision == layoutSnapshot.revision &&
            app.templates.getRevision() == templateRevision
        if (!committedRecognition || !completedForCurrentInputs) updates = 0
        // A refused commit with unchanged inputs, a current generation and a capture older than 8
        // s is reported: as an error when game time is known, otherwise as a capture problem.
        if (
            !committedRecognition && completedForCurrentInputs
            && generation == app.recognitionGeneration
            && !app.diagnostics.value.suspended
            && System.currentTimeMillis() - capturedAt > 8_000L
        ) {
            val message = "本帧部分字段识别超过8秒，已丢弃过时结果。"
            if (app.state.value.gameSec(System.currentTimeMillis()) != null) {
                app.diag { it.copy(error = message) }
            } else {
                app.captureProblem("OCR_STALE", message)
            }
        }
        if (committedRecognition && completedForCurrentInputs && pendingRecognizedResult != null) {
            app.finishRecognized(generation, committed.matchId, pendingRecognizedResult!!, capturedAt)
        }
        if (committedRecognition && completedForCurrentInputs) {
            val after = app.state.value
            // Fields holding a manual value that is fresh and under 30 s old; levels are not in
            // this list, and both economy keys check the single economy value.
            val protected = listOf(
                "clock" to after.clock,
                "player" to after.player,
                "ban_roster" to after.banned,
                "ally_roster" to after.allyHeroes,
                "enemy_roster" to after.enemyHeroes,
                "gold" to after.gold,
                "equipment" to after.equipment,
                "enemy_equipment" to after.enemyEquipment,
                "ally_economy" to after.economy,
                "enemy_economy" to after.economy
            ).filter { (_, observed) ->
                observed?.source == Source.MANUAL && observed.fresh(capturedAt) &&
                    capturedAt - observed.at < 30_000L
            }.map { it.first }
            // A confirmed reading on such a field is relabeled so diagnostics show that the manual
            // value was kept.
            protected.forEach { key ->
                if (details[key]?.code == "CONFIRMED") note(
                    diagnostics, details, key, "MANUAL_PROTECTED",
                    "本帧候选通过确认，但近期人工输入优先，保留人工值。",
                    "等待人工保护期结束或再次校正。"
                )
            }
            // Per-frame diagnostics are published only for frames that committed against unchanged
            // inputs.
            val observed = details.values.toList()
            val raw = diagnostics
                .entries.joinToString("\n") { (key, value) ->
                    "${RecognitionFields.names[key] ?: key}: $value"
                }
            app.frameDiagnostics(
                generation,
                capturedAt,
                observed,
                raw,
                updates,
                System.currentTimeMillis()
            )
        }
        // Inference may change the model status, so a changed status is reported as an event
        // before it is stored.
        if (app.diagnostics.value.model != onnx.status) {
            app.diagnosticEvent(
                "可选ONNX模型",
                "MODEL_STATUS",
                onnx.status,
                "核对模型描述和输入输出格式；OCR/模板可继续使用。"
            )
        }
        app.diag { it.copy(model = onnx.status) }
        return updates
    }

    /**
     * Replaces any earlier entry for the key, so the last note in a frame wins; raw defaults to
     * the field's current diagnostic text, cut to 300 characters.
     */
    private fun note(
        diagnostics: MutableMap<String, String>,
        details: MutableMap<String, FieldDiagnostic>,
        key: String,
        code: String,
        reason: String,
        action: String = RecognitionFields.help(key),
        raw: String = diagnostics[key].orEmpty()
    ) {
        details[key] = FieldDiagnostic(key, RecognitionFields.names[key] ?: key, code, reason, action, raw.take(300))
    }

    /**
     * Asks the gate whether the value is confirmed, using the timed predicate when one is given
     * and the same predicate otherwise, then writes the status to every region the key stands for.
     * Joint keys fan out to both sides, restart_clock maps to clock, and the model_ prefix is
     * stripped.
     */
    private fun <T : Any> accept(
        at: Long,
        diagnostics: MutableMap<String, String>,
        details: MutableMap<String, FieldDiagnostic>,
        key: String,
        value: T,
        timed: ((Any, T, Long) -> Boolean)? = null,
        same: (Any, T) -> Boolean = { old, fresh -> old == fresh }
    ): Boolean {
        val accepted = if (timed == null) gate.accept(key, value, at, same)
        else gate.acceptWithTime(key, value, at, timed)
        val keys = when (key) {
            "joint_economy" -> listOf("ally_economy", "enemy_economy")
            "joint_levels" -> listOf("ally_levels", "enemy_levels")
            "restart_clock" -> listOf("clock")
            else -> listOf(key.removePrefix("model_"))
        }
        keys.forEach { field ->
            note(diagnostics, details, field,
                if (accepted) "CONFIRMED" else "WAIT_SECOND_FRAME",
                if (accepted) "字段已通过连续两帧确认。" else "读到了有效候选，等待下一帧一致后确认。",
                "保持同一游戏界面至少两个识别周期；${RecognitionFields.help(field)}")
        }
        return accepted
    }

    /**
     * Cancellation is rethrown so the coroutine stops. Any other failure becomes OCR_FIELD_ERROR
     * with a null result, so one bad region does not abort the frame.
     */
    private suspend fun read(
        bitmap: Bitmap,
        diagnostics: MutableMap<String, String>,
        details: MutableMap<String, FieldDiagnostic>,
        key: String,
        region: Region
    ): String? = try {
        reader.readOwned(region.crop(bitmap), key)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        note(diagnostics, details, key, "OCR_FIELD_ERROR",
            "本范围识别失败：${error.javaClass.simpleName}：${error.message}",
            "重新框选此字段；其它字段继续识别。")
        null
    }

    /**
     * OCR readings get confidence 0.82 and a 30 s stale window unless a caller passes another.
     */
    private fun <T> observation(at: Long, value: T, stale: Long = 30_000L) =
        Observed(value, Source.OCR, at, 0.82, stale)

    /**
     * A candidate replaces the current value only when it is newer and the current value is not a
     * manual entry under 30 s old. Example: manual at 10,000 with candidate at 25,000 keeps the
     * manual value; the same pair with the manual value at 0 takes the candidate.
     */
    private fun <T> latest(now: Long, current: Observed<T>?, candidate: Observed<T>?): Observed<T>? =
        when {
            candidate == null -> current
            current == null -> candidate
            current.at >= candidate.at -> current
            current.source == Source.MANUAL && now - current.at < 30_000L -> current
            else -> candidate
        }

    /**
     * Releases both the OCR reader and the ONNX detector.
     */
    override fun close() { reader.close(); onnx.close() }
}
