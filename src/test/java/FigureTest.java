/*
 * Builds player figures (MapTile) from appearance blocks and checks the models they produce. setUp
 * loads two kits, three items, three animation tiles and one effect sprite from bytes written with
 * TestData. read() wraps slot values in a full block and feeds it to readFrom. getModel,
 * buildFallbackMesh and getSecondaryModel then give the body, head and effect, whose ids, colour
 * swaps and frames are compared. Ids added to Model.missing count as not loaded.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A player's figure: appearance block, body, head, graphic effect, transformation, drawing. */
class FigureTest {

    /**
     * Indexes into Tile.tiles; tile() grows that array to 16708 entries so these fit.
     */
    static final int ANIM = 16600, MOVE = 16601, EFFECT = 16602;
    /**
     * As the figures show, slot values 256 and 257 give kit 0 and kit 1, and 32768 and 32769 give
     * item 0 and item 1.
     */
    static final int KIT0 = 256, KIT1 = 257, ITEM0 = 32768, ITEM1 = 32769;

    @BeforeEach
    void setUp() throws Exception {
        // These flags and settings are static, so each test sets them itself.
        Config.state = 0;
        Config.servicesOn = 0;
        Globals.flowFlag = 0;
        Launcher.lowDetail = true;
        Launcher.showFallback = false;
        Model.missing.clear();
        // A fresh mesh cache makes the first getModel of each test build its mesh.
        MapTile.meshCache = new Cache(260);
        loadItems();
        // kit 0: body 10, 11 and head 12; kit 1: body 20
        TextureRef.load(TestData.archiveOf("kits.dat", TestData.out().u16(2)
                .u8(1, 2).u16(10, 11).u8(2, 1).u16(12).u8(0)
                .u8(1, 1).u16(20).u8(0).toByteArray()));
        tile(ANIM, -1, new int[] {1000, 1001, 1002}, new int[] {4, 5, 6});
        tile(MOVE, -1, new int[] {2000, 2001}, new int[] {7, 8});
        tile(EFFECT, -1, new int[] {3000, 3001, 3002}, new int[] {2, 3, 4});
        loadSprite();
    }

    @AfterEach
    void tearDown() {
        Model.missing.clear();
    }

    // item 0: worn 30, head 31, overlay 77; item 1: worn 40; item 2: ground 50, stacks of 2 and 5
    static void loadItems() throws Exception {
        byte[][] items = {
            TestData.out().u8(2, 0, 1).u16(30).u8(3, 0, 1).u16(31).u8(4).u16(77).u8(0).toByteArray(),
            TestData.out().u8(2, 0, 1).u16(40).u8(0).toByteArray(),
            TestData.out().u8(1).u16(50).u8(5, 2).u16(2, 51, 5, 52).u8(0).toByteArray()};
        TestData.Out dat = TestData.out();
        TestData.Out idx = TestData.out().u16(items.length);
        for (byte[] item : items) {
            dat.raw(item);
            idx.u16(item.length);
        }
        Locs.load(TestData.archiveOf("items.dat", dat.toByteArray(), "items.idx", idx.toByteArray()));
        // push out definitions other tests left in the cache of 64
        Cache cache = (Cache) TestData.field(Locs.class, "cache");
        for (int i = 0; i < 64; i++) {
            cache.put(new ListNode(), -1 - i);
        }
    }

    static Tile tile(int index, int pending, int[] ids, int[] lengths) throws Exception {
        if (Tile.tiles == null || Tile.tiles.length < 16708) {
            Tile.tiles = new Tile[16708];
        }
        // The constructor is opened through reflection. modelIds take the frame ids and flags take
        // the frame lengths.
        Constructor<Tile> constructor = Tile.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Tile tile = constructor.newInstance();
        tile.modelCount = ids.length;
        tile.modelIds = ids;
        tile.flags = lengths;
        tile.pending = pending;
        tile.enabled = true;
        Tile.tiles[index] = tile;
        return tile;
    }

    // sprite 0: model 300 recoloured 5 to 6, animated by the EFFECT sequence
    static void loadSprite() throws Exception {
        // The archive entry name comes from SequenceTable's own strings table at index 3, and
        // sprites and cache are reset before loading.
        String name = ((String[]) TestData.field(SequenceTable.class, "strings"))[3];
        SequenceTable.sprites = null;
        SequenceTable.cache = new Cache(30);
        SequenceTable.loadSprites(TestData.archiveOf(name, TestData.out().u32(1)
                .u8(1).u32(300).u8(2).u32(EFFECT).u8(40, 1).u32(5, 6).u8(0).toByteArray()));
    }

    static MapTile read(MapTile figure, TestData.Out slots, String name) {
        return read(figure, slots, name, 0);
    }

    static MapTile read(MapTile figure, TestData.Out slots, String name, int thirdColour) {
        // The block holds a u32 1, three zero bytes, the slots, five colour choices (1, 2, the
        // third, 9, 0), a u16 0xFFFF and six zeros, then three strings, three zero bytes and a u16
        // 0.
        byte[] block = TestData.out().u32(1).u8(0, 0, 0).raw(slots.toByteArray())
                .u8(1, 2, thirdColour, 9, 0).u16(0xFFFF, 0, 0, 0, 0, 0, 0)
                .str(name).str("MOD_ash!").str("cd").u8(0, 0, 0).u16(0).toByteArray();
        figure.readFrom(new BitReader(block));
        return figure;
    }

    static TestData.Out slots(int... values) {
        TestData.Out out = TestData.out();
        for (int value : values) {
            // A slot of 0 takes one byte; any other value is written as a u16.
            if (value == 0) {
                out.u8(0);
            } else {
                out.u16(value);
            }
        }
        return out;
    }

    static MapTile animated(MapTile figure) {
        figure.animationId = ANIM;
        figure.animationDelay = 0;
        figure.animationFrame = 0;
        figure.animationNextFrame = 1;
        figure.animationCycle = 3;
        figure.movementAnimation = MOVE;
        figure.movementFrame = 1;
        figure.movementNextFrame = 0;
        figure.movementCycle = 2;
        return figure;
    }

    /**
     * Movement comes first, then the figure's animation, four values each: current frame id, next
     * frame id, cycle less one, and the current frame's length. For example, movement frame 1 of
     * MOVE gives 2001, 2000, 1 and 8.
     */
    static final int[] ANIMATED_FRAMES = {2001, 2000, 1, 8, 1000, 1001, 2, 4};

    static void assertSwaps(Model model, int[]... expected) {
        assertEquals(expected.length, model.swaps.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], model.swaps.get(i));
        }
    }

    @Test
    void bodyFromAppearanceBlockWithFramesOverridesAndColours() {
        // the animation puts item 1 in slot 5 and empties slot 3
        Tile.tiles[ANIM].offsetX = 1;
        Tile.tiles[ANIM].offsetY = 65535;
        MapTile figure = animated(read(new MapTile(), slots(KIT0, 0, 0, KIT1, 0, ITEM0, 0, 0, 0, 0, 0, 0), "zezima_x"));
        // The name comes back with the underscore as a space and each word capitalised. The second
        // string comes back as texture in the same form, without the '!'. defaultTileId is item
        // 0's overlay.
        assertEquals("Zezima X", figure.name);
        assertEquals("Mod Ash", figure.texture);
        assertEquals(77, figure.defaultTileId);

        Model body = figure.getModel();
        // Kit 0 gives 10 and 11 and item 1 gives 40; kit 1's model 20 and item 0's model 30 are
        // dropped by the animation's overrides.
        assertArrayEquals(new int[] {10, 11, 40}, body.ids);
        // part 0 takes choice 1, part 1 choice 2 with its shade; choice 9 of part 3 is out of range
        assertSwaps(body, new int[] {5672, 5652}, new int[] {10674, 21170}, new int[] {10672, 20912});
        assertArrayEquals(ANIMATED_FRAMES, body.frames);
        assertArrayEquals(new int[] {84, 1000, -90, -580, -90}, body.lighting);

        int[] parts = body.ids;
        assertSame(parts, figure.getModel().ids, "the mesh comes from meshCache");

        // item 1 put in an empty slot 5 keys the mesh apart from the plain figure in third colour 2
        Tile.tiles[ANIM].offsetY = -1;
        // With offsetY at -1, slot 3 keeps kit 1, so the animated plain figure has 20 as well as
        // item 1's 40.
        TestData.Out plain = slots(KIT0, 0, 0, KIT1, 0, 0, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {10, 11, 20}, read(new MapTile(), plain, "a", 2).getModel().ids);
        assertArrayEquals(new int[] {10, 11, 20, 40}, animated(read(new MapTile(), plain, "a")).getModel().ids);
    }

    @Test
    void headFromAppearanceBlock() {
        MapTile figure = read(new MapTile(), slots(KIT0, 0, 0, KIT1, 0, ITEM0, 0, 0, 0, 0, 0, 0), "a");
        // The head joins kit 0's head model 12 and item 0's head model 31; kit 1 has no head
        // models and adds none, and the colour swaps match the body's.
        Model head = figure.buildFallbackMesh();
        assertArrayEquals(new int[] {12, 31}, head.ids);
        assertSwaps(head, new int[] {5672, 5652}, new int[] {10674, 21170}, new int[] {10672, 20912});

        Model.missing.add(12);
        assertNull(figure.buildFallbackMesh(), "no head while a head model loads");
    }

    @Test
    void graphicEffectAboveFigure() {
        MapTile figure = new MapTile();
        // effectId 0 picks the loaded sprite: model 300 with swap 5 to 6 and frames from the
        // EFFECT tile (frame 1 is 3001, length 3, no next frame). Its y is the negated
        // effectHeight.
        figure.effectId = 0;
        figure.effectFrame = 1;
        figure.effectNextFrame = -1;
        figure.effectCycle = 3;
        figure.effectHeight = 40;
        Model effect = figure.getSecondaryModel();
        assertArrayEquals(new int[] {300}, effect.ids);
        assertSwaps(effect, new int[] {5, 6});
        assertArrayEquals(new int[] {3001, -1, 2, 3}, effect.frames);
        assertEquals(-40, effect.y);
    }

    @Test
    void playerTurnedIntoCharacterAndBack() throws Exception {
        // definition 0: models 700, 701 recoloured 100 to 200, head 702; the data and the
        // index entry hold the same bytes, the count then definition 0 at offset 2
        String[] names = (String[]) TestData.field(LocDefinition.class, "opcodeNames");
        byte[] data = TestData.out().u16(1).u8(1, 2).u16(700, 701).u8(40, 1).u16(100, 200)
                .u8(60, 1).u16(702).u8(0).toByteArray();
        LocDefinition.loadData(TestData.archiveOf(names[7], data, names[8], data));
        // Fresh object and model caches make definition 0 decode from this data.
        LocDefinition.objectCache = new Cache(64);
        LocDefinition.modelCache = new Cache(30);

        // The slot area here is 65535 then 0 instead of twelve slot values, and the body comes
        // from definition 0's models and recolour.
        MapTile figure = animated(read(new MapTile(), TestData.out().u16(65535, 0), "a"));
        Model body = figure.getModel();
        assertArrayEquals(new int[] {700, 701}, body.ids);
        assertSwaps(body, new int[] {100, 200});
        assertArrayEquals(ANIMATED_FRAMES, body.frames);
        assertArrayEquals(new int[] {64, 850, -30, -50, -30}, body.lighting);
        Model head = figure.buildFallbackMesh();
        assertArrayEquals(new int[] {702}, head.ids);
        assertSwaps(head, new int[] {100, 200});

        // Reading an ordinary block into the same figure drops the transformation and builds kit
        // 1's body.
        read(figure, slots(KIT1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), "a");
        assertArrayEquals(new int[] {20}, figure.getModel().ids);
    }

    @Test
    void lastCompleteBodyWhileNewPartsLoad() {
        MapTile figure = read(new MapTile(), slots(KIT0, 0, 0, 0, 0, ITEM0, 0, 0, 0, 0, 0, 0), "a");
        assertArrayEquals(new int[] {10, 11, 30}, figure.getModel().ids);

        // While model 40 counts as missing, a fresh figure has nothing to show, but the figure
        // already built keeps its last body until 40 loads.
        Model.missing.add(40);
        TestData.Out loading = slots(KIT0, 0, 0, 0, 0, ITEM1, 0, 0, 0, 0, 0, 0);
        assertNull(read(new MapTile(), loading, "a").getModel(), "nothing complete to show yet");
        read(figure, loading, "a");
        assertArrayEquals(new int[] {10, 11, 30}, figure.getModel().ids);
        Model.missing.remove(40);
        assertArrayEquals(new int[] {10, 11, 40}, figure.getModel().ids);

        // A missing kit model also leaves a fresh figure without a body.
        Model.missing.add(20);
        assertNull(read(new MapTile(), slots(KIT1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), "a").getModel());
    }

    @Test
    void renderDrawsBodyThenEffectAsSecondPass() {
        MapTile figure = read(new MapTile(), slots(KIT0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), "a");
        figure.effectId = 0;
        figure.effectFrame = 0;
        // The body is drawn with pass 7 before the effect. The asserts read the body's draw from
        // Model.scratch and the effect's, with pass -1, from Model.shared.
        figure.render(0, 0, 0, 0, 0, 0, 0, 0, 0, 7);
        assertEquals(7, Model.scratch.renderPass);
        assertEquals(-1, Model.shared.renderPass);
        assertTrue(Model.scratch.renderOrder < Model.shared.renderOrder);

        // a figure whose body is not ready still shows its effect
        MapTile unread = new MapTile();
        unread.effectId = 0;
        unread.effectFrame = 0;
        // The unread figure's render leaves scratch's order unchanged, so no body is drawn, yet
        // the effect still moves shared's order past it.
        int bodyOrder = Model.scratch.renderOrder;
        unread.render(0, 0, 0, 0, 0, 0, 0, 0, 0, 7);
        assertEquals(bodyOrder, Model.scratch.renderOrder);
        assertTrue(Model.shared.renderOrder > bodyOrder);
    }
}
