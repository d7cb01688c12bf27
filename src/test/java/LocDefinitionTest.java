/*
 * Builds small definition and config-bit archives in memory and checks how LocDefinition reads,
 * caches, chooses children and renders. load writes every id from 1 to 490 and must run before
 * lookup. loadBits fills WidgetDefinition.entries, and findChild reads those entries together with
 * the variable values of the Game that load installs, so the child test calls both. Adding an id
 * to Model.missing makes that model fail to load, which shows whether a result came from a cache;
 * each test removes it again in a finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LocDefinitionTest {

    // Ids 1 to 490, empty unless given, in one entry read under both blank names: a count, then
    // sizes. Id 0 is never looked up; its size leads past the header.
    static void load(Map<Integer, TestData.Out> definitions) throws Exception {
        // The count 491 includes id 0, whose size 982 is the 491 two-byte sizes, so the first real
        // definition starts at byte 2 + 982 = 984.
        TestData.Out data = TestData.out().u16(491, 2 * 491);
        TestData.Out body = TestData.out();
        for (int id = 1; id < 491; id++) {
            // A single 0 byte is the empty definition used for every id the map leaves out.
            byte[] definition = definitions.getOrDefault(id, TestData.out().u8(0)).toByteArray();
            data.u16(definition.length);
            body.raw(definition);
        }
        LocDefinition.loadData(TestData.archiveOf("", data.raw(body.toByteArray()).toByteArray()));
        // New caches and a new Game, so nothing cached or set by an earlier test survives into
        // this one.
        LocDefinition.objectCache = new Cache(64);
        LocDefinition.modelCache = new Cache(30);
        LocDefinition.game = new Game();
    }

    // Config bit 0 is bits 3 to 4 of variable 5.
    static void loadBits(int extra) throws Exception {
        // Each of the 657 entries is a two-byte variable id and two four-byte bit bounds; only
        // entry 0 is non-zero.
        TestData.Out data = TestData.out().u16(657).u16(5).u32(3, 4);
        for (int i = 1; i < 657; i++) {
            data.u16(0).u32(0, 0);
        }
        WidgetDefinition.entries = null;
        WidgetDefinition.loadEntries(TestData.archiveOf("", data.raw(new byte[extra]).toByteArray()));
    }

    @Test
    void lookupReadsDefinitionsAndBuildModelJoinsTheirModels() throws Exception {
        load(Map.of(1, TestData.out().u8(1, 2).u16(7, 8).u8(2).str("Door").u8(31).str("Open")
                .u8(40, 1).u16(100, 200).u8(60, 1).u16(9).u8(0)));
        LocDefinition door = LocDefinition.lookup(1);
        assertEquals("Door", door.name);
        assertEquals("Open", door.actions[1]);
        // A second lookup returns the same cached instance.
        assertSame(door, LocDefinition.lookup(1));
        Model built = door.buildModel();
        assertArrayEquals(new int[] {9}, built.ids);
        assertArrayEquals(new int[] {100, 200}, built.swaps.get(0));
        // Once model 9 fails to load, buildModel gives null.
        Model.missing.add(9);
        try {
            assertNull(door.buildModel());
        } finally {
            Model.missing.remove(9);
        }
    }

    @Test
    void loadEntriesReadsConfigBitsAndAddsHardCodedOnes() throws Exception {
        loadBits(1); // a byte too many is reported, not fatal
        WidgetDefinition bit = WidgetDefinition.entries[0];
        assertArrayEquals(new int[] {5, 3, 4}, new int[] {bit.varId, bit.lowBit, bit.highBit});
        for (int i = 643; i <= 656; i++) {
            bit = WidgetDefinition.entries[i];
            // Each hard-coded entry reads a single bit of variable 286: entry 643 reads bit 14 and
            // entry 656 reads bit 27.
            assertArrayEquals(new int[] {286, i - 629, i - 629}, new int[] {bit.varId, bit.lowBit, bit.highBit});
        }
    }

    @Test
    void findChildChoosesByConfigBitOrValue() throws Exception {
        load(Map.of(2, TestData.out().u8(106).u16(0, 0xFFFF).u8(2).u16(3, 0xFFFF, 4).u8(0),
                3, TestData.out().u8(1, 1).u16(30).u8(60, 1).u16(31).u8(0),
                4, TestData.out().u8(0),
                5, TestData.out().u8(106).u16(0xFFFF, 7).u8(1).u16(3, 4).u8(0)));
        loadBits(0);
        int[] vars = LocDefinition.game.varValues;
        LocDefinition parent = LocDefinition.lookup(2);
        vars[5] = 1 << 5; // outside the bit
        // With 32 in variable 5, bits 3 to 4 are (32 >> 3) & 3 = 0, so the first child, id 3, is
        // chosen.
        assertEquals(3, parent.findChild().key);
        assertArrayEquals(new int[] {31}, parent.buildModel().ids); // its models
        assertArrayEquals(new int[] {30}, parent.render(-1, -1, 0, 0, -1, -1, 0, 0, null).ids);
        vars[5] = 2 << 3;
        // Value 2 picks the third child, id 4; the second child is -1.
        assertEquals(4, parent.findChild().key);
        vars[5] = 1 << 3; // child -1
        assertNull(parent.findChild());
        assertNull(parent.render(-1, -1, 0, 0, -1, -1, 0, 0, null));
        vars[5] = 3 << 3; // past the children
        assertNull(parent.findChild());

        parent = LocDefinition.lookup(5);
        // Loc 5 has no config bit and reads variable 7 whole: 1 picks the second child, id 4, and
        // -1 matches no child.
        vars[7] = 1;
        assertEquals(4, parent.findChild().key);
        vars[7] = -1;
        assertNull(parent.findChild());
    }

    @Test
    void renderLightsCachesPosesScalesAndMoves() throws Exception {
        TestData.Out modelSeven = TestData.out().u8(1, 1).u16(7).u8(0);
        load(Map.of(1, modelSeven, 490, TestData.out().u8(1, 1).u16(7).u8(97).u16(256).u8(98).u16(64)
                .u8(100, 2).u8(101, 2).u8(0)));
        LocDefinition loc = LocDefinition.lookup(490); // moved up by 66 in code
        Model posed = loc.render(-1, -1, 0, 0, 5, 6, 3, 9, null);
        assertArrayEquals(new int[] {66, 860, -30, -50, -30}, posed.lighting);
        assertArrayEquals(new int[] {5, 6, 8, 3}, posed.frames);
        assertTrue(posed.sharesFrames);
        assertArrayEquals(new int[] {256, 64, -66}, new int[] {posed.scaleX, posed.scaleY, posed.y});

        Model.missing.add(7); // loaded before: cached
        try {
            assertArrayEquals(new int[] {2, 3, 3, 5, 6, 7, 8, 8}, loc.render(2, 3, 4, 5, 6, 7, 8, 9, null).frames);
            assertArrayEquals(new int[] {5}, loc.render(-1, -1, 0, 0, 5, -1, 3, 9, null).frames);
            // With no frame ids given, the posed model carries no frames.
            assertNull(loc.render(-1, -1, 0, 0, -1, -1, 0, 0, null).frames);
            // Loc 1 uses the same model 7 but was never rendered, so with 7 failing to load it
            // gets null: the render cache is held per definition.
            assertNull(LocDefinition.lookup(1).render(-1, -1, 0, 0, -1, -1, 0, 0, null));
        } finally {
            Model.missing.remove(7);
        }
    }
}
