/*
 * Shows a floating overlay panel where the player can correct game state by hand: living counts,
 * clock and economy, lane chances, jungle openings, defeated camps, recognition layout and minimap
 * timer placement. Each public entry point calls open with a title, a builder for the body and an
 * optional commit lambda. open shows one panel at a time and sets the app's overlay-editing flag
 * while the panel is up. Button actions and commits run through act, so any exception message
 * appears as a toast. close removes the window, hides the keyboard and clears the flag, and it is
 * safe to call when nothing is open.
 */
package cn.dorvaza.king.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import cn.dorvaza.king.core.Economy
import cn.dorvaza.king.core.LaneOpportunity
import cn.dorvaza.king.core.MinimapTimers
import cn.dorvaza.king.core.Observed
import cn.dorvaza.king.core.Parsers
import cn.dorvaza.king.core.RecognitionLayout
import cn.dorvaza.king.core.Source
import cn.dorvaza.king.data.AppRuntime

/** 浮窗内的轻量人工校正面板。 */
internal class QuickEditor(
    private val context: Context,
    private val app: AppRuntime
) : AutoCloseable {
    private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val glass = OverlayGlass(context)
    /**
     * The panel that is currently shown, or null when none is; open and close are the only
     * writers.
     */
    private var view: LinearLayout? = null
    /**
     * Becomes true only when minimap() actually opened its panel, and close resets it, so it marks
     * a live minimap tuning session.
     */
    internal var minimapPreview = false
        private set

    /**
     * Converts dp to whole pixels, truncating; for example, at density 2.75, 12f becomes 33.
     */
    private fun dp(value: Float) = (value * context.resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float = 12f) = TextView(context).apply {
        this.text = text
        setTextColor(Color.rgb(225, 225, 232))
        textSize = size
        setPadding(dp(5f), dp(6f), dp(5f), dp(6f))
    }

    private fun button(text: String, action: () -> Unit) = label(text).apply {
        gravity = Gravity.CENTER
        background = glass.control()
        setOnClickListener { action() }
    }

    /**
     * Each button gets width 0 with weight 1 and a height of 40dp, so the buttons share the row
     * equally; three buttons take a third each.
     */
    private fun row(parent: LinearLayout, vararg buttons: Pair<String, () -> Unit>) {
        val line = LinearLayout(context)
        buttons.forEach {
            line.addView(button(it.first, it.second), LinearLayout.LayoutParams(0, dp(40f), 1f))
        }
        parent.addView(line)
    }

    /**
     * The block's returned string becomes the toast; a thrown require/check/error message is shown
     * instead, with "操作失败" when the exception has no message.
     */
    private fun act(block: () -> String) {
        val msg = runCatching(block).getOrElse { it.message ?: "操作失败" }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    private fun open(
        title: String,
        keyboard: Boolean = false,
        content: LinearLayout.() -> Unit,
        commit: (() -> String)? = null
    ) {
        // Closes any panel already showing, so a second open replaces it instead of stacking
        // windows.
        close()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = glass.panel(19f)
            setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        }
        root.addView(label(title, 15f).apply { typeface = Typeface.DEFAULT_BOLD })
        // Cancel is always present; the confirm button exists only with a commit, and it closes
        // the panel only if the commit returns without throwing, so a validation failure keeps the
        // typed input.
        val actions = buildList {
            add("取消" to { close() })
            commit?.let { add("确认保存" to { act { it().also { close() } } }) }
        }.toTypedArray()
        row(root, *actions)
        // Height 0 with weight 1 gives the scrolling body whatever height is left under the title
        // and the action row.
        root.addView(ScrollView(context).apply {
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; content() })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Screen size caps the panel: width is min(340dp, screen width − 24dp) but at least 48dp.
        // For example, at density 3 on a 900px-wide screen, 1020px becomes 828px; height works the
        // same way with 350dp, 40dp and 120dp.
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds
        } else {
            Rect(0, 0, context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
        }
        // 只有需要键盘输入时浮窗才可获取焦点。
        val params = WindowManager.LayoutParams(
            dp(340f).coerceAtMost((bounds.width() - dp(24f)).coerceAtLeast(dp(48f))),
            dp(350f).coerceAtMost((bounds.height() - dp(40f)).coerceAtLeast(dp(120f))),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                if (keyboard) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            y = dp(8f)
            // With a focusable window, the keyboard resizes the panel instead of covering its
            // fields.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        // The view and the editing flag are set before addView, so a failure below has to undo
        // both.
        view = root
        app.setOverlayEditing(true)
        try {
            wm.addView(root, params)
            glass.reveal(root, 0.97f)
        } catch (failure: Throwable) {
            view = null
            app.setOverlayEditing(false)
            act { error("浮窗编辑打开失败：${failure.message}") }
        }
    }

    /**
     * Adds a caption and then a single-line field under it; clock fields use the time keyboard and
     * a mm:ss hint, and all other fields take digits only.
     */
    private fun LinearLayout.input(name: String, clock: Boolean = false): EditText {
        addView(label(name, 11f))
        return EditText(context).apply {
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            textSize = 14f
            isSingleLine = true
            hint = if (clock) "例如 10:20" else "留空不修改"
            inputType = if (clock) {
                InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
            } else {
                InputType.TYPE_CLASS_NUMBER
            }
        }.also { addView(it, LinearLayout.LayoutParams(-1, dp(43f))) }
    }

    /**
     * Shows a 0..5 stepper; each press clamps the count, refreshes the label and reports the new
     * count through onChange.
     */
    private fun LinearLayout.counter(name: String, initial: Int, onChange: (Int) -> Unit) {
        var count = initial.coerceIn(0, 5)
        val value = label(count.toString(), 17f).apply { gravity = Gravity.CENTER }
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        line.addView(label(name), LinearLayout.LayoutParams(0, dp(40f), 1f))
        line.addView(button("−") {
            count = (count - 1).coerceAtLeast(0)
            value.text = count.toString()
            onChange(count)
        }, LinearLayout.LayoutParams(dp(46f), dp(40f)))
        line.addView(value, LinearLayout.LayoutParams(dp(32f), dp(40f)))
        line.addView(button("＋") {
            count = (count + 1).coerceAtMost(5)
            value.text = count.toString()
            onChange(count)
        }, LinearLayout.LayoutParams(dp(46f), dp(40f)))
        addView(line)
    }

    /**
     * Starts from the last known counts, or 5 per side when nothing is known, and passes the
     * edited pair to quickAlive on confirm.
     */
    fun alive() {
        val old = app.state.value.alive?.value
        var ally = old?.ally ?: 5
        var enemy = old?.enemy ?: 5
        open("确认当前存活人数", content = {
            addView(label("旧值仅用于编辑。请按当前画面核对两队人数。"))
            counter("我方", ally) { ally = it }
            counter("敌方", enemy) { enemy = it }
        }) { app.quickAlive(ally, enemy); "存活人数已更新，有效15秒" }
    }

    /**
     * These are assigned inside the content builder, which runs in open before the confirm button
     * can be pressed, so the commit always sees them initialised.
     */
    fun numbers() {
        lateinit var clock: EditText
        lateinit var ally: EditText
        lateinit var enemy: EditText
        lateinit var gold: EditText
        open("校正时钟与经济", keyboard = true, content = {
            addView(label("输入当前画面数字；留空不改。双方总经济必须一起输入。"))
            clock = input("游戏时间 mm:ss", true)
            ally = input("我方总经济")
            enemy = input("敌方总经济")
            gold = input("己方金币")
        }) {
            val rawClock = clock.text.toString().trim()
            val rawAlly = ally.text.toString().trim()
            val rawEnemy = enemy.text.toString().trim()
            val rawGold = gold.text.toString().trim()
            // If every field is blank, the save is rejected rather than written as a no-op.
            require(listOf(rawClock, rawAlly, rawEnemy, rawGold).any { it.isNotBlank() }) {
                "请至少填写一项"
            }
            // A blank clock stays null and keeps the old value; text that Parsers.clock cannot
            // read aborts the save with a format message.
            val seconds = rawClock.takeIf { it.isNotBlank() }?.let {
                checkNotNull(Parsers.clock(it)) { "时间格式需要 mm:ss" }
            }
            // The economy is taken only as a pair: if either side is filled in, both must parse,
            // otherwise the save is aborted.
            val econ = if (rawAlly.isBlank() && rawEnemy.isBlank()) null else {
                Economy(
                    checkNotNull(Parsers.money(rawAlly)) { "请填写正确的我方经济" },
                    checkNotNull(Parsers.money(rawEnemy)) { "请填写正确的敌方经济" }
                )
            }
            val heroGold = rawGold.takeIf { it.isNotBlank() }?.let {
                checkNotNull(Parsers.money(it)) { "金币格式错误" }
            }
            // One timestamp is shared by all values saved in this commit.
            val now = System.currentTimeMillis()
            // Each newly entered value is wrapped as a MANUAL observation; the clock and economy
            // get 60_000 as their last argument and gold gets 15_000. Any field left blank carries
            // over the previous observation.
            app.updateState("浮窗校正时钟/经济/金币") { state ->
                state.copy(
                    clock = seconds?.let { Observed(it, Source.MANUAL, now, 1.0, 60_000) } ?: state.clock,
                    economy = econ?.let { Observed(it, Source.MANUAL, now, 1.0, 60_000) } ?: state.economy,
                    gold = heroGold?.let { Observed(it, Source.MANUAL, now, 1.0, 15_000) } ?: state.gold
                )
            }
            "已保存人工校正"
        }
    }

    /**
     * The defaults match the initially checked radio button and the counters' starting values.
     */
    fun lane() {
        var lane = "发育路"
        var ally = 1
        var enemy = 1
        lateinit var exposed: CheckBox
        lateinit var control: CheckBox
        open("确认短时抓人机会", content = {
            addView(label("只记录当前可见局势，8秒后自动失效。位置变化时点「取消抓人」。"))
            val group = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
            listOf("发育路", "中路", "对抗路").forEachIndexed { index, text ->
                group.addView(RadioButton(context).apply {
                    this.text = text
                    // RadioGroup relies on child ids to keep only one option checked, so each
                    // button gets a fresh id.
                    id = View.generateViewId()
                    setTextColor(Color.WHITE)
                    textSize = 11f
                    // Only the first lane starts checked, which matches lane's initial value; the
                    // listener updates lane only on selection.
                    isChecked = index == 0
                    setOnCheckedChangeListener { _, checked -> if (checked) lane = text }
                })
            }
            addView(group)
            exposed = CheckBox(context).apply { text = "已看到敌方暴露、可以接近"; setTextColor(Color.WHITE); textSize = 12f }
            control = CheckBox(context).apply { text = "我方附近有可用控制"; setTextColor(Color.WHITE); textSize = 12f }
            addView(exposed); addView(control)
            counter("附近我方", ally) { ally = it }
            counter("附近敌方", enemy) { enemy = it }
        }) {
            // The opportunity is stored with 8_000 as its last argument, which matches the
            // 8-second expiry promised in the prompt.
            val now = System.currentTimeMillis()
            app.updateState("浮窗确认${lane}机会，附近人数${ally}:${enemy}") { state ->
                state.copy(
                    lane = Observed(
                        LaneOpportunity(lane, exposed.isChecked, control.isChecked, ally, enemy),
                        Source.MANUAL, now, 1.0, 8_000
                    )
                )
            }
            "已记录8秒机会，请留意位置变化"
        }
    }

    /**
     * There is no confirm button; each button records right away and closes the panel. The boolean
     * passed to quickOpening is false for the player's own route and true for a sighted enemy
     * route.
     */
    fun opening() {
        open("确认开野路线", content = {
            addView(label("自己的实际路线会覆盖开局推荐；敌方路线只在亲眼确认时记录。"))
            row(this,
                "我方实际蓝开" to { act { app.quickOpening("蓝开", false); close(); "实际路线已改为蓝开" } },
                "我方实际红开" to { act { app.quickOpening("红开", false); close(); "实际路线已改为红开" } })
            row(this,
                "已见敌方蓝开" to { act { app.quickOpening("蓝开", true); close(); "已记录可见的敌方蓝开" } },
                "已见敌方红开" to { act { app.quickOpening("红开", true); close(); "已记录可见的敌方红开" } })
        }, commit = null)
    }

    /**
     * The arrows move the timer overlay by one step on x or y, the size buttons change it by one,
     * and reset restores it.
     */
    internal fun minimap(timer: MinimapOverlay) {
        open("小地图计时微调", content = {
            addView(label("微调小地图上的野点倒计时。各野点可在王者工作台「野区」标记。"))
            row(this,
                "←" to { timer.shift(-1, 0) },
                "↑" to { timer.shift(0, -1) },
                "↓" to { timer.shift(0, 1) },
                "→" to { timer.shift(1, 0) })
            row(this,
                "字号 −" to { timer.resize(-1) },
                "字号 ＋" to { timer.resize(1) },
                "复位" to { timer.reset() })
        })
        // Preview mode starts only if open really attached the panel; after a failed open, view is
        // null.
        if (view != null) {
            minimapPreview = true
            timer.update(true)
        }
    }

    /**
     * The body is built from the state when the panel opens. Without a game clock, only a hint is
     * shown; otherwise it lists the camps that MinimapTimers.canRecord allows at this second.
     */
    fun resources() {
        open("确认刚被击败的野怪", content = {
            val state = app.state.value
            val clock = state.gameSec(System.currentTimeMillis())
            if (clock == null) addView(label("请先确认对局时钟"))
            else MinimapTimers.camps.filter { MinimapTimers.canRecord(it, clock, state.events) }.let { camps ->
                if (camps.isEmpty()) addView(label("没有当前可确认击败的野点"))
                // Camps are laid out three per row; for example, 7 camps give rows of 3, 3 and 1,
                // and the last button spans the full width.
                camps.chunked(3).forEach { chunk ->
                    row(this, *chunk.map { camp ->
                        camp.label to { act { app.minimapKilled(camp.id); close(); "已记录${camp.label}击败；20秒内可撤销" } }
                    }.toTypedArray())
                }
            }
            val builtIn = app.rules.pack.resources.filter { it.enabled }
            if (builtIn.isNotEmpty()) addView(label("自定义资源"))
            builtIn.forEach { resource ->
                addView(button(resource.name) {
                    // A resource kill follows the same path as a camp: record it, close the panel,
                    // then toast the undo window.
                    act { app.resourceKilled(resource.id); close(); "已记录${resource.name}；20秒内可撤销" }
                })
            }
        })
    }

    fun layouts() {
        open("选择当前游戏界面布局", content = {
            addView(label("先在工作台分别校准。只应用所选布局，不自动判断游戏阶段；切换不重启采集。"))
            RecognitionLayout.entries.forEach { item ->
                addView(button(item.title) {
                    act { app.setRecognitionLayout(item); close(); "识别布局已切换：${item.title}" }
                })
            }
        }, commit = null)
    }

    /**
     * Each step is guarded, so repeated calls are harmless. removeView failures are swallowed, and
     * the editing flag is cleared even when no panel was open.
     */
    override fun close() {
        minimapPreview = false
        view?.let {
            it.animate().cancel()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
            runCatching { wm.removeView(it) }
        }
        view = null
        app.setOverlayEditing(false)
    }
}
