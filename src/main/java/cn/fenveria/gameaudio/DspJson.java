package cn.fenveria.gameaudio;

import cn.fenveria.gameaudio.core.DspSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config that AudioConfig.json() sends to the privileged helper back into a DspSpec,
 * as AudioConfig.spec() builds it in the app. A missing key or an array that is not 8 long is an
 * error: the helper applies nothing rather than a guess.
 */
public final class DspJson {
    public static DspSpec parse(JSONObject config) throws JSONException {
        DspSpec spec = new DspSpec();
        spec.speakerMode = config.getBoolean("speaker");
        spec.earProtection = config.getBoolean("ear");
        spec.footsteps = number(config, "footsteps");
        spec.guns = number(config, "guns");
        spec.explosions = number(config, "explosions");
        spec.environment = number(config, "environment");
        spec.clarity = number(config, "clarity");
        spec.lowCut = number(config, "lowCut");
        spec.threshold = number(config, "threshold");
        spec.ratio = number(config, "ratio");
        spec.attack = number(config, "attack");
        spec.release = number(config, "release");
        spec.knee = number(config, "knee");
        spec.makeup = number(config, "makeup");
        spec.limiterThreshold = number(config, "limit");
        spec.limiterRelease = number(config, "limitRelease");
        spec.gains = bands(config, "gains");
        spec.cutoffs = bands(config, "cutoffs");
        spec.normalize();
        return spec;
    }

    private static float number(JSONObject config, String key) throws JSONException {
        return (float) config.getDouble(key);
    }

    private static float[] bands(JSONObject config, String key) throws JSONException {
        JSONArray array = config.getJSONArray(key);
        if (array.length() != 8) throw new JSONException(key + " 需要 8 个频段");
        float[] values = new float[8];
        for (int i = 0; i < 8; i++) values[i] = (float) array.getDouble(i);
        return values;
    }

    private DspJson() {}
}
