// Stand-in for Minecraft's NbtIo: writes and reads a CompoundTag to and from a file, gzip-compressed or plain.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Creates missing parent folders before writing, which Minecraft's writeCompressed does not do.
 */
public final class NbtIo {
    private NbtIo() {}

    /** Writes the tag gzip-compressed, creating parent folders (host call). */
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new GZIPOutputStream(open(file))) { write(tag, out); }
    }

    /** Reads a gzip-compressed tag (host call). */
    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) { return read(in); }
    }

    private static OutputStream open(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        return new BufferedOutputStream(Files.newOutputStream(file.toPath()));
    }

    private static void write(CompoundTag tag, OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
        out.flush();
    }

    private static CompoundTag read(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (CompoundTag) Tag.read(Tag.TAG_COMPOUND, in, 0);
    }
}
