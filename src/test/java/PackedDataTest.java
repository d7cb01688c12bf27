/*
 * Covers the byte-level readers: Archive entries looked up by name, BlockDecompressor on
 * multi-block bzip2 data, BitReader's big-endian and variable-length reads, and ZipArchive. Inputs
 * come from the TestData builders or java.util.zip. The random data uses fixed seeds, so every run
 * sees the same bytes. Entries are looked up by names in a different case from the stored ones,
 * and an absent name must give null.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PackedDataTest {

    @BeforeEach
    void normalFlow() {
        // Config.state is a shared static; resetting it keeps an earlier test's value out.
        Config.state = 0;
    }

    @Test
    void archivesGiveEveryEntryByNameInAnyCase() throws Exception {
        byte[] one = {1, 2, 3, 3, 3, 3, 3, 4};
        byte[] two = "second entry".getBytes();
        // The archive is built both ways TestData.archive offers, and each lookup must give the
        // same bytes either way.
        for (boolean whole : new boolean[] {true, false}) {
            Archive archive = new Archive(TestData.archive(whole,
                    "one.dat", one, "Two.IDX", two, "empty", new byte[0]));
            assertArrayEquals(one, archive.getEntry("ONE.DAT"), "whole=" + whole);
            assertArrayEquals(two, archive.getEntry("two.idx"), "whole=" + whole);
            // An entry of length 0 gives an empty array, not null; only an absent name gives null.
            assertArrayEquals(new byte[0], archive.getEntry("Empty"), "whole=" + whole);
            assertNull(archive.getEntry("three.dat"), "whole=" + whole);
        }
    }

    @Test
    void multiBlockBzip2RoundTrips() throws Exception {
        // random bytes with a few runs of 1..300 equal bytes: two blocks once runs are coded
        Random random = new Random(7);
        byte[] data = new byte[300_000];
        for (int i = 0; i < data.length; ) {
            // About one value in 200 starts a run, 1 to 300 bytes long; the rest are single bytes.
            int run = random.nextInt(200) == 0 ? 1 + random.nextInt(300) : 1;
            byte value = (byte) random.nextInt(256);
            for (int j = 0; j < run && i < data.length; j++) {
                data[i++] = value;
            }
        }
        byte[] packed = TestData.bzip2(data);
        byte[] unpacked = new byte[data.length];
        // decompress returns the count of bytes it wrote, here all 300,000.
        assertEquals(data.length, BlockDecompressor.decompress(unpacked, data.length, packed, packed.length, 0));
        assertArrayEquals(data, unpacked);

        // and as an archive entry, after a small one, at an offset
        Archive archive = TestData.archiveOf("small", new byte[] {9}, "big", data);
        assertArrayEquals(data, archive.getEntry("big"));
        assertArrayEquals(new byte[] {9}, archive.getEntry("small"));
    }

    @Test
    void bitReaderReadsBigEndianValues() {
        byte[] bytes = TestData.out()
                .u8(0xFE, 0xFE).u16(0xFFFE, 0xFFFE).u24(0xFEDCBA).u32(0xFFFFFFFE, 0x12345678)
                .str("ab").str("").str("xy")
                .u8(0x7F).u8(0x81, 0x00).u8(0x81, 0x80, 0x7F)
                .toByteArray();
        BitReader in = new BitReader(bytes);
        // 0xFE reads as 254 unsigned and -2 signed; 0xFFFE likewise gives 65534 and -2.
        assertEquals(254, in.readUnsignedByte());
        assertEquals(-2, in.readByte());
        assertEquals(65534, in.readUnsignedShort());
        assertEquals(-2, in.readShort());
        // readMedium reads three bytes, so 0xFEDCBA stays positive.
        assertEquals(0xFEDCBA, in.readMedium());
        assertEquals(-2, in.readInt());
        assertEquals(0x12345678, in.readInt());
        assertEquals("ab", in.readString());
        assertEquals("", in.readString());
        assertArrayEquals(new byte[] {'x', 'y'}, in.readBytes());
        // Each var-int byte gives seven bits, high group first, and a set top bit means more bytes
        // follow: 0x81 0x00 is 1 * 128 + 0 = 128, and 0x81 0x80 0x7F is 1 * 16384 + 0 * 128 + 127
        // = 16511.
        assertEquals(127, in.readVarInt());
        assertEquals(128, in.readVarInt());
        assertEquals(16511, in.readVarInt());
        // Every byte was consumed, with none left over.
        assertEquals(bytes.length, in.position);
    }

    @Test
    void zipGivesEntriesByLowerOrUpperCaseName() throws Exception {
        byte[] big = new byte[3000];
        new Random(3).nextBytes(big);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Maps/Region.DAT"));
            zip.write(big);
            zip.putNextEntry(new ZipEntry("note.txt"));
            zip.write(new byte[] {5, 6});
        }
        ZipArchive archive = new ZipArchive();
        archive.extractZip(bytes.toByteArray());
        // The stored name keeps its directory and mixed case, yet both the all-lower and the
        // all-upper name find it.
        assertArrayEquals(big, archive.getEntry("maps/region.dat"));
        assertArrayEquals(big, archive.getEntry("MAPS/REGION.DAT"));
        assertArrayEquals(new byte[] {5, 6}, archive.getEntry("NOTE.TXT"));
        assertNull(archive.getEntry("missing.txt"));
    }
}
