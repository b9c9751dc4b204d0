// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** How a chunk's payload in a region file is compressed. */
public enum RegionFileVersion {
    VERSION_GZIP(1), VERSION_DEFLATE(2), VERSION_NONE(3), VERSION_CUSTOM(127);

    private final int id;

    RegionFileVersion(int id) {
        this.id = id;
    }

    /** Null for an id that is not known. */
    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion version : values()) {
            if (version.id == id) {
                return version;
            }
        }
        return null;
    }

    public InputStream wrap(InputStream in) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPInputStream(in);
            case VERSION_DEFLATE -> new InflaterInputStream(in);
            case VERSION_NONE -> in;
            case VERSION_CUSTOM -> throw new IOException("Custom chunk compression cannot be read here");
        };
    }
}
