import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Builds the tests' data in code: big-endian bytes, bzip2 and gzip streams, and archives in the
 * layout Archive reads.
 */
final class TestData {

    /** Writes big-endian values. */
    static final class Out extends ByteArrayOutputStream {

        Out u8(int... values) {
            for (int value : values) {
                write(value);
            }
            return this;
        }

        Out u16(int... values) {
            for (int value : values) {
                u8(value >> 8, value);
            }
            return this;
        }

        Out u24(int value) {
            return u8(value >> 16, value >> 8, value);
        }

        Out u32(int... values) {
            for (int value : values) {
                u16(value >> 16, value);
            }
            return this;
        }

        // a string ended by byte 10, as BitReader.readString reads it
        Out str(String value) {
            writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
            return u8(10);
        }

        Out raw(byte[] bytes) {
            writeBytes(bytes);
            return this;
        }
    }

    static Out out() {
        return new Out();
    }

    /** The key Archive.getEntry looks a name up by. */
    static int key(String name) {
        int key = 0;
        for (char c : name.toUpperCase().toCharArray()) {
            key = key * 61 + c - 32;
        }
        return key;
    }

    /** Reads a static field, such as a class's own table of hidden strings. */
    static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A bzip2 stream of 100k blocks without its 4-byte header, as BlockDecompressor reads it. */
    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1)) {
            out.write(data);
        }
        byte[] stream = bytes.toByteArray();
        byte[] headless = new byte[stream.length - 4];
        System.arraycopy(stream, 4, headless, 0, headless.length);
        return headless;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /**
     * An archive of the given entries, packed as a whole when whole is set, else entry by entry.
     * names and contents alternate: name, bytes, name, bytes...
     */
    static byte[] archive(boolean whole, Object... entries) throws IOException {
        int count = entries.length / 2;
        Out table = out().u16(count);
        Out body = out();
        for (int i = 0; i < count; i++) {
            byte[] content = (byte[]) entries[2 * i + 1];
            byte[] stored = whole ? content : bzip2(content);
            table.u32(key((String) entries[2 * i])).u24(content.length).u24(stored.length);
            body.raw(stored);
        }
        byte[] unpacked = table.raw(body.toByteArray()).toByteArray();
        byte[] packed = whole ? bzip2(unpacked) : unpacked;
        return out().u24(unpacked.length).u24(packed.length).raw(packed).toByteArray();
    }

    /** An archive packed entry by entry. */
    static Archive archiveOf(Object... entries) throws IOException {
        return new Archive(archive(false, entries));
    }
}
