/*
 * Holds the user's audio and screen-filter settings as an immutable value and converts it to and
 * from the DSP parameter object and JSON. Each modifier (enableFilter, restricted, forOutput,
 * preset) returns a new instance built with copy or a constructor. spec() builds a DspSpec and
 * normalizes it. restricted and from copy that spec's values back, so the stored config matches
 * what the DSP receives. json() and from() must use the same key names, or saved values fall back
 * to defaults on load.
 */
package cn.fenveria.gameaudio

import cn.fenveria.gameaudio.core.DspSpec
import cn.fenveria.gameaudio.core.FeaturePolicy
import cn.fenveria.gameaudio.core.FilterDefaults
import cn.fenveria.gameaudio.core.OutputMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户可编辑的音频配置。
 */
data class AudioConfig(
    val preset:String="自然增强",
    val autoGame:Boolean=false,
    val speaker:Boolean=true,
    val footsteps:Float=45f,
    val guns:Float=50f,
    val explosions:Float=45f,
    val environment:Float=25f,
    val clarity:Float=40f,
    val lowCut:Float=25f,
    val ear:Boolean=true,
    val threshold:Float=-18f,
    val ratio:Float=6f,
    val attack:Float=2f,
    val release:Float=110f,
    val knee:Float=4f,
    val makeup:Float=0f,
    val limit:Float=-3f,
    val limitRelease:Float=80f,
    val gains:List<Float> = List(8){0f},
    val cutoffs:List<Float> = listOf(120f,250f,500f,1000f,2000f,4000f,8000f,16000f),
    val fps:Boolean=true,
    val filter:Boolean=false,
    val saturation:Float=100f,
    val tint:String="无",
    val filterStrength:Float=8f,
    val outputMode:String = "auto"
){
    /** 开启画面处理并使用共享默认值。 */
    fun enableFilter()=FilterDefaults.enable(saturation,tint,filterStrength).let { defaults ->
        copy(filter=true,saturation=defaults.saturation(),tint=defaults.tint(),filterStrength=defaults.strength())
    }

    /** 免费层上限：保留受限的基础处理，其余增强归零并开启护耳。 */
    fun restricted(maximum:Float)=FeaturePolicy.free(spec(),maximum).let { s->
        copy(
            footsteps=s.footsteps,guns=0f,explosions=0f,environment=0f,clarity=s.clarity,
            lowCut=s.lowCut,ear=true,threshold=s.threshold,ratio=s.ratio,attack=s.attack,
            release=s.release,knee=s.knee,makeup=0f,limit=s.limiterThreshold,
            limitRelease=s.limiterRelease,gains=s.gains.toList(),cutoffs=s.cutoffs.toList()
        )
    }

    /** 按当前路由手动策略得到有效扬声器适配。 */
    fun forOutput(headphonesConnected:Boolean) =
        copy(speaker = OutputMode.isSpeaker(outputMode, headphonesConnected))

    // The arrays are copied in with toFloatArray. normalize() runs last so that it sees every
    // field already set.
    fun spec()=DspSpec().also{
        it.footsteps=footsteps; it.guns=guns; it.explosions=explosions; it.environment=environment
        it.clarity=clarity; it.lowCut=lowCut; it.earProtection=ear; it.speakerMode=speaker
        it.threshold=threshold; it.ratio=ratio; it.attack=attack; it.release=release
        it.knee=knee; it.makeup=makeup; it.limiterThreshold=limit; it.limiterRelease=limitRelease
        it.gains=gains.toFloatArray(); it.cutoffs=cutoffs.toFloatArray(); it.normalize()
    }

    // Audio numbers are written unnormalized; only outputMode passes through OutputMode.normalize.
    // The config field limit is stored under the key "limit" and limitRelease under
    // "limitRelease", the same keys that from() reads.
    fun json(): JSONObject {
        val o=JSONObject().put("outputMode",OutputMode.normalize(outputMode)).put("preset",preset).put("autoGame",autoGame)
            .put("speaker",speaker).put("ear",ear).put("fps",fps).put("filter",filter)
            .put("saturation",saturation).put("tint",tint).put("filterStrength",filterStrength)
        // Building a list of pairs keeps the 14 numeric keys in one place. Any key added here
        // needs a matching f(...) read in from().
        listOf("footsteps" to footsteps,"guns" to guns,"explosions" to explosions,
            "environment" to environment,"clarity" to clarity,"lowCut" to lowCut,
            "threshold" to threshold,"ratio" to ratio,"attack" to attack,"release" to release,
            "knee" to knee,"makeup" to makeup,"limit" to limit,"limitRelease" to limitRelease)
            .forEach{(k,v)->o.put(k,v)}
        // gains and cutoffs are saved as plain arrays. from() accepts them back only when they
        // hold exactly 8 entries.
        o.put("gains", JSONArray(gains)); o.put("cutoffs", JSONArray(cutoffs)); return o
    }

    companion object {
        /**
         * When the key is missing or its value is not numeric, optDouble returns the supplied
         * default. The value then narrows back to Float.
         */
        private fun f(o:JSONObject,k:String,d:Float)=o.optDouble(k,d.toDouble()).toFloat()
        /**
         * An array whose length is not 8 is discarded whole. For example, a 7-entry gains array
         * yields the default list. Inside an accepted array, each unreadable element falls back to
         * the default at the same index.
         */
        private fun arr(o:JSONObject,k:String,d:List<Float>)=o.optJSONArray(k)?.takeIf{it.length()==8}?.let{a->List(8){i->a.optDouble(i,d[i].toDouble()).toFloat()}} ?: d

        /**
         * 从 JSON 读取配置。缺失字段回落到默认值，缺失的输出方式为自动；
         * 损坏的画面数值被限制，音频数值经 DspSpec 规范化。
         */
        fun from(o:JSONObject):AudioConfig{
            // d supplies the defaults for preset, gains and cutoffs. The other fallbacks are
            // repeated as literals below and must match the constructor defaults.
            val d=AudioConfig()
            // An absent outputMode becomes "auto" before normalization.
            val output=OutputMode.normalize(o.optString("outputMode", "auto"))
            // Filter values are checked here because they do not pass through DspSpec. Saturation
            // is clamped to 80..160, so 200 becomes 160 and NaN becomes 100. A tint outside the
            // four known names becomes "无". Preset names are taken as they are.
            val imported=d.copy(footsteps=f(o,"footsteps",45f),guns=f(o,"guns",50f),
            explosions=f(o,"explosions",45f),environment=f(o,"environment",25f),
            clarity=f(o,"clarity",40f),lowCut=f(o,"lowCut",25f),preset=o.optString("preset",d.preset),
            fps=o.optBoolean("fps",true),autoGame=o.optBoolean("autoGame"),
            speaker=o.optBoolean("speaker",true),ear=o.optBoolean("ear",true),
            threshold=f(o,"threshold",-18f),ratio=f(o,"ratio",6f),
            attack=f(o,"attack",2f),release=f(o,"release",110f),knee=f(o,"knee",4f),
            makeup=f(o,"makeup",0f),limit=f(o,"limit",-3f),limitRelease=f(o,"limitRelease",80f),
            gains=arr(o,"gains",d.gains),cutoffs=arr(o,"cutoffs",d.cutoffs),
            filter=o.optBoolean("filter",false),saturation=f(o,"saturation",100f).let{if (it.isFinite()) it.coerceIn(80f,160f) else 100f},
            tint=o.optString("tint","无").takeIf{it in listOf("无","暖色","冷色","柔暗")}?:"无",
            filterStrength=f(o,"filterStrength",8f).let{if (it.isFinite()) it.coerceIn(0f,20f) else 8f},
            outputMode=output)
            // Only the audio fields are overwritten with the normalized spec values. ear and
            // speaker keep the imported values.
            val s=imported.spec(); return imported.copy(footsteps=s.footsteps,guns=s.guns,
            explosions=s.explosions,environment=s.environment,clarity=s.clarity,lowCut=s.lowCut,
            threshold=s.threshold,ratio=s.ratio,attack=s.attack,release=s.release,knee=s.knee,
            makeup=s.makeup,limit=s.limiterThreshold,limitRelease=s.limiterRelease,
            gains=s.gains.toList(),cutoffs=s.cutoffs.toList())
        }

        /** 按名称创建预设，保留旧配置的输出与画面设置。 */
        fun preset(name:String,old:AudioConfig):AudioConfig{
            // base starts from the constructor defaults, so its compressor and limiter values are
            // -18 threshold and -3 limit. It keeps old's output and filter fields, and ear
            // protection is switched on.
            val base=AudioConfig(preset=name,ear=true,fps=old.fps,filter=old.filter,
                autoGame=old.autoGame,speaker=old.speaker,saturation=old.saturation,tint=old.tint,
                filterStrength=old.filterStrength,outputMode=old.outputMode)
            // A preset that does not list threshold or limit resets them to the defaults. "自定义"
            // instead keeps every value from old. An unknown name returns base unchanged.
            return when(name){
                "脚步优先"->base.copy(footsteps=72f,guns=65f,explosions=60f,environment=45f,clarity=60f,lowCut=45f)
                "防炸耳"->base.copy(footsteps=30f,guns=90f,explosions=90f,environment=30f,
                    clarity=25f,lowCut=35f,threshold=-24f,limit=-6f)
                "原始"->base.copy(footsteps=0f,guns=0f,explosions=0f,environment=0f,clarity=0f,lowCut=0f,ear=false)
                "极低响声"->base.copy(footsteps=85f,guns=100f,explosions=100f,environment=60f,
                    clarity=55f,lowCut=55f,threshold=-24f,limit=-6f)
                "强力听声"->base.copy(footsteps=90f,guns=78f,explosions=70f,environment=65f,clarity=80f,lowCut=65f,threshold=-22f)
                "自定义"->old.copy(preset=name)
                else->base
            }
        }
    }
}
