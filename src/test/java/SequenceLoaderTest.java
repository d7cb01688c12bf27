/*
 * Loads sequence and effect data from small archives and checks Tile, whose entries hold frame ids
 * and frame lengths, and SequenceTable, whose entries point at a Tile. Sequences must be loaded
 * before effects, as loadEffects does, because effect 0 refers to tile 0. Both loaders also add
 * hard-coded entries at fixed ids, and the tests check these after a load. buildModel and render
 * return posed Models whose frames, lighting, scale and turns the tests compare.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SequenceLoaderTest {

    // Sequence 0: frames 0x10005, 0x10006 of lengths 3, 4, loops back 1; sequence 1 is empty.
    static Archive sequences() throws Exception {
        // Clearing the static table keeps an earlier test's tiles out of this load.
        Tile.tiles = null;
        return TestData.archiveOf("", TestData.out().u16(2).u8(1).u16(2).u32(0x10005, 0x10006).u8(3, 4)
                .u8(2).u16(1).u8(3, 1, 9).u8(6).u16(7).u8(13)
                .u8(99) // unknown: printed and skipped
                .u8(0).u8(0).toByteArray());
    }

    static void loadEffects() throws Exception {
        Tile.load(sequences());
        // Cleared, with a new cache, so no effect or cached model survives from an earlier test.
        SequenceTable.sprites = null;
        SequenceTable.cache = new Cache(30);
        SequenceTable.loadSprites(TestData.archiveOf("", TestData.out().u32(1)
                .u8(1).u32(500).u8(2).u32(0).u8(4).u32(256).u8(6).u32(90).u8(7, -3 & 0xFF).u8(8, 5)
                .u8(40, 1).u32(100, 200).u8(41).u8(99).u8(0).toByteArray()));
    }

    @Test
    void tileLoadReadsSequencesAndAddsHardCodedOnes() throws Exception {
        Archive archive = sequences();
        Tile.load(archive);
        Tile first = Tile.tiles[0];
        assertArrayEquals(new int[] {0x10005, 0x10006}, first.modelIds);
        assertArrayEquals(new int[] {3, 4}, first.flags);
        assertArrayEquals(new int[] {1, 7, 2}, new int[] {first.pending, first.offsetX, first.walkMode});
        assertTrue(first.attributes[9] && first.enabled);
        // Sequence 1 has no fields, so its frame list holds the single id -1.
        assertArrayEquals(new int[] {-1}, Tile.tiles[1].modelIds);
        assertEquals(26, Tile.tiles[16703].flags.length);
        assertEquals(15, Tile.tiles[16707].modelCount);

        Tile.loadOverrides(archive);
        // Loading overrides from the same archive leaves the tile already loaded at 0 in place.
        assertSame(first, Tile.tiles[0]);
    }

    @Test
    void buildModelPosesTheModelBetweenATurnAndItsUndo() throws Exception {
        Tile.load(sequences());
        Tile tile = Tile.tiles[0];
        Model model = Model.get(42);
        model.turns = 1;
        // lowDetail is a shared static, so it is saved here and restored in the finally.
        boolean blend = Launcher.lowDetail;
        try {
            Launcher.lowDetail = true;
            for (int rotation = 0; rotation < 8; rotation++) {
                Model posed = tile.buildModel(model, rotation, 1, 0, 7);
                assertArrayEquals(new int[] {42}, posed.ids);
                assertArrayEquals(new int[] {0x10006, 0x10005, 6, 4}, posed.frames);
                assertTrue(posed.sharesFrames);
                // For all eight rotations the posed model ends with the input's single turn, so
                // whatever turn is applied for posing is undone.
                assertEquals(1, posed.turns, "rotation " + rotation);
            }
            assertArrayEquals(new int[] {0x10005, -1, 6, 3}, tile.buildModel(model, 3, 0, 2, 7).frames);
            // The empty sequence 1 gives a model that does not share frames.
            assertFalse(Tile.tiles[1].buildModel(model, 0, 0, -1, 1).sharesFrames);
            Launcher.lowDetail = false;
            // With lowDetail cleared, the next frame id is -1 and no blend target is set.
            assertArrayEquals(new int[] {0x10006, -1, 6, 4}, tile.buildModel(model, 2, 1, 0, 7).frames);
        } finally {
            Launcher.lowDetail = blend;
        }
    }

    @Test
    void effectLoadersReadEffectsAndAddOrReplaceListedOnes() throws Exception {
        loadEffects();
        SequenceTable effect = SequenceTable.sprites[0];
        assertSame(Tile.tiles[0], effect.sprite);
        assertArrayEquals(new int[] {256, 90, -3, 5}, new int[] {effect.scaleX, effect.rotation, effect.offsetX, effect.offsetY});
        for (int id : new int[] {3098, 3099, 3100, 3101, 3111}) {
            // Each of these hard-coded effects uses tile 16706.
            assertSame(Tile.tiles[16706], SequenceTable.sprites[id].sprite);
        }
        assertSame(Tile.tiles[16707], SequenceTable.sprites[3135].sprite);

        SequenceTable.loadIndexedSprites(TestData.archiveOf("", TestData.out().u32(666)
                .raw(new byte[665]).u8(7).u32(70000).u8(8).u32(-70000).u8(0).toByteArray()));
        // Four-byte fields keep values far outside a byte's range, such as -70000.
        assertEquals(-70000, SequenceTable.sprites[665].offsetY);
        assertSame(effect, SequenceTable.sprites[0]);
        // Entry 0 keeps the effect loaded before, and entry 664 stays null.
        assertNull(SequenceTable.sprites[664]);
    }

    @Test
    void renderBuildsRecoloursLightsAndCachesTheEffectModel() throws Exception {
        loadEffects();
        SequenceTable effect = SequenceTable.sprites[0];
        Model posed = effect.render(1, 0, 5);
        assertArrayEquals(new int[] {500}, posed.ids);
        assertArrayEquals(new int[] {100, 200}, posed.swaps.get(0));
        assertArrayEquals(new int[] {61, 855, -30, -50, -30}, posed.lighting);
        assertArrayEquals(new int[] {0x10006, 0x10005, 4, 4}, posed.frames);
        assertArrayEquals(new int[] {256, 1}, new int[] {posed.scaleX, posed.turns});
        Model.missing.add(500);
        try {
            // With model 500 failing to load, the effect still returns its cached model, without
            // frames since no frame ids were given.
            Model cached = effect.render(-1, -1, 0);
            assertArrayEquals(new int[] {500}, cached.ids);
            assertNull(cached.frames);
        } finally {
            Model.missing.remove(500);
        }

        // a hard-coded effect renders its own model, whatever was rendered before it
        Model hardCoded = SequenceTable.sprites[3100].render(-1, -1, 0);
        assertArrayEquals(new int[] {69608}, hardCoded.ids, "effect 3100 got a cached model");
        assertArrayEquals(new int[] {5559, 2487}, hardCoded.swaps.get(0));
        Model.missing.add(69608);
        try {
            // With 69608 failing to load, effect 3099, never rendered before, gives null rather
            // than a model cached for another effect.
            assertNull(SequenceTable.sprites[3099].render(-1, -1, 0));
        } finally {
            Model.missing.remove(69608);
        }
    }
}
