/*
 * Cleans layer names taken from a surface dump and tests whether a layer belongs to a package.
 * Only the wrapped form is unwrapped; any other text is just trimmed.
 */
package cn.fenveria.gameaudio.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SurfaceLayers {
    private static final String PREFIX = "RequestedLayerState{";
    private static final Pattern METADATA = Pattern.compile(" (?:parentId=|relativeParentId=|mirrorId=|!handle(?: |$)|z=|layerStack=)");
    public static String normalize(String value) {
        if (value == null) return "";
        String name = value.trim();
        // For example, "RequestedLayerState{com.x/Main#1 parentId=5}" becomes "com.x/Main#1": the
        // wrapper goes and the text is cut at the first metadata key.
        if (name.startsWith(PREFIX) && name.endsWith("}")) {
            name = name.substring(PREFIX.length(), name.length() - 1);
            Matcher metadata = METADATA.matcher(name);
            if (metadata.find()) name = name.substring(0, metadata.start());
        }
        return name;
    }
    public static boolean belongsTo(String layer, String packageName) {
        if (layer == null || layer.isEmpty() || layer.length() > 512 || packageName == null || packageName.isEmpty()) return false;
        // A layer with any control character is rejected.
        for (int i = 0; i < layer.length(); i++) { char c = layer.charAt(i); if (c < 0x20 || c == 0x7f) return false; }
        // The package must sit at the start or after a character outside letters, digits,
        // underscore and dot. It must be followed by /, #, whitespace, a colon or the end, so
        // "com.game" matches "com.game/Main" but not "com.games".
        return Pattern.compile("(?:^|[^A-Za-z0-9_.])" + Pattern.quote(packageName) + "(?:[/#\\s:]|$)").matcher(layer).find();
    }
}
