/*
 * Holds user tuning for a game audio chain and derives the values actually applied: an 8-band EQ,
 * input headroom and a single dynamics stage. The public fields may be set freely. Each derived
 * getter first calls normalize, which clamps every field in place and repairs the band arrays, so
 * reading a getter can change the object. Sliders on a 0–100 scale weight the band shapes and
 * dynamics curves, and speakerMode switches curves and limits between speaker and headphone
 * output.
 */
package cn.fenveria.gameaudio.core;

import java.util.Arrays;

public final class DspSpec {
    /** 动态处理压缩比的上限。 */
    public static final float MAX_PLATFORM_LIMITER_RATIO = 50f;

    public float footsteps = 45f;
    public float guns = 50f;
    public float explosions = 45f;
    public float environment = 25f;
    public float clarity = 40f;
    public float lowCut = 25f;
    public boolean earProtection = true;
    public boolean speakerMode = true;

    public float threshold = -18f;
    public float ratio = 6f;
    public float attack = 2f;
    public float release = 110f;
    public float knee = 4f;
    public float makeup = 0f;
    public float limiterThreshold = -3f;
    public float limiterRelease = 80f;

    // 8 段逐频段 EQ。顺序固定为：极低频 → 空气感。
    public float[] gains = new float[8];
    /**
     * Cutoff frequencies in Hz, one per gain band.
     */
    public float[] cutoffs = {120f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};

    public void normalize() {
        // Slider fields clamp to 0–100 and compressor fields to fixed ranges; non-finite values
        // become the range minimum.
        footsteps = clamp(footsteps, 0, 100);
        guns = clamp(guns, 0, 100);
        explosions = clamp(explosions, 0, 100);
        environment = clamp(environment, 0, 100);
        clarity = clamp(clarity, 0, 100);
        lowCut = clamp(lowCut, 0, 100);
        threshold = clamp(threshold, -36f, -3f);
        ratio = clamp(ratio, 1f, 12f);
        attack = clamp(attack, 1f, 10f);
        release = clamp(release, 50f, 300f);
        knee = clamp(knee, 0f, 12f);
        makeup = clamp(makeup, 0f, 3f);
        limiterThreshold = clamp(limiterThreshold, -12f, -1f);
        limiterRelease = clamp(limiterRelease, 30f, 200f);
        // Arrays of the wrong length are replaced rather than resized, which discards any custom
        // gains.
        if (gains == null || gains.length != 8) gains = new float[8];
        if (cutoffs == null || cutoffs.length != 8) cutoffs = new float[]{120f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};
        // 分频点保持递增，每段至少比前一段高 50 Hz，并给后续频段留出空间
        float previous = 0f;
        // Each cutoff stays at least 50 Hz above the previous one and at most 20000 − (7 − i)·100,
        // so band 0 may reach 19300 and band 7 20000. If earlier bands push the minimum past the
        // maximum, the minimum wins.
        for (int i = 0; i < 8; i++) {
            gains[i] = clamp(gains[i], -9f, 6f);
            cutoffs[i] = clamp(cutoffs[i], previous + 50f, 20000 - (7 - i) * 100);
            previous = cutoffs[i];
        }
    }

    public float[] effectiveGains() {
        // Each band adds a footsteps bell and a clarity tilt and subtracts low-cut and environment
        // shapes, each scaled by its slider/100. With speaker defaults and zero gain at band 5,
        // this gives 45·5.8/100 + 40·0.6/100 = 2.85 dB.
        normalize();
        float[] out = gains.clone();
        float[] bell = speakerMode
                ? new float[]{0.0f, 0.0f, 0.0f, 0.2f, 2.5f, 5.8f, 3.5f, 0.0f}
                : new float[]{0.0f, 0.0f, 1.6f, 3.2f, 3.8f, 5.8f, 2.4f, 0.0f};
        float[] clarityShape = {0.0f, 0.0f, -0.8f, -0.6f, 0.2f, 0.6f, 1.0f, -0.4f};
        float[] lowCutShape = {6.0f, 3.0f, 0.6f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // 环境只扣除中低频，高频不受影响。
        float[] environmentShape = {2.5f, 1.8f, 0.6f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // Headphones soften the low-cut and environment cuts to 65% and 60%.
        float lowCutScale = speakerMode ? 1.0f : 0.65f;
        float environmentScale = speakerMode ? 1.0f : 0.60f;
        for (int i = 0; i < out.length; i++) {
            float boost = footsteps * bell[i] / 100f;
            float clarityAdjust = clarity * clarityShape[i] / 100f;
            float low = lowCut * lowCutShape[i] * lowCutScale / 100f;
            float env = environment * environmentShape[i] * environmentScale / 100f;
            // The result is capped at 4.5 dB for speaker and 6 dB for headphones; a new array is
            // returned.
            out[i] = clamp(out[i] + boost + clarityAdjust - low - env, -9f,
                    speakerMode ? 4.5f : 6f);
        }
        return out;
    }

    /** 按最高频段的实际增益给输入预留 headroom。 */
    public float headroom() {
        // Peak starts at 0, so negative gains are ignored. Speaker defaults give a 2.85 dB peak
        // and −4.85 dB; headphones with a 6 dB peak give −1.5.
        float[] out = effectiveGains();
        float peak = 0f;
        for (float gain : out) peak = Math.max(peak, gain);
        if (speakerMode) return -(peak + 2f);
        // 耳机只在最高频段超过 4.5 dB 时给输入降载。
        return -Math.max(0f, peak - 4.5f);
    }

    /** 与设备模式、强度滑块联动的单一动态处理门限。 */
    public float dynamicsThreshold() {
        normalize();
        // With both gun and explosion sliders at zero the stage acts only as a limiter.
        if (guns == 0f && explosions == 0f)
            return earProtection ? limiterThreshold : -1f;
        // Headphone defaults give −8 + 0 − 4 − 1.575 = −13.575 dB.
        if (!speakerMode)
            return clamp(-8f + (threshold + 18f) * 0.35f
                    - guns * 0.08f - explosions * 0.035f,
                    -24f, -3f);
        // Speaker mode lowers the threshold quadratically with guns; defaults give −18 − 4 − 3.6 =
        // −25.6 dB.
        return clamp(threshold - guns * guns * 0.0016f - explosions * 0.08f,
                -48f, -3f);
    }

    /** 与枪声力度联动。 */
    public float dynamicsRatio() {
        normalize();
        // The floor is 20:1 unless ear protection is off in speaker mode; guns 50 gives 30.5:1,
        // capped at 50:1.
        return clamp(Math.max(!earProtection && speakerMode ? ratio : 20f, guns * 0.59f + 1f),
                1f, MAX_PLATFORM_LIMITER_RATIO);
    }

    /** 实际写入的门限：取动态门限与 limiter 门限中较低者；耳机模式再扣除 makeup。 */
    public float dynamicsAppliedThreshold() {
        // dynamicsThreshold normalizes first, so makeup is already within 0–3. Speaker defaults
        // give min(−25.6, −3) = −25.6 dB.
        float participating = Math.min(dynamicsThreshold(),
                earProtection ? limiterThreshold : -1f);
        return speakerMode ? participating : participating - makeup;
    }

    public float dynamicsAttack() {
        normalize();
        // Ear protection forces the fastest 1 ms attack.
        return earProtection ? 1f : attack;
    }

    public float dynamicsRelease() {
        normalize();
        // Headphones halve the release, e.g. 80 ms becomes 40 ms.
        return speakerMode ? limiterRelease : limiterRelease * 0.5f;
    }

    @Override
    public String toString() {
        // The getters run normalize, so printing can change out-of-range fields.
        return "output=" + (speakerMode ? "SPEAKER" : "HEADPHONES")
                + "; EQ=" + Arrays.toString(effectiveGains())
                + " dB; input=" + headroom()
                + " dB; linked dynamics=" + dynamicsAppliedThreshold()
                + " dB / " + dynamicsRatio() + ":1; release=" + dynamicsRelease()
                + " ms; limiter=" + limiterThreshold + " dB; MBC disabled for game";
    }

    public static float clamp(float value, float min, float max) {
        // NaN and infinities map to min; if min exceeds max, min is returned.
        if (!Float.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
