/*
 * Shows a draggable floating window over other apps that is either a single star button or an
 * expanded panel with a status line, a tab bar, per-tab text and quick-action rows. show() adds
 * the window and starts two main-thread runnables: one refreshes the panel every second, and one
 * feeds the minimap overlay in step with the game clock. A coroutine reruns the second runnable
 * whenever the clock, events or active state change. build() recreates the view tree when the
 * collapse state or tab changes, and update() fills in text, resizes the window and keeps it on
 * screen. The position is stored as fractions of the free screen space and is reapplied when the
 * screen size changes; close() stops everything, saves the position and removes the window.
 */
package cn.dorvaza.king.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import cn.dorvaza.king.MainActivity
import cn.dorvaza.king.core.BattleSignal
import cn.dorvaza.king.core.BpEngine
import cn.dorvaza.king.core.BuildEngine
import cn.dorvaza.king.core.GameState
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.SwapStep
import cn.dorvaza.king.data.AppRuntime
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Every view change goes through the main-looper handler or the Main dispatcher. show() does
 * nothing while a window is already attached, and close() tears down the handler loops, the
 * coroutine scope and the window.
 */
class OverlayController(
    private val context: Context,
    private val app: AppRuntime
) : AutoCloseable {
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * A null root means no window is attached, and every view method returns early in that case.
     */
    private val handler = Handler(Looper.getMainLooper()); private var root: LinearLayout? = null
    /**
     * params is the one LayoutParams object attached to the window; drag, fling, clamp and update
     * all mutate it and then push it with commitPlacement. dragging becomes true only after the
     * touch slop is passed.
     */
    private var params: WindowManager.LayoutParams? = null; private var dragging = false
    private val editor = QuickEditor(context, app)
    private val minimap = MinimapOverlay(context, app)
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope. Main.immediate runs
     * collectors at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the keys "collapsed", "x" and "y"; x and y are fractions from 0 to 1, not pixels.
     */
    private val placement = context.getSharedPreferences("floating_placement", Context.MODE_PRIVATE)
    /**
     * Starts collapsed unless a previous session saved otherwise. details switches the body
     * between 8 and 18 lines and adds the alternative and risk text on the default tab.
     */
    private var collapsed = placement.getBoolean("collapsed", true); private var details = false
    /**
     * tab holds the label of the selected tab, and build() and update() compare it against the
     * same literal strings.
     */
    private var tab = "战术"; private var body: TextView? = null; private var grip: TextView? = null
    private var runtimeStatus: TextView? = null; private var quickActions: LinearLayout? = null; private var undoButton: TextView? = null
    /**
     * The fling animator from settle(); it is cancelled on a new touch-down and on close().
     */
    private var momentum: ValueAnimator? = null
    private val glass = OverlayGlass(context)
    private fun dp(value: Float) = glass.dp(value)
    private fun button(text: String, action: () -> Unit) = TextView(context).apply { this.text = text; setTextColor(0xFFE0EFFF.toInt()); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); textSize = 11f; gravity = Gravity.CENTER; background = glass.control(); setPadding(dp(7f), dp(5f), dp(7f), dp(5f)); setOnClickListener { action() } }
    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        if (root != null) return
        // Without overlay permission this only records a diagnostic. root stays null, so a later
        // show() can try again.
        if (!Settings.canDrawOverlays(context)) { app.diagnosticEvent("悬浮窗","OVERLAY_DENIED","悬浮窗权限未开启，游戏内不能显示面板；APP内分析不受影响。","回到对局页允许悬浮窗权限，随后停止并重新开始采集。"); return }
        // Not focusable, so keys and Back go to the app underneath; not touch-modal, so touches
        // outside the panel pass through. The starting x and y are replaced by restorePlacement
        // once the panel has been laid out.
        val layoutParams = WindowManager.LayoutParams(dp(if (collapsed) 48f else 280f), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.START or Gravity.TOP; x = dp(24f); y = dp(60f) }
        params = layoutParams
        val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; background = glass.panel(17f); elevation = dp(6f).toFloat(); setPadding(dp(8f), dp(6f), dp(8f), dp(6f)) }
        root = panel
        build()
        // The post runs after the first layout, so root.height is known for the y math in
        // restorePlacement. The root == panel check skips the post if close() or another show()
        // replaced the window first.
        val created = runCatching { wm.addView(panel, layoutParams); panel.post { if (root == panel) { restorePlacement(); commitPlacement(); update() } }; handler.post(loop); handler.post(timerLoop)
            // Removing the pending timerLoop before calling run() keeps a single self-reposting
            // chain, so its next delay lines up with the new clock.
            scope.launch { app.state.map { Triple(it.clock, it.events, it.active) }.distinctUntilChanged().collect { handler.removeCallbacks(timerLoop); timerLoop.run(); if (!collapsed && tab == "计时") update() } } }
        // On failure root is cleared, so later view methods do nothing and show() can be called
        // again.
        if (created.isFailure) { app.diagnosticEvent("悬浮窗","OVERLAY_FAILED","悬浮窗创建失败："+created.exceptionOrNull()?.message,"检查系统悬浮窗权限；回到助手重启采集。"); root = null }
    }

    /**
     * Reposts itself every second until close() removes it.
     */
    private val loop = object : Runnable { override fun run() { update(); handler.postDelayed(this, 1_000L) } }
    /**
     * The screen width and height used at the last restore; update() compares them with the
     * current bounds to detect rotation or resizing.
     */
    private var lastBounds = 0 to 0
    private fun collapse(next: Boolean) { collapsed = next; placement.edit().putBoolean("collapsed", next).apply(); build(); update() }
    /**
     * Shows one toast either way: a confirmation on success, or the exception message (or a
     * generic text) on failure.
     */
    private fun act(block: () -> Unit) { runCatching(block).onSuccess { Toast.makeText(context, "已记录人工确认", Toast.LENGTH_SHORT).show() }.onFailure { Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show() } }
    /**
     * Buttons in a row share the width equally and are 32dp tall.
     */
    private fun row(parent: LinearLayout, actions: List<Pair<String, () -> Unit>>) { parent.addView(LinearLayout(context).apply { actions.forEach { (text, action) -> addView(button(text, action), LinearLayout.LayoutParams(0, dp(32f), 1f)) } }) }
    private fun build() {
        // Clears the old view references so update() cannot write into views from the previous
        // layout.
        val panel = root ?: return; panel.removeAllViews(); runtimeStatus=null;body=null;quickActions=null;undoButton=null;grip=null
        // In collapsed mode the only child is the star. A tap expands the panel through
        // attachDrag's onTap, and a drag moves the window.
        if (collapsed) { panel.addView(button("✦") { collapse(false) }.apply { textSize=22f; setTextColor(0xFFB4E6FF.toInt()); contentDescription="展开星辰助手"; setPadding(0,0,0,0) }, LinearLayout.LayoutParams(-1, dp(34f))); attachDrag(panel.getChildAt(0)) { collapse(false) }; glass.reveal(panel.getChildAt(0),.86f,2f); return }
        panel.addView(LinearLayout(context).apply { orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            // The grip's click action is empty; it exists as a drag handle.
            grip = button("✦ 星辰助手") {}.apply { textSize = 13f; setTextColor(0xFFD0EEFF.toInt()); gravity=Gravity.CENTER_VERTICAL or Gravity.START; contentDescription="拖动星辰助手悬浮窗" }
            addView(grip,LinearLayout.LayoutParams(0,dp(36f),1f)); attachDrag(grip!!)
            // Changes the scale by 0.1 per tap. update() reads the saved settings on its next pass
            // and rescales the width and the body text size.
            addView(button("−") { app.saveSettings(app.settings.value.copy(overlayScale=(app.settings.value.overlayScale-.1f))) })
            addView(button("＋") { app.saveSettings(app.settings.value.copy(overlayScale=(app.settings.value.overlayScale+.1f))) })
            addView(button("收起") { collapse(true) })
        })
        // Tapping the status opens MainActivity. NEW_TASK is required because this context is not
        // an Activity.
        runtimeStatus = TextView(context).apply {
            setTextColor(0xFFB3C5DA.toInt()); textSize = 11f; setPadding(dp(8f), dp(6f), dp(8f), dp(6f)); background = glass.inset(10f)
            setOnClickListener {
                context.startActivity(Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ))
            }
        }
        panel.addView(runtimeStatus)
        panel.addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(5f), 0, dp(3f))
            // Changing tabs rebuilds the view tree, because each tab has its own set of
            // quick-action rows.
            listOf("战术", "BP", "计时", "装备", "换装", "校正").forEach { item -> addView(button(item) { if (tab != item) { tab = item; build(); update() } }.apply { background = glass.control(item == tab); setTextColor(if (item == tab) 0xFFB6EFFF.toInt() else 0xFFB8C9DE.toInt()); setPadding(dp(1f), 0, dp(1f), 0) }, LinearLayout.LayoutParams(0, dp(30f), 1f).apply { marginEnd = dp(2f) }) }
        })
        // Tapping the body toggles details in place without a rebuild, then refreshes the text.
        body = TextView(context).apply { setTextColor(0xFFEEF6FF.toInt()); textSize = 12f; setLineSpacing(dp(3f).toFloat(), 1f); setPadding(dp(8f), dp(6f), dp(8f), dp(8f)); maxLines = if (details) 18 else 8; setOnClickListener { details=!details; maxLines = if (details) 18 else 8; update() } }
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; background=glass.inset(10f); addView(body); quickActions = LinearLayout(context).apply { orientation=LinearLayout.VERTICAL; visibility=View.GONE }; addView(quickActions)
            // The undo button is kept in a field so update() can enable it and dim it according to
            // canUndoResource.
            if(tab=="计时"){ row(quickActions!!, listOf("我蓝击杀" to {act{ app.minimapKilled("ally_blue")}}, "我红击杀" to {act{ app.minimapKilled("ally_red")}}, "敌蓝击杀" to {act{ app.minimapKilled("enemy_blue")}}, "敌红击杀" to {act{ app.minimapKilled("enemy_red")}})); row(quickActions!!,listOf("小地图微调 / 字号" to{editor.minimap(minimap)})); quickActions!!.addView(LinearLayout(context).apply{addView(button("全部资源"){editor.resources()},LinearLayout.LayoutParams(0,dp(32f),1f)); undoButton=button("撤销上次"){act{app.undoResourceKilled()}}; addView(undoButton,LinearLayout.LayoutParams(0,dp(32f),1f))}) }
            if (tab == "校正") {
                // zip pairs each signal with its label and stops at the shorter list.
                fun signalRow(values: List<BattleSignal>, labels: List<String>) {
                    row(quickActions!!, values.zip(labels).map { (signal, label) -> label to { act{ app.quickSignal(signal) } } })
                }
                signalRow(listOf(BattleSignal.BASE_THREAT, BattleSignal.BASE_CLEAR, BattleSignal.BASE_UNKNOWN),
                    listOf("兵线到家", "家线已清", "家线未知"))
                signalRow(listOf(BattleSignal.TOWER_WAVE, BattleSignal.TOWER_CLEAR, BattleSignal.TOWER_UNKNOWN),
                    listOf("线到敌塔", "敌塔无线", "塔线未知"))
                signalRow(listOf(BattleSignal.SKILLS_READY, BattleSignal.SKILLS_MISSING, BattleSignal.SKILLS_UNKNOWN),
                    listOf("技能就绪", "缺关键技能", "技能未知"))
                row(quickActions!!, listOf("存活人数" to { editor.alive() }, "时钟经济" to { editor.numbers() }, "抓人机会" to { editor.lane() }))
                // "资源记录" switches to the 计时 tab and rebuilds it like a tab tap.
                row(quickActions!!, listOf("取消抓人" to { act{ app.quickSignal(BattleSignal.CANCEL_OPPORTUNITY) } }, "开野路线" to { editor.opening() }, "资源记录" to { tab="计时"; build(); update() }))
                row(quickActions!!, listOf("识别布局" to { editor.layouts() }))
            }
        }
        // Caps the scroll height at the screen height minus 145dp, but never below 60dp. On a
        // 700dp-tall screen that is 555dp; AT_MOST lets shorter content take less.
        val scroll = object:ScrollView(context){override fun onMeasure(widthMeasureSpec:Int,heightMeasureSpec:Int){super.onMeasure(widthMeasureSpec,View.MeasureSpec.makeMeasureSpec((bounds().height()-dp(145f)).coerceAtLeast(dp(60f)),View.MeasureSpec.AT_MOST))}}.apply{addView(content)}
        panel.addView(scroll)
        // Pausing voice saves voice=false and also stops any speech already in progress.
        panel.addView(LinearLayout(context).apply { orientation=LinearLayout.HORIZONTAL; addView(button("打开助手") { context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },LinearLayout.LayoutParams(0,dp(34f),1f)); addView(button("暂停语音") { app.saveSettings(app.settings.value.copy(voice=false)); app.voice.stop() },LinearLayout.LayoutParams(0,dp(34f),1f)) })
        glass.reveal(scroll,.98f,5f)
    }
    /**
     * The touch listener returns true for every event, which would hide clicks. A release without
     * a drag therefore calls performClick itself, and that click runs onTap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachDrag(view: View, onTap: (() -> Unit)? = null) { var startX=0;var startY=0;var downX=0f;var downY=0f;var lastX=0f;var lastY=0f;var downTime=0L;var vx=0f;var vy=0f; view.setOnClickListener{onTap?.invoke()}; view.setOnTouchListener { _,event ->
        val p=params ?: return@setOnTouchListener false; val panel=root ?: return@setOnTouchListener false
        // Records where the window and the finger started, so each move is applied as an offset
        // from the touch-down.
        when(event.actionMasked){ MotionEvent.ACTION_DOWN->{ momentum?.cancel(); momentum=null; startX=p.x; startY=p.y; downX=event.rawX; downY=event.rawY; lastX=downX; lastY=downY; downTime=event.eventTime; vx=0f; vy=0f; dragging=false; true }
            // Velocity is in px per ms and smoothed as 55% old plus 45% new; 10px in 5ms from rest
            // gives 0.9. downTime is reset on each move, so from here on it holds the time of the
            // last move.
            MotionEvent.ACTION_MOVE->{ val offsetX=event.rawX-downX; val offsetY=event.rawY-downY; val elapsed=(event.eventTime-downTime).coerceAtLeast(1); vx=vx*.55f+(event.rawX-lastX)/elapsed*.45f; vy=vy*.55f+(event.rawY-lastY)/elapsed*.45f; lastX=event.rawX; lastY=event.rawY; downTime=event.eventTime
                // Dragging starts only once the summed x and y offset passes 5dp; smaller movement
                // still counts as a tap.
                if(!dragging&&kotlin.math.abs(offsetX)+kotlin.math.abs(offsetY)>dp(5f)){dragging=true;panel.animate().scaleX(.98f).scaleY(.98f).setDuration(85).start()}
                if(dragging){p.x=startX+offsetX.roundToInt();p.y=startY+offsetY.roundToInt();clamp();commitPlacement()}; true }
            // After a drag the panel springs back to full size. If the finger lifted within 90ms
            // of the last move, the window flings with settle(); otherwise the position is saved
            // as it is.
            MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL->{ if(dragging){ panel.animate().scaleX(1f).scaleY(1f).setInterpolator(glass.spring).setDuration(240).start(); if(event.actionMasked==MotionEvent.ACTION_UP&&event.eventTime-downTime<90L) settle(vx,vy) else savePlacement() } else if(event.actionMasked==MotionEvent.ACTION_UP) view.performClick(); dragging=false; true }
            else->true } } }
    /**
     * Projects the fling as 65ms of velocity, capped at 35dp per axis and clamped to the screen.
     * The target is computed on params and then params is reset to the start for the animation. If
     * clamping cancels all movement, the position is just saved.
     */
    private fun settle(vx:Float,vy:Float){ val p=params ?: return; val startX=p.x; val startY=p.y; val maxStep=dp(35f).toFloat(); p.x+=(vx*65f).coerceIn(-maxStep,maxStep).roundToInt(); p.y+=(vy*65f).coerceIn(-maxStep,maxStep).roundToInt(); clamp(); val endX=p.x; val endY=p.y; p.x=startX;p.y=startY; if(endX==startX&&endY==startY){savePlacement();return}
        // onAnimationEnd also fires when a new touch-down cancels the fling, so the position
        // reached so far is saved.
        momentum=ValueAnimator.ofFloat(0f,1f).apply{duration=240; interpolator=glass.spring; addUpdateListener{val fraction=it.animatedValue as Float; p.x=(startX+(endX-startX)*fraction).roundToInt(); p.y=(startY+(endY-startY)*fraction).roundToInt(); clamp(); commitPlacement()}; addListener(object:AnimatorListenerAdapter(){override fun onAnimationEnd(animation: Animator){ savePlacement() }}); start() } }
    /**
     * Errors are swallowed, so a layout update on a window that is no longer attached does
     * nothing.
     */
    private fun commitPlacement() { val panel = root ?: return; val layout = params ?: return; runCatching { wm.updateViewLayout(panel, layout) } }
    /**
     * On API 30 and later this reads the window's own bounds; older versions fall back to the
     * display size.
     */
    private fun bounds(): Rect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wm.currentWindowMetrics.bounds else Rect(0, 0, context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
    /**
     * x is stored as a share of the free width: screen 1080, width 840, x 120 gives 0.5. y is
     * divided by the height minus the panel height and a 24dp margin. Both divisors are at least
     * 1.
     */
    private fun savePlacement() { val p=params ?: return; val b=bounds(); placement.edit().putFloat("x", p.x.toFloat()/(b.width()-p.width).coerceAtLeast(1)).putFloat("y", p.y.toFloat()/(b.height()-(root?.height ?: 0)-dp(24f)).coerceAtLeast(1)).apply() }
    /**
     * With no saved x, the window is placed 16dp from the right edge. With no saved y, the current
     * y is kept. Clamping the fractions to 0..1 keeps the result on screen at any size.
     */
    private fun restorePlacement() { val p=params ?: return; val b=bounds(); if(placement.contains("x")) p.x=(placement.getFloat("x",0f).coerceIn(0f,1f)*( b.width()-p.width).coerceAtLeast(0)).toInt() else p.x=b.width()-p.width-dp(16f); if(placement.contains("y")) p.y=(placement.getFloat("y",0f).coerceIn(0f,1f)*(b.height()-(root?.height ?: 0)-dp(24f)).coerceAtLeast(0)).toInt(); lastBounds=b.width() to b.height(); clamp() }
    /**
     * Keeps the window inside the screen with a 24dp bottom margin, using 100px as the height when
     * there is no root.
     */
    private fun clamp() { val p=params ?: return; val b=bounds(); p.x=p.x.coerceIn(0,(b.width()-p.width).coerceAtLeast(0)); p.y=p.y.coerceIn(0,(b.height()-(root?.height ?: 100)-dp(24f)).coerceAtLeast(0)) }
    /**
     * When the clock is fresh, the next run is delayed to the next whole second counted from
     * clock.at. If now minus at is 1300ms, the delay is 700ms; otherwise it waits one second.
     */
    private val timerLoop = object : Runnable { override fun run() { minimap.update(editor.minimapPreview); val clock=app.state.value.clock; val now=System.currentTimeMillis(); handler.postDelayed(this, if(clock!=null&&clock.fresh(now)) 1_000L-((now-clock.at)%1_000L) else 1_000L) } }
    private fun update() {
        // old records width, x and y, so the window is only relaid out when one of them changed.
        val panel = root ?: return; val p = params ?: return; val settings = app.settings.value; val state = app.state.value; val now = System.currentTimeMillis(); val old = p.width to p.x to p.y
        // The width is 48dp collapsed, otherwise 280dp times the scale. It is capped at the screen
        // width minus 12dp, but never below 48dp.
        p.width = dp(if (collapsed) 48f else 280f * settings.overlayScale).coerceAtMost((bounds().width() - dp(12f)).coerceAtLeast(dp(48f))); panel.alpha = settings.overlayAlpha
        // A changed screen size reapplies the saved fractions, so the window keeps its relative
        // place after rotation.
        if (lastBounds != bounds().run { width() to height() }) { restorePlacement(); panel.requestLayout() }; minimap.update(editor.minimapPreview)
        val diagnostics = app.diagnostics.value
        val statusText = diagnostics.status.title + "\n" + diagnostics.status.reason
        if (runtimeStatus?.text != statusText) runtimeStatus?.text = statusText
        // Quick actions show only on 校正, or on 计时 when timers are enabled.
        quickActions?.visibility=if(collapsed||!(tab=="校正"||(tab=="计时"&&settings.enabled.contains("timers")))) View.GONE else View.VISIBLE; undoButton?.isEnabled=app.canUndoResource(now); undoButton?.alpha=if(app.canUndoResource(now)) 1f else .35f
        val body = body
        if (body != null) {
            // textSize returns pixels, so the sp target is converted before comparing, and the
            // size is set only when it differs.
            val textSize=12f*settings.overlayScale; if(body.textSize!=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,textSize,context.resources.displayMetrics)) body.textSize=textSize
            // A fresh observation reads as yes/no, anything else as unknown.
            fun flag(observed: Observed<Boolean>?) = if (observed != null && observed.fresh(now)) (if (observed.value) "是" else "否") else "未知"
            // Branch order matters: 校正 and 计时 are shown even while capture is suspended or paused,
            // but every later tab first gives way to the suspend message and then to the text-off
            // message.
            val value = when {
                tab == "校正" -> {
                    val layout = app.roi.active.value.title
                    // A known game time is shown as mm:ss, so 125 seconds reads as 02:05.
                    val game = state.gameSec(now)
                    "${layout} · 时间 ${game?.let{String.format("%02d:%02d",it/60,it%60)} ?: "未知"}\n到家 ${flag(state.laneAtBase)} · 到敌塔 ${flag(state.waveAtEnemyTower)} · 技能 ${flag(state.keySkillsReady)}"
                }
                tab == "计时" -> {
                    // An empty result hides the body, leaving only the quick actions visible.
                    if (!settings.enabled.contains("timers")) "资源计时已关闭" else if (diagnostics.inputPaused) "" else if (state.gameSec(now)==null) "等待确认对局时钟" else if (!diagnostics.hasTabletHud(now) && app.minimapProfiles.profiles.value.isEmpty() && app.minimapProfiles.points.value.isEmpty()) "到王者工作台「野区」标记小地图野点" else ""
                }
                diagnostics.suspended || diagnostics.inputPaused -> {
                    (if(diagnostics.inputPaused) "浮窗校正中" else diagnostics.capture)+"\n建议暂停，等待有效画面"
                }
                !settings.enabled.contains("text") -> "文字提醒已关闭，可在助手设置恢复"
                // The hero pool is split on full-width commas, commas and spaces, and only the
                // first two picks are shown.
                tab == "BP" -> if(!settings.enabled.contains("bp")) "BP 分析已关闭" else BpEngine.analyze(state, app.rules.pack, settings.heroPool.split("，",",", " ").filter(String::isNotBlank).toSet(), settings.role).picks.take(2).joinToString("\n"){"${it.first.name}：${it.second}"}.ifBlank{"等待阵容或熟练英雄池"}
                tab == "装备" -> {
                    // When no item is suggested, the fallback depends on whether any fresh enemy
                    // heroes or equipment have been seen.
                    if (!settings.enabled.contains("items")) "智能出装已关闭" else BuildEngine.analyze(state, app.rules.pack.copy(confirmed=app.rules.current), now).take(2).joinToString("\n") { "考虑${it.item.name}\n${it.reason}" }.ifBlank { if(!state.enemyHeroes?.takeIf{it.fresh(now)}?.value.isNullOrEmpty()||!state.enemyEquipment?.takeIf{it.fresh(now)}?.value.isNullOrEmpty()) "已观察到部分敌方信息\n当前未触发出装调整条件" else "等待敌方阵容与装备观察" }
                }
                tab == "换装" -> {
                    if(!settings.enabled.contains("swap")) "换装快捷面板已关闭" else swapText(state, now)
                }
                else -> { val primary = app.decision.value.primary; (primary.action+"\n"+primary.reason + if(details) "\n备选：${primary.alternative}\n风险：${primary.risk}\n下一步：${primary.next}" else "\n点此展开备选与风险") } }
            // The text is set only when it changed, and an empty value hides the body view.
            if(body.text != value) body.text = value; body.visibility = if(value.isEmpty()) View.GONE else View.VISIBLE
        }
        // The window is committed only when clamping or resizing moved it.
        clamp(); if (old != p.width to p.x to p.y) commitPlacement()
    }
    /**
     * Missing or stale equipment gives the same waiting text. The sell value is price times
     * sellRatio, truncated. With gold 500, a price of 2000 at 0.6 (1200) and a target of 1800,
     * 1700 < 1800 gives "not enough". The result is null whenever any figure is unknown or
     * rules.current is false.
     */
    private fun swapText(state: GameState, now: Long): String {
        val observed = state.equipment ?: return "等待当前装备识别\n真实游戏由你自主出售、购买"
        if(!observed.fresh(now)) return "等待当前装备识别\n真实游戏由你自主出售、购买"
        val equipment = observed.value
        val preset=SwapStep.pick(app.settings.value.presets, equipment) ?: return "当前没有匹配的换装预案"
        val from=app.rules.pack.item(preset.from)
        val to=app.rules.pack.item(preset.to)
        val gold=state.gold?.takeIf{it.fresh(now)}?.value
        val sellValue=from?.price?.let{ price -> from.sellRatio?.let{ ratio -> (price*ratio).toInt() } }
        val price=to?.price
        val enough=if(gold!=null&&sellValue!=null&&price!=null&&app.rules.current) gold+sellValue>=price else null
        val fromName=from?.name ?: preset.from
        val toName=to?.name ?: preset.to
        val money=when(enough){true->"已知金币可支持，确认装备状态后手动换装";false->"金币不足，保留原装备";null->"金币/价格/出售比例未确认，请核对游戏商店"}
        return "$fromName → $toName\n$money\n此面板提供提醒，不操作真实游戏"
    }
    override fun close() {
        // Cancel animation and freeze the final position before detaching.
        runtimeStatus=null
        // Removing both runnables stops the repost chains, so no update runs after the views are
        // gone.
        handler.removeCallbacks(loop)
        handler.removeCallbacks(timerLoop)
        scope.cancel()
        // The position is saved before removeView, while root.height still holds the laid-out
        // height. Clearing root last makes any late callback return early.
        momentum?.cancel(); editor.close(); minimap.close(); savePlacement(); root?.let { it.animate().cancel(); runCatching{ wm.removeView(it) } }; root=null
    }
}
