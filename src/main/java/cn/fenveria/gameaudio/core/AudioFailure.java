/*
 * Maps an error and its causes to a user-facing failure category, each with a short Chinese label
 * and guidance text. classify joins the class names and messages of up to eight links in the cause
 * chain and lowercases the result. It then tests keyword groups in a fixed order and returns the
 * first match, or UNKNOWN when nothing matches.
 */
package cn.fenveria.gameaudio.core;

import java.util.Locale;

public enum AudioFailure {
    CONFLICT("音效冲突",
            "所选游戏会话已有其他动态音效，请关闭该音效后重新接入"),
    INVENTORY("音效状态未确认",
            "无法确认游戏音效的原状态，请导出诊断报告"),
    TIMEOUT("接入超时",
            "接入请求超时，旧连接已关闭；将自动重试，也可点击重新接入"),
    TRANSPORT("连接断开",
            "音频助手连接已断开，将重新连接 Root 或 Shizuku"),
    SESSION("音轨已切换", "游戏正在切换音轨，将自动重新检测"),
    CHANNELS("声道不支持",
            "当前游戏输出声道暂不支持增强，可切换立体声耳机后重新接入"),
    CONTROL("控制权不可用",
            "当前游戏音效控制权不可用，请关闭其他游戏调音后重新接入"),
    ENABLE("音效未启用",
            "音效创建后未能启用，请导出诊断报告"),
    PARAMETER("调音参数不兼容",
            "系统未接受当前调音参数，已恢复原声；请查看诊断报告中的失败参数"),
    READBACK("参数未确认",
            "音效参数回读未通过，已恢复原声，请导出诊断报告"),
    READ("音轨读取失败",
            "无法读取游戏音轨，请检查 Root 或 Shizuku 授权后重新接入"),
    AUTH("等待授权", "请检查 Root 或 Shizuku 授权后重新接入"),
    UNSUPPORTED("接口不支持",
            "当前输出未提供可用的动态音效接口，请导出诊断报告"),
    UNKNOWN("原因待确认", "增强尚未接入，请导出诊断报告查看具体失败步骤");

    /**
     * label is the short title; detail is the guidance shown with it.
     */
    public final String label;
    public final String detail;
    AudioFailure(String label, String detail) {
        this.label = label;
        this.detail = detail;
    }

    /**
     * Earlier checks win, so a text containing both "audio_effect_conflict" and "timeout" is
     * CONFLICT. A null message is appended as the text "null".
     */
    public static AudioFailure classify(Throwable error) {
        StringBuilder text = new StringBuilder();
        Throwable current = error;
        // The cap of eight links also ends the loop if a cause chain cycles back on itself.
        for (int i = 0; i < 8 && current != null;
                i++, current = current.getCause()) {
            text.append(current.getClass().getName()).append(' ')
                    .append(current.getMessage()).append('\n');
        }
        // Lowercasing with ROOT lets class names match, e.g. SecurityException as
        // "securityexception"; Chinese phrases are unaffected.
        String value = text.toString().toLowerCase(Locale.ROOT);
        if (value.contains("audio_effect_conflict")) {
            return CONFLICT;
        }
        if (value.contains("audio_effect_state_unknown")) {
            return INVENTORY;
        }
        // Timeout is tested before transport, so a dropped connection whose text mentions a
        // timeout is classed TIMEOUT.
        if (value.contains("timeout") || value.contains("超时")) {
            return TIMEOUT;
        }
        if (value.contains("rpc_lost") || value.contains("rpc_closed")
                || value.contains("rpc_interrupted")
                || value.contains("失联")
                || value.contains("连接已关闭")
                || value.contains("连接已断开")) {
            return TRANSPORT;
        }
        // Besides session-change markers, texts about missing preparation or backup also count as
        // a session switch.
        if (value.contains("audio_session_changed")
                || value.contains("会话不属于")
                || value.contains("音效会话已改变")
                || value.contains("must prepare")
                || value.contains("必须先备份")
                || value.contains("会话存活")) {
            return SESSION;
        }
        if (value.contains("audio_channels_unsupported")) {
            return CHANNELS;
        }
        if (value.contains("audio_control_unavailable")
                || value.contains("控制权")) {
            return CONTROL;
        }
        if (value.contains("audio_parameter_rejected")
                || value.contains("audioeffect: bad parameter value")) {
            return PARAMETER;
        }
        if (value.contains("启用失败")) {
            return ENABLE;
        }
        if (value.contains("参数回读失败")) {
            return READBACK;
        }
        if (value.contains("音轨诊断读取失败")
                || value.contains("只读诊断失败")
                || value.contains("root 诊断失败")
                || value.contains("shizuku_read_failed")) {
            return READ;
        }
        // Because class names are included, a SecurityException anywhere in the first eight causes
        // yields AUTH unless an earlier group matched.
        if (value.contains("securityexception")
                || value.contains("未授权")
                || value.contains("permission denial")) {
            return AUTH;
        }
        if (value.contains("unsupportedoperationexception")
                || value.contains("cannot initialize")
                || value.contains("effect library not loaded")) {
            return UNSUPPORTED;
        }
        return UNKNOWN;
    }
}
