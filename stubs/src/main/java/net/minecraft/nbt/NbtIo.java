// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reads big-endian NBT: a root compound with its name, as chunks and level.dat store it. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != 10) {
            throw new IOException("Root tag must be a compound, found type " + type);
        }
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    /**
     * Each payload becomes a plain Java value (a boxed number, String, List or array), unlike
     * Minecraft, which builds its own tag objects for each type.
     */
    private static Object readPayload(DataInput in, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return bytes;
            }
            case 8: return in.readUTF();
            case 9: {
                byte elementType = in.readByte();
                int count = length(in);
                accounter.pushDepth();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(readPayload(in, elementType, accounter));
                }
                accounter.popDepth();
                return list;
            }
            case 10: {
                accounter.pushDepth();
                CompoundTag tag = new CompoundTag();
                for (byte child = in.readByte(); child != 0; child = in.readByte()) {
                    String name = in.readUTF();
                    tag.values.put(name, readPayload(in, child, accounter));
                }
                accounter.popDepth();
                return tag;
            }
            case 11: {
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 12: {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }
}
