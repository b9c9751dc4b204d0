// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** A named set of NBT values, held as Java objects. */
public final class CompoundTag {
    final Map<String, Object> values = new HashMap<>();

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public long getLongOr(String key, long fallback) {
        Object value = values.get(key);
        return value instanceof Number n && !(value instanceof Float || value instanceof Double) ? n.longValue() : fallback;
    }
}
