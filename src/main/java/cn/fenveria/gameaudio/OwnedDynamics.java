package cn.fenveria.gameaudio;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;

import cn.fenveria.gameaudio.core.DspSpec;

import java.util.Arrays;
import java.util.Locale;

/**
 * One DynamicsProcessing effect of our own on one game session (in the app, or in the privileged
 * helper): FREQUENCY_RESOLUTION, two channels, an 8-band pre-EQ and a stereo-linked limiter as the
 * dynamics; MBC and post-EQ are not used. It only ever changes its own new effect, so closing it
 * gives the game its original sound back.
 */
public final class OwnedDynamics implements AutoCloseable {
    private static final int BANDS = 8;
    private final int session;
    private DynamicsProcessing effect;
    /** The parameters as created, before anything was applied (for the recovery journal). */
    public final String baseline;
    /** Read-back of the last applied parameters; empty until apply succeeds. */
    public String applied = "";

    public OwnedDynamics(int session) {
        // Session 0 is the global output mix; it is never ours to change.
        if (session <= 0) throw new IllegalArgumentException("禁止全局音频会话");
        this.session = session;
        DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
            true, BANDS, false, 0, false, 0, true).build();
        DynamicsProcessing created = new DynamicsProcessing(0, session, config);
        try {
            if (created.getChannelCount() != 2)
                throw new IllegalStateException("AUDIO_CHANNELS_UNSUPPORTED: channels=" + created.getChannelCount());
            if (!created.hasControl())
                throw new IllegalStateException("AUDIO_CONTROL_UNAVAILABLE: 未获得音效控制权");
            effect = created;
            baseline = describe();
        } catch (RuntimeException error) {
            created.release();
            throw error;
        }
    }

    public synchronized int id() {
        return live().getId();
    }

    /** Still ours and switched on: another owner taking control or disabling it makes it unhealthy. */
    public synchronized boolean healthy() {
        try {
            return effect != null && effect.hasControl() && effect.getEnabled();
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Writes the spec (EQ gains at its cutoffs, the input headroom, the linked limiter), reads every
     * value back, then enables the effect. Headphones lower the threshold by makeup and add it back
     * after the limiter, as DspSpec.dynamicsAppliedThreshold says.
     */
    public synchronized void apply(DspSpec spec) {
        DynamicsProcessing target = live();
        float[] gains = spec.effectiveGains();
        float[] cutoffs = spec.cutoffs.clone();
        float input = spec.headroom();
        DynamicsProcessing.Limiter limiter = new DynamicsProcessing.Limiter(true, true, 0,
            spec.dynamicsAttack(), spec.dynamicsRelease(), spec.dynamicsRatio(),
            spec.dynamicsAppliedThreshold(), spec.speakerMode ? 0f : spec.makeup);
        try {
            for (int channel = 0; channel < 2; channel++) {
                DynamicsProcessing.Eq eq = new DynamicsProcessing.Eq(true, true, BANDS);
                for (int band = 0; band < BANDS; band++)
                    eq.setBand(band, new DynamicsProcessing.EqBand(true, cutoffs[band], gains[band]));
                target.setPreEqByChannelIndex(channel, eq);
                target.setLimiterByChannelIndex(channel, limiter);
                target.setInputGainbyChannel(channel, input);
            }
        } catch (IllegalArgumentException | UnsupportedOperationException error) {
            throw new IllegalStateException("AUDIO_PARAMETER_REJECTED: " + error.getMessage(), error);
        }
        for (int channel = 0; channel < 2; channel++) {
            DynamicsProcessing.Limiter read = target.getLimiterByChannelIndex(channel);
            boolean same = near(target.getInputGainByChannelIndex(channel), input)
                && near(read.getThreshold(), limiter.getThreshold()) && near(read.getRatio(), limiter.getRatio())
                && near(read.getReleaseTime(), limiter.getReleaseTime()) && near(read.getPostGain(), limiter.getPostGain());
            for (int band = 0; band < BANDS; band++) {
                DynamicsProcessing.EqBand eqBand = target.getPreEqBandByChannelIndex(channel, band);
                same &= near(eqBand.getGain(), gains[band]) && near(eqBand.getCutoffFrequency(), cutoffs[band]);
            }
            if (!same) throw new IllegalStateException("参数回读失败: session=" + session + " channel=" + channel);
        }
        if (!target.getEnabled() && (target.setEnabled(true) != AudioEffect.SUCCESS || !target.getEnabled()))
            throw new IllegalStateException("启用失败: session=" + session);
        applied = describe();
    }

    @Override
    public synchronized void close() {
        DynamicsProcessing current = effect;
        effect = null;
        if (current == null) return;
        try { current.setEnabled(false); } catch (RuntimeException ignored) {}
        current.release();
    }

    private DynamicsProcessing live() {
        if (effect == null) throw new IllegalStateException("AUDIO_SESSION_CHANGED: 会话存活检查失败，音效已释放");
        return effect;
    }

    private String describe() {
        DynamicsProcessing current = live();
        float[] gains = new float[BANDS];
        for (int band = 0; band < BANDS; band++) gains[band] = current.getPreEqBandByChannelIndex(0, band).getGain();
        DynamicsProcessing.Limiter limiter = current.getLimiterByChannelIndex(0);
        return String.format(Locale.ROOT,
            "session=%d id=%d enabled=%s input=%.1f dB EQ=%s limiter=%.1f dB / %.1f:1 / %.0f ms post=%.1f dB",
            session, current.getId(), current.getEnabled(), current.getInputGainByChannelIndex(0),
            Arrays.toString(gains), limiter.getThreshold(), limiter.getRatio(), limiter.getReleaseTime(),
            limiter.getPostGain());
    }

    private static boolean near(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }
}
