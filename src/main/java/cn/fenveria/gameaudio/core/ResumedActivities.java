/*
 * Remembers recently resumed activities, keyed by label and instance, so they can be looked up by
 * label.
 */
package cn.fenveria.gameaudio.core;

import java.util.LinkedHashMap;

public final class ResumedActivities {
    private final LinkedHashMap<String, String> resumed = new LinkedHashMap<>();

    public void resume(String label, String instance) {
        if (label == null || label.isBlank())
            return;
        String key = label + "/" + (instance == null ? "" : instance);
        // Removing the key first moves a re-resumed entry to the end of insertion order, so
        // trimming past 64 entries evicts the oldest.
        resumed.remove(key);
        resumed.put(key, label);
        while (resumed.size() > 64)
            resumed.remove(resumed.keySet().iterator().next());
    }

    public void pause(String label, String instance) {
        resumed.remove(label + "/" + (instance == null ? "" : instance));
    }

    public boolean contains(String label) {
        // True if any instance with this label is still resumed; containsValue scans every entry.
        return label != null && resumed.containsValue(label);
    }
}
