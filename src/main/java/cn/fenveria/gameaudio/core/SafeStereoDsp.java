/*
 * Processes interleaved stereo float buffers in place. The chain is input gain, eight cascaded
 * peaking filters per channel, a compressor, makeup gain and then a peak limiter. The compressor
 * is either one wideband stage (headphones) or an eight-band split stage (speaker mode). Filter,
 * envelope and gain state carry over between process calls, so one instance serves one continuous
 * stream at one sample rate. The constructor calls normalize on the spec it is given before
 * precomputing coefficients.
 */
package cn.fenveria.gameaudio.core;

public final class SafeStereoDsp {
    private final DspSpec spec; private final double rate, ceiling, attack, release, limitRelease, input;
    private final double headphoneThreshold, headphoneRatio, headphoneAttack, headphoneRelease;
    private final Biquad[][] eq = new Biquad[2][8];
    private final double[][] lp = new double[2][7]; private final double[] alpha = new double[7], env = new double[8], gain = new double[8];
    private double lim = 1;

    public SafeStereoDsp(DspSpec source, int sampleRate) {
        spec = source; spec.normalize(); rate = sampleRate;
        // The ceiling is the limiter threshold in dB with ear protection on, and -1 dB otherwise;
        // -1 dB gives a linear value of about 0.891.
        ceiling = Math.pow(10, (spec.earProtection ? spec.limiterThreshold : -1.0F) / 20.0);
        // Turns a time in milliseconds into a one-pole smoothing coefficient; 10 ms at 48000 Hz
        // gives exp(-1/480), about 0.9979.
        attack = Math.exp(-1 / (spec.attack * rate / 1000));
        release = Math.exp(-1 / (spec.release * rate / 1000));
        limitRelease = Math.exp(-1 / (spec.limiterRelease * rate / 1000));
        // gainSum starts at 2 for the extra 2 dB. With gains {6, 3, -4, 0, …} it becomes 11, so
        // the input factor is 10^(-11/20), about 0.282.
        float[] gains = spec.effectiveGains(); double gainSum = 2;
        for (float value : gains) gainSum += Math.max(0, value);
        // Speaker mode pre-attenuates by the total positive EQ boost plus 2 dB
        double headroom = spec.speakerMode ? -gainSum : spec.headroom();
        input = Math.pow(10, headroom / 20);
        headphoneThreshold = spec.dynamicsAppliedThreshold(); headphoneRatio = spec.dynamicsRatio();
        headphoneAttack = Math.exp(-1 / (rate * spec.dynamicsAttack() / 1000));
        headphoneRelease = Math.exp(-1 / (rate * spec.dynamicsRelease() / 1000));
        for (int band = 0; band < 8; band++) {
            // Peaking filter centred at the geometric mean of the band edges, capped below Nyquist
            double lower = band == 0 ? 40 : spec.cutoffs[band - 1], center = Math.min(Math.sqrt(lower * spec.cutoffs[band]), rate * .44);
            for (int channel = 0; channel < 2; channel++) eq[channel][band] = new Biquad(center, gains[band], rate);
            // Gains start at unity. Only the seven crossover cutoffs need low-pass coefficients.
            gain[band] = 1; if (band < 7) alpha[band] = 1 - Math.exp(-2 * Math.PI * Math.min(spec.cutoffs[band], rate * .44) / rate);
        }
    }

    public void process(float[] audio, int frames) {
        if (frames < 0 || frames > audio.length / 2) throw new IllegalArgumentException("frames");
        for (int frame = 0; frame < frames; frame++) {
            // Non-finite samples become 0 so that NaN or infinity cannot poison the filter state.
            int offset = frame * 2; double left = Float.isFinite(audio[offset]) ? audio[offset] * input : 0, right = Float.isFinite(audio[offset + 1]) ? audio[offset + 1] * input : 0;
            for (int band = 0; band < 8; band++) { left = eq[0][band].step(left); right = eq[1][band].step(right); }
            double outLeft, outRight;
            if (!spec.speakerMode) {
                // The 1e-12 floor keeps log10 away from zero and bottoms out at -240 dB.
                double peak = Math.log10(Math.max(Math.max(Math.abs(left), Math.abs(right)), 1e-12)) * 20;
                // Example: peak -6 dB, threshold -12 dB, ratio 4 gives 6 × 0.75 = 4.5 dB of
                // reduction, a target of about 0.596.
                double target = Math.pow(10, -Math.max(0, peak - headphoneThreshold) * (1 - 1 / headphoneRatio) / 20);
                // In headphone mode gain[0] holds the single wideband gain; the attack coefficient
                // applies while the gain is falling.
                gain[0] = target < gain[0] ? headphoneAttack * gain[0] + (1 - headphoneAttack) * target : headphoneRelease * gain[0] + (1 - headphoneRelease) * target;
                outLeft = left * gain[0]; outRight = right * gain[0];
            } else {
                // Multiband split: each band is the difference between successive one-pole low-passes
                outLeft = 0; outRight = 0; double previousLeft = 0, previousRight = 0;
                for (int band = 0; band < 8; band++) {
                    double bandLeft, bandRight, currentLeft, currentRight;
                    if (band < 7) {
                        lp[0][band] += alpha[band] * (left - lp[0][band]); lp[1][band] += alpha[band] * (right - lp[1][band]);
                        currentLeft = lp[0][band]; currentRight = lp[1][band]; bandLeft = currentLeft - previousLeft; bandRight = currentRight - previousRight;
                    } else { currentLeft = previousLeft; currentRight = previousRight; bandLeft = left - previousLeft; bandRight = right - previousRight; }
                    double sidechain = Math.max(Math.abs(bandLeft), Math.abs(bandRight));
                    env[band] = sidechain > env[band] ? attack * env[band] + (1 - attack) * sidechain : release * env[band] + (1 - release) * sidechain;
                    // Bands 0 and 1 follow the explosions setting and the rest follow guns. With
                    // ratio 4 and a setting of 50, the effective ratio is 2.5.
                    double strength = (band < 2 ? spec.explosions : spec.guns) / 100f, effectiveRatio = 1 + (spec.ratio - 1) * strength;
                    double level = Math.log10(Math.max(env[band], 1e-12)) * 20 - spec.threshold, reduction;
                    // Inside the knee the reduction rises as a square curve. With knee 6, level 0
                    // and ratio 2 it gives 0.5 × 9 / 12 = 0.375 dB.
                    if (spec.knee > 0 && level > -spec.knee / 2 && level < spec.knee / 2) reduction = (1 - 1 / effectiveRatio) * Math.pow(level + spec.knee / 2, 2) / (2 * spec.knee);
                    else reduction = level > 0 ? (1 - 1 / effectiveRatio) * level : 0;
                    double target = Math.pow(10, -reduction / 20);
                    gain[band] = target < gain[band] ? attack * gain[band] + (1 - attack) * target : release * gain[band] + (1 - release) * target;
                    outLeft += bandLeft * gain[band]; outRight += bandRight * gain[band]; previousLeft = currentLeft; previousRight = currentRight;
                }
            }
            double makeup = Math.pow(10, spec.makeup / 20f), safeLeft = outLeft * makeup, safeRight = outRight * makeup;
            // Peak limiter: instant attack, smoothed release
            double needed = Math.min(1, ceiling / Math.max(Math.max(Math.abs(safeLeft), Math.abs(safeRight)), 1e-12));
            // The limiter gain drops at once to what the peak needs. It climbs back through
            // limitRelease and never rises above needed or above 1.
            lim = needed < lim ? needed : Math.min(needed, limitRelease * lim + (1 - limitRelease) * needed);
            audio[offset] = (float) (safeLeft * lim); audio[offset + 1] = (float) (safeRight * lim);
        }
    }

    /**
     * A peaking biquad with Q of 0.75, since alpha is sin(w) / 1.5. Its boost or cut at the centre
     * frequency is gainDb, and a is 10^(gainDb/40).
     */
    private static final class Biquad {
        final double b0, b1, b2, a1, a2; double z1, z2;
        Biquad(double frequency, double gainDb, double sampleRate) {
            double a = Math.pow(10, gainDb / 40), w = 2 * Math.PI * frequency / sampleRate, alphaValue = Math.sin(w) / 1.5, a0 = 1 + alphaValue / a;
            b0 = (1 + alphaValue * a) / a0; b1 = -2 * Math.cos(w) / a0; b2 = (1 - alphaValue * a) / a0; a1 = -2 * Math.cos(w) / a0; a2 = (1 - alphaValue / a) / a0;
        }
        /**
         * Transposed direct form II; z1 and z2 carry the filter state from one sample to the next.
         */
        double step(double value) { double output = b0 * value + z1; z1 = b1 * value - a1 * output + z2; z2 = b2 * value - a2 * output; return output; }
    }
}
