/*
 * Checks ResourceSlot's texture slots end to end. Files are written under a temporary folder that
 * ResourceLoader reads. ResourceSlot.get requests a missing id, and the decoded texture appears on
 * a later get. BufferRotator.rotateBuffers then scrolls the decoded pixels.
 * ResourceLoader.pathPrefix and Screen.animationsDisabled are static, so each test sets them fresh
 * and puts them back afterwards. Each test also calls ResourceSlot.init with 64 slots first.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextureSlotsTest {

    /**
     * These are base pixel values: pixel i of a test texture is the base plus i, so a moved pixel
     * shows where it came from.
     */
    static final int RGB = 0xA0B0C0;
    static final int ARGB = 0xD0A0B0C0;

    @TempDir
    Path dir;

    private String prefix;

    @BeforeEach
    void setUp() {
        prefix = ResourceLoader.pathPrefix;
        ResourceLoader.pathPrefix = dir + File.separator;
        // With sixty-four slots, ids 0 to 63 are valid and 64 is already out of range.
        ResourceSlot.init(64, new ResourceLoader());
        Screen.animationsDisabled = false;
    }

    @AfterEach
    void restore() {
        ResourceLoader.pathPrefix = prefix;
        Screen.animationsDisabled = false;
    }

    /** A texture file of the given kind whose pixel i is RGB + i, ARGB + i or byte i. */
    static byte[] texture(int kind, int width, int height) {
        // The header is one kind byte, then a 16-bit width and height, all big-endian.
        TestData.Out out = TestData.out().u8(kind).u16(width, height);
        for (int i = 0; i < width * height; i++) {
            // Kind 1 stores 3-byte RGB pixels, kind 2 stores 4-byte ARGB pixels, and any other
            // kind stores one byte per pixel.
            if (kind == 1) {
                out.u24(RGB + i);
            } else if (kind == 2) {
                out.u32(ARGB + i);
            } else {
                out.u8(i);
            }
        }
        return out.toByteArray();
    }

    /** Writes the stored texture file id where ResourceLoader.request reads it. */
    static void store(Path dir, int id, byte[] data) throws IOException {
        Files.createDirectories(dir.resolve("4"));
        Files.write(dir.resolve("4").resolve(Integer.toString(id)), data);
    }

    static int pixel(int id, int i) {
        ResourceSlot slot = ResourceSlot.get(id);
        // The slot's type depends on the kind, so the pixel array is read from whichever type the
        // slot holds; byte pixels come back sign-extended to int.
        if (slot instanceof TypeAWrapper) {
            return ((TypeAWrapper) slot).pixels[i];
        }
        if (slot instanceof TypeBWrapper) {
            return ((TypeBWrapper) slot).pixels[i];
        }
        return ((ByteSurface) slot).getPixels()[i];
    }

    @Test
    void slotIsMissingUntilItsFileIsRead() throws IOException {
        store(dir, 5, texture(0, 2, 2));
        // The first get only asks for the file and gives null; the slot is filled by the time of
        // the second get.
        assertTrue(ResourceSlot.get(5) == null);
        ByteSurface slot = assertInstanceOf(ByteSurface.class, ResourceSlot.get(5));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, slot.getPixels());
    }

    @Test
    void decodesEachKindFromItsHeader() {
        for (int kind = 0; kind < 4; kind++) {
            ResourceSlot.decode(kind, texture(kind, 2, 3));
        }
        ByteSurface rows = assertInstanceOf(ByteSurface.class, ResourceSlot.get(0));
        assertFalse(rows instanceof AltByteSurface);
        assertEquals(2, rows.width);
        assertEquals(3, rows.height);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, rows.getPixels());
        int[] rgb = assertInstanceOf(TypeAWrapper.class, ResourceSlot.get(1)).pixels;
        assertArrayEquals(new int[] {RGB, RGB + 1, RGB + 2, RGB + 3, RGB + 4, RGB + 5}, rgb);
        int[] argb = assertInstanceOf(TypeBWrapper.class, ResourceSlot.get(2)).pixels;
        assertArrayEquals(new int[] {ARGB, ARGB + 1, ARGB + 2, ARGB + 3, ARGB + 4, ARGB + 5}, argb);
        // stored column by column, kept row by row
        ByteSurface columns = assertInstanceOf(AltByteSurface.class, ResourceSlot.get(3));
        // Kind 3's 2 by 3 data holds column 0 as 0, 1, 2 and column 1 as 3, 4, 5; read back row by
        // row, that is 0, 3 then 1, 4 then 2, 5.
        assertArrayEquals(new byte[] {0, 3, 1, 4, 2, 5}, columns.getPixels());
    }

    @Test
    void givesNoSlotForAbsentShortOrUnknownFilesAndAsksOnlyOnce() throws IOException {
        // These four bytes end inside the header: kind 0, width 1, then only one byte of the
        // height.
        store(dir, 2, new byte[] {0, 0, 1, 0});
        store(dir, 3, texture(4, 1, 1));
        for (int id = 1; id <= 3; id++) {
            assertTrue(ResourceSlot.get(id) == null);
        }
        // The file for id 1 now exists, but get already asked for it once, so later gets still
        // give null.
        store(dir, 1, texture(0, 1, 1));
        ResourceSlot.get(1);
        assertTrue(ResourceSlot.get(1) == null);
        assertTrue(ResourceSlot.get(-1) == null);
        assertTrue(ResourceSlot.get(64) == null);
        // Config.servicesOn is static, so it is put back in finally even if an assertion fails.
        Config.servicesOn = 1;
        try {
            ResourceSlot.decode(4, null);
            assertTrue(ResourceSlot.get(4) == null);
        } finally {
            Config.servicesOn = 0;
        }
    }

    @Test
    void scrollsListedSlotsTwoRowsPerCycleUnlessAnimationsAreOff() throws IOException {
        int[] ids = {17, 34, 40};
        for (int i = 0; i < 3; i++) {
            // Kinds 1, 2 and 3 in turn, each 16 by 16, so all three pixel types are scrolled.
            store(dir, ids[i], texture(i + 1, 16, 16));
            // This first get requests and decodes each file, so the pixel reads below find the
            // slots filled.
            ResourceSlot.get(ids[i]);
        }
        Game.cycle = 3;
        // With animations off, rotateBuffers neither moves pixels nor refreshes any texture.
        Screen.animationsDisabled = true;
        BufferRotator.rotateBuffers();
        assertEquals(RGB, pixel(17, 0));
        assertEquals(0, Screen.refreshes[17] + Screen.refreshes[34] + Screen.refreshes[40]);

        int[][] before = new int[3][256];
        for (int i = 0; i < 256; i++) {
            for (int k = 0; k < 3; k++) {
                before[k][i] = pixel(ids[k], i);
            }
        }
        Screen.animationsDisabled = false;
        BufferRotator.rotateBuffers();
        for (int k = 0; k < 3; k++) {
            // Each scrolled texture is refreshed exactly once per rotateBuffers call.
            assertEquals(1, Screen.refreshes[ids[k]]);
            for (int i = 0; i < 256; i++) {
                // Two rows of 16 per cycle at cycle 3 give 2 * 16 * 3 = 96, so the pixel that was
                // at i now sits at i + 96, wrapping within 256.
                assertEquals(before[k][i], pixel(ids[k], (i + 96) & 255));
            }
        }
    }
}
