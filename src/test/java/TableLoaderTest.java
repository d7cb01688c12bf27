/*
 * Feeds hand-built byte records, wrapped in test archives, to the static loaders for colour
 * tables, palette entries, sprites, tile definitions and cached images, then reads the loaded
 * fields back. The loaders keep their tables in static fields, so tests reset those fields by
 * reflection before loading. The two selectors are checked both ways. With a fresh game, the flag
 * set to true picks the second table; with mode 14682 it returns the first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TableLoaderTest {

    /**
     * Writes a static field, private or not, by reflection; tests use it to clear loader state
     * before a load.
     */
    static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Returns element 0 of a static array field read through TestData.
     */
    static Object first(Class<?> owner, String table) throws Exception {
        return ((Object[]) TestData.field(owner, table))[0];
    }

    @Test
    void colorTablesLoadAndSelectByLegacyFlagAndMode() throws Exception {
        // read under both blank names: red, group 3, hidden; green, then blue keeping green's hue
        byte[] data = TestData.out().u16(2).u8(1).u24(0xFF0000).u8(2, 3).u8(3).u8(5).u8(6).str("x")
                .u8(9).u8(0).u8(1).u24(0x00FF00).u8(7).u24(0x0000FF).u8(0).toByteArray();
        set(ColorTable.class, "defaultTables", null);
        set(ColorTable.class, "activeTables", null);
        ColorTable.loadTables(TestData.archiveOf("", data));
        LocDefinition.game = new Game();
        ColorTable red = ColorTable.select(0, false);
        assertFalse(red.visible);
        // Pure red comes out with full saturation 255 and brightness 127, about half of 255.
        assertArrayEquals(new int[] {3, 255, 127}, new int[] {red.group, red.saturation, red.brightness});
        ColorTable green = ColorTable.select(1, false);
        // Green's hue of 85 is a third of 256.
        assertArrayEquals(new int[] {0x00FF00, 85, green.step}, new int[] {green.rgb, green.hue, green.range});

        assertSame(first(ColorTable.class, "defaultTables"), red);
        assertSame(first(ColorTable.class, "activeTables"), ColorTable.select(0, true));
        LocDefinition.game.mode = 14682;
        assertSame(red, ColorTable.select(0, true));
    }

    @Test
    void paletteTablesLoadAndAreChosenByLegacyFlagAndMode() throws Exception {
        byte[] data = TestData.out().u16(1).u8(1).u24(0xFF00FF).u8(3).u16(300).u8(5).u8(7).u24(0xFFFFFF)
                .u8(9).u16(100).u8(10).u8(11, 6).u8(12).u8(13).u24(77).u8(14, 16).u8(16, 50).u8(8)
                .u8(99).u8(0).toByteArray();
        set(PaletteEntry.class, "primaryTable", null);
        set(PaletteEntry.class, "secondaryTable", null);
        PaletteEntry.loadTables(TestData.archiveOf("", data));
        LocDefinition.game = new Game();
        PaletteEntry entry = PaletteEntry.getTable(0, false);
        assertFalse(entry.active || entry.visible);
        assertArrayEquals(new int[] {-1, 300, 127, 400, 64, 50},
                new int[] {entry.colorWord, entry.index, entry.altColor, entry.stride, entry.width, entry.limit});
        assertEquals(1, PaletteEntry.size(true));

        assertSame(first(PaletteEntry.class, "primaryTable"), entry);
        assertSame(first(PaletteEntry.class, "secondaryTable"), PaletteEntry.getTable(0, true));
        LocDefinition.game.mode = 14682;
        assertSame(entry, PaletteEntry.getTable(0, true));
    }

    @Test
    void spriteLoadReadsVariablesAndFlags() throws Exception {
        byte[] data = TestData.out().u16(3).u8(5).u16(-2 & 0xFFFF).u8(1, 0).u8(2, 0).u8(3).u8(7).u32(0)
                .u8(10).str("a").u8(12).u32(0).u8(4, 6, 8, 11, 13).u8(99).u8(0).u8(3).u8(0).u8(0).toByteArray();
        Sprite.sprites = null;
        set(Sprite.class, "flaggedIds", null);
        Sprite.load(TestData.archiveOf("", data));
        // The two-byte value 0xFFFE is read back signed, as -2.
        assertEquals(-2, Sprite.sprites[0].value);
        assertNotNull(Sprite.sprites[1302]);
        assertEquals(2, TestData.field(Sprite.class, "flaggedCount"));
        assertArrayEquals(new int[] {0, 1, 0}, (int[]) TestData.field(Sprite.class, "flaggedIds"));
    }

    @Test
    void tileDefinitionsAreReadColumnByColumn() throws Exception {
        byte[] data = TestData.out().u16(2).u32(1, 0).u32(1, 0, 1).u8(-3 & 0xFF, 4, 5, 6).u16(0xFFFE).u8(7, 2)
                .u32(0, 1).u8(9).u32(1, 0, 1, 1234).u8(0x81, 0x00).u32(-1).toByteArray();
        TileDefinition.loadDefinitions(TestData.archiveOf("", data));
        TileDefinition tile = TileDefinition.definitions[0];
        // Only slot 0 is filled; slot 1 stays null.
        assertNull(TileDefinition.definitions[1]);
        assertTrue(tile.walkable && tile.blocking && tile.locked && tile.cached && !tile.animated);
        // Single bytes and words are read signed, so 0xFD gives a height of -3 and 0xFFFE a colour
        // of -2.
        assertArrayEquals(new int[] {-3, -2, 2, 9, 1234, 128, -1},
                new int[] {tile.height, tile.color, tile.rotation, tile.priority, tile.groupId, tile.subId, tile.extra});
    }

    // Returns what was printed to System.err.
    static String loadCache(TestData.Out index, TestData.Out data) throws Exception {
        String[] names = (String[]) TestData.field(CacheEntry.class, "strings");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            // Both index and data are gzipped and stored under the two private entry names.
            CacheEntry.load(TestData.archiveOf(names[1], TestData.gzip(index.toByteArray()),
                    names[2], TestData.gzip(data.toByteArray())));
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    void cacheEntriesLoadTheirImagesAndKeepThemOnErrors() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] image = png.toByteArray();
        byte[] first = TestData.out().u8(1).u16(1).u8(3).u16(4).u8(4).u16(5).u8(2).u16(1).u8('n')
                .u8(5).raw(image).u8(0).toByteArray();
        set(CacheEntry.class, "instances", null);
        assertEquals("", loadCache(TestData.out().u32(2, 0, image.length, 1, image.length),
                TestData.out().raw(first).u8(1).u16(0).u8(5).raw(image).u8(0)));
        Sprite2[] loaded = CacheEntry.entries;
        // Entry 1 is the 2-pixel-wide image with offsets 4 and 5 from its record; entry 0 is the
        // same 2-pixel image.
        assertArrayEquals(new int[] {2, 4, 5, 2}, new int[] {loaded[1].imageWidth, loaded[1].offsetX, loaded[1].offsetY, loaded[0].imageWidth});

        // A negative count only prints an error and leaves the earlier entries array in place.
        assertTrue(loadCache(TestData.out().u32(-1), TestData.out()).contains("count: -1"));
        assertSame(loaded, CacheEntry.entries);

        set(CacheEntry.class, "instances", null);
        // A bad id in the index is reported as id 2, yet the entry read before it stays loaded.
        assertTrue(loadCache(TestData.out().u32(2, 0, image.length, 2), TestData.out().raw(first)).contains("id: 2"));
        assertNotNull(CacheEntry.entries[1]);

        set(CacheEntry.class, "instances", null);
        // Likewise, a record pointing at image index 2 is reported, while entry 1 stays loaded.
        assertTrue(loadCache(TestData.out().u32(2, 0, image.length, 1),
                TestData.out().raw(first).u8(1).u16(2).u8(0)).contains("index: 2"));
        assertNotNull(CacheEntry.entries[1]);
    }
}
