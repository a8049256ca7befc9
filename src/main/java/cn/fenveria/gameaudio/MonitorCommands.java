package cn.fenveria.gameaudio;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * What the privileged reads may be given. A layer name goes single-quoted into a su command line
 * and as its own argument to the Shizuku service's dumpsys, so it must be a plain, bounded line.
 * The audio helper serves only the games of GameRegistry.
 */
public final class MonitorCommands {
    /** The packages the privileged audio helper accepts as "game": GameRegistry's games. */
    public static final List<String> PACKAGES =
        Collections.unmodifiableList(new ArrayList<>(GameRegistry.INSTANCE.getGames().keySet()));

    /**
     * Non-blank, at most 512 characters (the limit SurfaceLayers.belongsTo keeps) and no control
     * characters, so a name can neither break the command line nor smuggle in another one.
     */
    public static boolean validLayer(String layer) {
        if (layer == null || layer.isBlank() || layer.length() > 512) return false;
        for (int i = 0; i < layer.length(); i++) {
            char c = layer.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    private MonitorCommands() {}
}
