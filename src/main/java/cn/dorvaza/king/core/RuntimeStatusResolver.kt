/*
 * Turns one snapshot of capture and recognition evidence, plus the current time, into a single
 * status for the user. It checks conditions in a fixed order and returns the first that matches.
 * Startup and authorization come first, then capture problems that stop the session, then the
 * session and editing state. After those come transient capture problems, frame freshness, field
 * setup and processing recency. Layout and clock confirmation are checked last. Each status
 * carries an id, a title, a detail, a suggested action and a running flag.
 */
package cn.dorvaza.king.core

object RuntimeStatusResolver {
    /**
     * Each check assumes every earlier one failed, so moving a check changes which status wins
     * when several conditions hold at once.
     */
    fun resolve(evidence: RuntimeEvidence, now: Long): RuntimeStatus {
        fun status(
            id: String,
            title: String,
            detail: String,
            action: String,
            running: Boolean = false,
        ): RuntimeStatus = RuntimeStatus(id, title, detail, action, running)

        if (!evidence.ready) return status("RESTORING", "正在检查本地记录", "正在读取上次保存的对局。", "检查完成后可以开始分析。")
        if (evidence.authorizationPending) return status("AUTH_PENDING", "等待画面共享授权", "尚未收到系统共享结果。", "在系统弹窗选择王者荣耀并允许共享；取消会停止本次启动。")

        // This block holds the problems that stop capture, so it wins over ended and stopped.
        // Problem values not listed here or at the second block fall through.
        when (evidence.captureProblem) {
            "AUTH_DENIED" -> return status("AUTH_DENIED", "未启动：画面共享未允许", evidence.captureDetail, "点击开始分析，选择游戏窗口并允许共享。")
            "REVOKED" -> return status("REVOKED", "共享已被系统停止", evidence.captureDetail, "回到助手继续本局，重新允许画面共享。")
            "START_FAILED" -> return status("START_FAILED", "采集启动失败", evidence.captureDetail, "回到助手重新授权；查看诊断报告中的系统错误。")
        }
        if (evidence.ended) return status("ENDED", "本局已结束", "本局已停止分析，记录已提交保存。", "开始新对局时重新授权共享画面。")
        if (!evidence.captureRunning) return status("STOPPED", "等待开始画面分析", "当前没有运行画面采集服务。", "点击开始或继续本局；已有记录会保留。")
        if (evidence.inputPaused) return status("EDITING", "人工校正中，识别暂停", "正在编辑浮窗，暂不提交OCR和播报。", "保存或取消校正，返回实时分析。")

        // This block is reached only while capture runs and editing is not pausing input.
        when (evidence.captureProblem) {
            "OCR_ERROR", "OCR_STALE" -> return status("OCR_ERROR", "本次识别失败", evidence.captureDetail, "核对截图与区域；持续超时可减少启用字段或调慢识别间隔。")
            "BLACK" -> return status("BLACK", "未识别到画面：收到黑屏", evidence.captureDetail, "切回游戏，核对共享窗口；如果画面受系统保护则无法读取。")
            "PORTRAIT" -> return status("PORTRAIT", "等待游戏横屏", evidence.captureDetail, "进入横屏游戏；竖屏不使用横屏校准范围。")
            "HIDDEN" -> return status("HIDDEN", "游戏窗口不可见", evidence.captureDetail, "切回共享的游戏窗口，解锁屏幕后再试。")
            "FRAME_ERROR" -> return status("FRAME_ERROR", "画面读取失败", evidence.captureDetail, "等待下一帧；持续失败时停止后重新授权。")
        }
        // A frame is stale when there is none, when it is older than 8000, or when it lies in the
        // future. With now=20_000 and lastFrameAt=11_000 the gap is 9_000, so NO_FRAME is
        // returned.
        if (evidence.lastFrameAt <= 0L || now - evidence.lastFrameAt > 8_000L || evidence.lastFrameAt > now) {
            // Only exactly 0 gets the "no frame yet" detail; negative, old or future times get the
            // timeout text.
            return status("NO_FRAME", "未收到游戏画面", if (evidence.lastFrameAt == 0L) "授权已建立，但尚未收到图像帧。" else "超过8秒没有新的可用图像帧。", "切回游戏；核对共享窗口，检查锁屏/后台限制，必要时重新授权。")
        }
        if (evidence.suspended) return status("WAIT_FRESH_FRAME", "等待新的有效游戏画面", "采集暂时暂停，旧识别结果不再用于本轮分析。", "回到横屏游戏，等待连续两帧重新确认。")
        if (evidence.enabledFields == 0) return status("NO_FIELDS", "画面已收到，尚未启用识别项目", "当前布局没有启用任何识别范围。", "打开校准，选择当前游戏界面，框选目标并保存启用。")
        if (evidence.calibratedFields == 0) return status("NEED_CALIBRATION", "画面已收到，需要先校准", "当前启用区域都是默认候选，尚未保存有效校准。", "先完成游戏时钟校准；BP/加载界面可先校准英雄名字。")
        // This uses the same staleness rule as frames but with a 16_000 window. With now=30_000
        // and lastProcessedAt=12_000 the gap is 18_000, so the status is PROCESSING.
        if (evidence.lastProcessedAt <= 0L || now - evidence.lastProcessedAt > 16_000L || evidence.lastProcessedAt > now) {
            return status("PROCESSING", "画面已收到，正在读取", "尚未完成近期的一次识别任务。", "保持游戏画面稳定；如果持续等待，打开诊断查看耗时和错误。")
        }

        // This local value means recent multi-frame confirmation and differs from evidence.clockFresh,
        // which gates WAIT_MATCH.
        val clockFresh = evidence.lastConfirmedAt > 0L && evidence.lastConfirmedAt <= now && now - evidence.lastConfirmedAt <= 8_000L
        // BP takes priority over the result layout here; only BP_RUNNING and RUNNING set running.
        if (evidence.layout == RecognitionLayout.BP && clockFresh) {
            return status("BP_RUNNING", "正在运行中：分析选人/BP", "近期英雄字段已通过多帧确认。", "选人结束后切换加载阵容或对局画面布局。", running = true)
        }
        // The RESULT layout returns here whatever the clock state is.
        if (evidence.layout == RecognitionLayout.RESULT) {
            return status("RESULT_WAIT", "等待确认结算画面", "当前使用结算布局；需要有效结算文字及可靠游戏时间。", "结算前使用对局布局，看到胜利/失败后切换并校准结算文字。")
        }
        // The evidence flag decides this case. The local confirmation only picks between the two
        // detail texts.
        if (!evidence.clockFresh) {
            return status("WAIT_MATCH", "等待进入对局 / 确认游戏时间", if (clockFresh) "部分字段已识别，但尚无有效游戏时间，不能确认对局计时正在运行。" else "画面已收到，当前没有确认到有效游戏时间。", "进入实际对局，选择对局画面布局并校准游戏内mm:ss；也可人工确认当前时间。")
        }
        // This is reached only when evidence.clockFresh is true but no field was confirmed within
        // the last 8000.
        if (!clockFresh) {
            return status("UNCONFIRMED", "识别尚未确认，等待有效画面", "游戏时间可用，但近期没有字段通过多帧确认。", "打开诊断查看具体字段；核对布局、校准框和模板，保持同一界面至少两帧。")
        }
        return status("RUNNING", "正在运行中", "游戏时间有效，近期字段已经通过多帧确认。", "按需打开战绩面板确认经济；各字段是否成功请查看诊断。", running = true)
    }
}
