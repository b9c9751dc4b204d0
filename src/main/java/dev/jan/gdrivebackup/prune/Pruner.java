/*
 * Shrinks a staged world copy by deleting chunks that are not fully generated or not inhabited
 * long enough, unless they are tracked, inside a configured keep area or within the margin of a
 * kept chunk. prune() first reads only terrain ("region") files to build a keep set of chunk keys
 * per dimension, adds tracked and area chunks, dilates it, then rewrites terrain, entity and POI
 * files against that same set. verify() only reads every chunk and records failures. Files with
 * unreadable headers stay untouched, and progress receives each file's byte size, the same sizes
 * regionBytes() sums.
 */
package dev.jan.gdrivebackup.prune;

import dev.jan.gdrivebackup.backup.BackupException;
import dev.jan.gdrivebackup.backup.Cancellation;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.io.WriteGuard;
import dev.jan.gdrivebackup.region.RegionFileReader;
import dev.jan.gdrivebackup.region.RegionFileWriter;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;

/**
 * Entfernt im gestagten Welt-Verzeichnis den Ballast:
 *
 * <ul>
 *   <li>nie vollständig generierte Chunks ({@code Status}),</li>
 *   <li>zu wenig bewohnte Chunks ({@code InhabitedTime} unter Schwelle),</li>
 * </ul>
 *
 * sofern sie nicht in {@code alwaysKeep}-Bereichen liegen, berührt wurden oder
 * innerhalb der Margin um einen behaltenen Chunk liegen.
 *
 * Alle drei Regionstypen (Terrain, Entitäten, POI) werden derselben Behandlung
 * unterzogen. Ausgelagerte Chunk-Dateien verworfener Chunks werden mitgelöscht.
 */
public final class Pruner {

    private static final String FULL_STATUS = "minecraft:full";

    /**
     * Subdirectories holding region files; only "region" is read to decide which chunks stay.
     */
    private static final List<String> REGION_DIRS = List.of("region", "entities", "poi");

    private final WriteGuard guard;
    private final Cancellation cancellation;
    private final LongConsumer progress;

    public Pruner(WriteGuard guard, Cancellation cancellation, LongConsumer progress) {
        this.guard = guard;
        this.cancellation = cancellation;
        this.progress = progress;
    }

    /** Gesamtgröße aller Regionsdateien unter dem gestagten Welt-Verzeichnis. */
    public static long regionBytes(Path stagedWorld) throws IOException {
        long total = 0;
        for (Path dir : dimensionDirs(stagedWorld)) {
            for (String sub : REGION_DIRS) {
                for (Path file : regionFiles(dir.resolve(sub))) {
                    total += Files.size(file);
                }
            }
        }
        return total;
    }

    /**
     * totalChunks counts terrain chunks before pruning and keptChunks what rewrite left in terrain
     * files; corrupt data is recorded in the report instead of thrown.
     */
    public PruneReport prune(Path stagedWorld, BackupConfig.Prune cfg, Map<String, LongSet> tracked)
        throws IOException, BackupException {
        PruneReport report = new PruneReport();
        for (Path dimensionDir : dimensionDirs(stagedWorld)) {
            String dimension = dimensionId(stagedWorld, dimensionDir);
            PruneReport.Dimension stats = new PruneReport.Dimension();

            LongSet keep = new LongOpenHashSet();
            for (Path file : regionFiles(dimensionDir.resolve("region"))) {
                // Checked once per file, so cancellation takes effect between files, not inside
                // one.
                cancellation.check();
                try (RegionFileReader region = new RegionFileReader(file)) {
                    for (RegionFileReader.ChunkSlot slot : region.chunks()) {
                        stats.totalChunks++;
                        if (isUsed(region, slot, cfg.minInhabitedTicks, report)) {
                            keep.add(ChunkKey.of(slot.chunkX(), slot.chunkZ()));
                        }
                    }
                } catch (IOException e) {
                    // Kaputter Header: Datei bleibt unangetastet.
                    report.corruptChunks.add(stagedWorld.relativize(file) + " (unreadable header, kept as is)");
                }
            }

            // Copied so adding areas does not change the caller's tracked set; a dimension without
            // tracked chunks starts empty.
            LongSet always = new LongOpenHashSet(tracked.getOrDefault(dimension, LongSet.of()));
            addAreas(always, dimension, cfg.alwaysKeep);
            keep.addAll(always);
            // Dilation comes after tracked and area chunks are added, so the margin surrounds them
            // too.
            keep = dilate(keep, cfg.marginChunks);

            for (String sub : REGION_DIRS) {
                for (Path file : regionFiles(dimensionDir.resolve(sub))) {
                    cancellation.check();
                    long sizeBefore = Files.size(file);
                    // Entity and POI files use the keep set built from terrain, so their chunks
                    // follow the terrain decision.
                    int kept = rewrite(file, keep);
                    if (sub.equals("region")) {
                        stats.keptChunks += kept;
                    }
                    // Reports the size before rewriting, so the progress total matches the
                    // original file sizes.
                    progress.accept(sizeBefore);
                }
            }
            report.dimensions.put(dimension, stats);
        }
        return report;
    }

    /** Prüft alle Regionen auf lesbare Chunks, ohne etwas zu verändern. */
    public PruneReport verify(Path stagedWorld) throws IOException, BackupException {
        PruneReport report = new PruneReport();
        for (Path dimensionDir : dimensionDirs(stagedWorld)) {
            PruneReport.Dimension stats = new PruneReport.Dimension();
            for (String sub : REGION_DIRS) {
                for (Path file : regionFiles(dimensionDir.resolve(sub))) {
                    cancellation.check();
                    try (RegionFileReader region = new RegionFileReader(file)) {
                        for (RegionFileReader.ChunkSlot slot : region.chunks()) {
                            // Only terrain slots are counted, matching prune's totals, while
                            // entity and POI chunks are still read for corruption.
                            if (sub.equals("region")) {
                                stats.totalChunks++;
                                stats.keptChunks++;
                            }
                            try {
                                region.readTag(slot);
                            } catch (IOException e) {
                                report.corruptChunks.add(describe(stagedWorld, file, slot));
                            }
                        }
                    } catch (IOException e) {
                        report.corruptChunks.add(stagedWorld.relativize(file) + " (unreadable header)");
                    }
                    progress.accept(Files.size(file));
                }
            }
            report.dimensions.put(dimensionId(stagedWorld, dimensionDir), stats);
        }
        return report;
    }

    /**
     * A chunk counts as used only when Status equals minecraft:full and InhabitedTime reaches the
     * threshold; a missing Status is not full, a missing InhabitedTime counts as 0. Example:
     * threshold 1200 with InhabitedTime 600 drops the chunk.
     */
    private static boolean isUsed(RegionFileReader region, RegionFileReader.ChunkSlot slot, long minInhabited,
            PruneReport report) {
        try {
            CompoundTag tag = region.readTag(slot);
            return FULL_STATUS.equals(tag.getStringOr("Status", ""))
                && tag.getLongOr("InhabitedTime", 0) >= minInhabited;
        } catch (IOException e) {
            // Unlesbare Chunks werden behalten.
            report.corruptChunks.add(region.path().getFileName() + " " + slot);
            // Returning true keeps a chunk whose data cannot be parsed rather than deleting it.
            return true;
        }
    }

    /** Schreibt die Datei nur gekürzt neu; ohne behaltene Chunks wird sie ganz gelöscht. */
    private int rewrite(Path file, LongSet keep) throws IOException {
        // Kept chunks are gathered as raw data, not parsed tags; dropped chunks stored in external
        // files are collected for deletion later.
        List<RegionFileReader.RawChunk> kept = new ArrayList<>();
        List<Path> droppedExternal = new ArrayList<>();
        RegionFileReader region;
        try {
            region = new RegionFileReader(file);
        } catch (IOException e) {
            // Unlesbarer Header: Datei bleibt unangetastet.
            return 0;
        }
        // Result is the number of chunks left in the file, or the full slot count whenever the
        // file stays unchanged.
        int total;
        try (region) {
            List<RegionFileReader.ChunkSlot> slots = region.chunks();
            total = slots.size();
            for (RegionFileReader.ChunkSlot slot : slots) {
                boolean wanted = keep.contains(ChunkKey.of(slot.chunkX(), slot.chunkZ()));
                RegionFileReader.RawChunk raw;
                try {
                    raw = region.readRaw(slot);
                } catch (IOException e) {
                    // Unlesbare Rohdaten können nicht übernommen werden; fehlt ein gewollter Chunk,
                    // bleibt die Datei unangetastet.
                    if (wanted) {
                        // Returning before any write leaves the file and its external chunk files
                        // untouched.
                        return total;
                    }
                    // An unreadable unwanted chunk is simply left out of the rewrite.
                    continue;
                }
                if (wanted) {
                    kept.add(raw);
                } else if (raw.isExternal()) {
                    droppedExternal.add(region.externalChunkPath(slot));
                }
            }
        }
        // Nothing was dropped, so the file is not rewritten.
        if (kept.size() == total) {
            return total;
        }
        if (kept.isEmpty()) {
            guard.deleteIfExists(file);
        } else {
            // Written to a sibling .pruned file first; the original is replaced only by the move
            // after a complete write.
            Path tmp = file.resolveSibling(file.getFileName() + ".pruned");
            RegionFileWriter.write(guard, tmp, kept);
            guard.move(tmp, file);
        }
        // External files are deleted only after the region file was replaced or removed, so an
        // earlier failure leaves them in place.
        for (Path external : droppedExternal) {
            guard.deleteIfExists(external);
        }
        return kept.size();
    }

    private static void addAreas(LongSet keep, String dimension, List<BackupConfig.Area> areas) {
        for (BackupConfig.Area area : areas) {
            if (!dimension.equals(area.dimension)) {
                continue;
            }
            // Block bounds in either order become an inclusive chunk range: fromX=40, toX=-20
            // gives chunks -2 to 2, five columns.
            int minX = Math.min(area.fromX, area.toX) >> 4;
            int maxX = Math.max(area.fromX, area.toX) >> 4;
            int minZ = Math.min(area.fromZ, area.toZ) >> 4;
            int maxZ = Math.max(area.fromZ, area.toZ) >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    keep.add(ChunkKey.of(x, z));
                }
            }
        }
    }

    /**
     * Grows the set to every chunk within margin on both axes, a square; margin 1 turns one chunk
     * into 3x3 = 9 keys, and overlapping squares merge. Margin 0 returns the same set object.
     */
    static LongSet dilate(LongSet chunks, int margin) {
        if (margin == 0) {
            return chunks;
        }
        // Capacity assumes no overlap, an upper bound on the result size.
        LongSet result = new LongOpenHashSet(chunks.size() * (2 * margin + 1) * (2 * margin + 1));
        for (long key : chunks) {
            int cx = ChunkKey.x(key);
            int cz = ChunkKey.z(key);
            for (int dx = -margin; dx <= margin; dx++) {
                for (int dz = -margin; dz <= margin; dz++) {
                    result.add(ChunkKey.of(cx + dx, cz + dz));
                }
            }
        }
        return result;
    }

    /** Alle Dimensionsverzeichnisse, die ein {@code region}-Verzeichnis enthalten. */
    static List<Path> dimensionDirs(Path stagedWorld) throws IOException {
        if (!Files.isDirectory(stagedWorld)) {
            return List.of();
        }
        // Walks the whole tree, so any directory named region at any depth makes its parent a
        // dimension; sorting fixes the processing order.
        try (Stream<Path> dirs = Files.walk(stagedWorld)) {
            return dirs
                .filter(p -> p.getFileName().toString().equals("region") && Files.isDirectory(p))
                .map(Path::getParent)
                .sorted()
                .toList();
        } catch (UncheckedIOException e) {
            // Stream traversal wraps I/O errors unchecked; unwrapping restores the declared
            // IOException.
            throw e.getCause();
        }
    }

    /** Stabile ID: {@code minecraft:overworld}, {@code minecraft:the_nether}, … */
    static String dimensionId(Path stagedWorld, Path dimensionDir) {
        // Example: dimensions/minecraft/the_nether yields minecraft:the_nether, and
        // dimensions/mod/a/b yields mod:a/b.
        Path relative = stagedWorld.resolve("dimensions").relativize(dimensionDir);
        // Directories outside dimensions, or only one level below it, fall back to their path
        // relative to the world with '/' separators, e.g. DIM-1.
        if (relative.startsWith("..") || relative.getNameCount() < 2) {
            return stagedWorld.relativize(dimensionDir).toString().replace('\\', '/');
        }
        List<String> parts = new ArrayList<>();
        relative.forEach(p -> parts.add(p.toString()));
        return parts.get(0) + ":" + String.join("/", parts.subList(1, parts.size()));
    }

    private static List<Path> regionFiles(Path dir) throws IOException {
        // A missing subdirectory, such as no poi folder, yields no files instead of an error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so files are handled in the same order on each run.
            return files
                .filter(p -> RegionFileReader.isRegionFileName(p.getFileName().toString())
                    && Files.isRegularFile(p))
                .sorted()
                .toList();
        }
    }

    private static String describe(Path stagedWorld, Path file, RegionFileReader.ChunkSlot slot) {
        // Backslashes become '/' so Windows paths read the same in reports.
        return stagedWorld.relativize(file).toString().replace('\\', '/') + " " + slot;
    }
}
