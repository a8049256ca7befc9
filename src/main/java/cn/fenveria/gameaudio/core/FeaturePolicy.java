/*
 * Builds a restricted DspSpec from user settings and combines two opacities into one.
 */
package cn.fenveria.gameaudio.core;

public final class FeaturePolicy {
    public static DspSpec free(DspSpec input, float steps) {
        // Only speakerMode and footsteps depend on the input; every other field gets a fixed value
        // whatever the input holds.
        DspSpec output = new DspSpec();
        output.speakerMode = input.speakerMode;
        output.footsteps = DspSpec.clamp(input.footsteps, 0f, DspSpec.clamp(steps, 1f, 50f));
        output.clarity = 10f;
        output.guns = 0f;
        output.explosions = 0f;
        output.environment = 0f;
        output.lowCut = 10f;
        output.earProtection = true;
        return output;
    }

    public static float combinedOpacity(float a, float b) {
        // Treats each opacity as coverage, so the layers together let through (1-a)(1-b); for
        // example, 0.5 and 0.5 give 0.75.
        return 1f - (1f - a) * (1f - b);
    }
}
