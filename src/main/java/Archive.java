/**
 * Reads a container of named entries from one byte buffer. The header holds an unpacked and a
 * packed size; when they differ, the whole buffer is decompressed at once and compressed is set,
 * otherwise the raw bytes are kept and each entry is decompressed when asked for. An index then
 * gives each entry's name hash, unpacked size and packed size, and the constructor works out where
 * each entry's bytes begin. getEntry hashes a name and returns a fresh copy of the matching entry.
 */
final class Archive {

    private final byte[] data;

    private final int count;

    private final int[] keys;

    private final int[] sizes;

    private final int[] sourceOffsets;

    private final int[] positions;

    private final boolean compressed;

    public Archive(final byte[] data) {
        BitReader reader = new BitReader(data);
        final int unpackedSize = reader.readMedium();
        final int packedSize = reader.readMedium();
        if (Config.state == 0 && packedSize != unpackedSize) {
            final byte[] unpacked = new byte[unpackedSize];
            // The packed stream starts at byte 6, right after the two 3-byte sizes.
            BlockDecompressor.decompress(unpacked, unpackedSize, data, packedSize, 6);
            this.data = unpacked;
            reader = new BitReader(this.data);
            this.compressed = true;
        }
        else {
            this.data = data;
            this.compressed = false;
        }
        this.count = reader.readUnsignedShort();
        this.keys = new int[this.count];
        this.sizes = new int[this.count];
        this.sourceOffsets = new int[this.count];
        this.positions = new int[this.count];

        // Entry bytes follow the index, which has 10 bytes per record (a 4-byte key and two 3-byte
        // sizes), and each entry begins where the previous entry's packed bytes end. With an
        // uncompressed header and 2 entries the reader is at 8, so the first entry starts at 28
        // and, if its packed size is 100, the second at 128.
        for (int i = 0, offset = reader.position + this.count * 10; i < this.count; ++i) {
            this.keys[i] = reader.readInt();
            this.sizes[i] = reader.readMedium();
            this.sourceOffsets[i] = reader.readMedium();
            this.positions[i] = offset;
            offset += this.sourceOffsets[i];
            if (Config.state != 0) {
                break;
            }
        }
    }

    public byte[] getEntry(final String name) {
        byte[] destination = null;
        int key = 0;
        final String upper = name.toUpperCase();
        // Entries are found by a hash of the upper-cased name.
        int j = 0;
        while (j < upper.length()) {
            // The hash uses int arithmetic and wraps on overflow; for "AB" it is 65 - 32 = 33,
            // then 33 * 61 + 66 - 32 = 2047.
            key = key * 61 + upper.charAt(j) - 32;
            ++j;
            if (Config.state != 0) {
                break;
            }
        }
        if (Config.state == 0) {
            j = 0;
        }
        while (j < this.count) {
            if (this.keys[j] == key) {
                if (destination == null) {
                    destination = new byte[this.sizes[j]];
                }
                // In a wholly compressed archive the entries are stored plain and copied;
                // otherwise each entry is decompressed from its own packed bytes.
                if (Config.state == 0 && !this.compressed) {
                    BlockDecompressor.decompress(destination, this.sizes[j], this.data, this.sourceOffsets[j], this.positions[j]);
                    return destination;
                }
                System.arraycopy(this.data, this.positions[j], destination, 0, this.sizes[j]);
                return destination;
            }
            ++j;
            if (Config.state != 0) {
                break;
            }
        }
        // No key matched; when two names share a hash, the first match in the index is returned.
        return null;
    }
}
