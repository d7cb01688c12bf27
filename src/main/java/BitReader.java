import java.nio.charset.StandardCharsets;

/**
 * Reads big-endian values from a byte array, starting at position.
 */
final class BitReader {

    final byte[] buffer;

    int position;

    BitReader(byte[] buffer) {
        this.buffer = buffer;
    }

    int readUnsignedByte() {
        return buffer[position++] & 0xFF;
    }

    byte readByte() {
        return buffer[position++];
    }

    int readUnsignedShort() {
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    int readShort() {
        return (short) readUnsignedShort();
    }

    int readMedium() {
        return (readUnsignedShort() << 8) + readUnsignedByte();
    }

    int readInt() {
        return (readUnsignedShort() << 16) + readUnsignedShort();
    }

    // A string runs up to a byte of 10, which is skipped.
    String readString() {
        return new String(readBytes(), StandardCharsets.ISO_8859_1);
    }

    byte[] readBytes() {
        int start = position;
        while (buffer[position++] != 10) {
        }
        byte[] bytes = new byte[position - start - 1];
        System.arraycopy(buffer, start, bytes, 0, bytes.length);
        return bytes;
    }

    // Seven bits a byte, most significant first; the high bit is set while more bytes follow.
    int readVarInt() {
        int value = 0;
        int b;
        do {
            b = readUnsignedByte();
            value = value << 7 | b & 0x7F;
        } while (b >= 128);
        return value;
    }
}
