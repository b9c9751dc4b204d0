/*
 * Mutable tally of a prune or verify run: per-dimension chunk counts in insertion order, plus text
 * lines for unreadable files or chunks.
 */
package dev.jan.gdrivebackup.prune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PruneReport {
    public Map<String, Dimension> dimensions = new LinkedHashMap<>();
    public List<String> corruptChunks = new ArrayList<>();

    public static final class Dimension {
        public int totalChunks;
        public int keptChunks;
    }

    /**
     * Sums over all dimensions; zero when none were added.
     */
    public int totalChunks() {
        return dimensions.values().stream().mapToInt(d -> d.totalChunks).sum();
    }

    public int keptChunks() {
        return dimensions.values().stream().mapToInt(d -> d.keptChunks).sum();
    }

}
