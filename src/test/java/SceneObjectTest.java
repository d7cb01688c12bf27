/*
 * Builds sequences, models and sprites through FigureTest helpers and checks what each scene
 * object's getModel returns. Animated shapes read Game.cycle, which framesAt sets before each
 * call. They read config values through AnimatedShape.game, which setUp points at this test's
 * Game. Projectiles are stepped with advance and aimed with launch. Model.missing is cleared
 * before and after each test, so a model marked as failing to load never leaks into another test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ground items, animated scene objects and projectiles. */
class SceneObjectTest {

    static final int SEQUENCE = 16610;

    /**
     * Each test gets its own Game, whose varValues the child test sets.
     */
    private final Game game = new Game();

    @BeforeEach
    void setUp() throws Exception {
        Config.state = 0;
        Globals.flowFlag = 0;
        AnimatedShape.game = game;
        Model.missing.clear();
    }

    @AfterEach
    void tearDown() {
        Model.missing.clear();
    }

    @Test
    void groundItemModelByAmount() throws Exception {
        FigureTest.loadItems();
        TileCanvas item = new TileCanvas();
        item.row = 2;
        // Pairs of amount and expected model: amount 1 gives 50, 2 and 4 give 51, and 9 gives 52.
        int[][] amountAndModel = {{1, 50}, {2, 51}, {4, 51}, {9, 52}};
        for (int[] pair : amountAndModel) {
            item.column = pair[0];
            assertArrayEquals(new int[] {pair[1]}, item.getModel().ids, "amount " + pair[0]);
        }
        // Amount 3 also maps to model 51, so once 51 fails to load there is no model.
        Model.missing.add(51);
        item.column = 3;
        assertNull(item.getModel());
    }

    private static Model shape(int id, int definition, int variable, int... children) {
        // The entry for the id is filled in so getModel finds it; -1 means no config bit or no
        // variable, and no children is stored as null.
        Model entry = Model.forId(id);
        entry.ids = new int[] {id};
        entry.definitionIndex = definition;
        entry.variableIndex = variable;
        entry.childIds = children.length == 0 ? null : children;
        return entry;
    }

    private int[] framesAt(AnimatedShape object, int cycle) {
        Game.cycle = cycle;
        return object.getModel().frames;
    }

    @Test
    void animatedObjectLoopsBackByItsStep() throws Exception {
        FigureTest.tile(SEQUENCE, 2, new int[] {1, 2, 3}, new int[] {2, 3, 4});
        shape(601, -1, -1);
        Game.cycle = 1000;
        // The object is created at cycle 1000, so later cycles count from there.
        AnimatedShape object = new AnimatedShape(601, 0, 0, 0, 0, 0, 0, SEQUENCE, false);
        assertArrayEquals(new int[] {0, 1, 2}, framesAt(object, 1001));
        // By cycle 1004 the first slot has moved from frame 0, two cycles long, to frame 1.
        assertArrayEquals(new int[] {1, 2, 3}, framesAt(object, 1004));
        // past frame 2 it steps back two frames, to frame 1
        assertArrayEquals(new int[] {1, 2, 1}, framesAt(object, 1009));
        assertArrayEquals(new int[] {601}, object.getModel().ids);
    }

    @Test
    void animatedObjectStopsOrStartsAtRandom() throws Exception {
        Tile once = FigureTest.tile(SEQUENCE, -1, new int[] {1, 2}, new int[] {2, 3});
        shape(601, -1, -1);
        Game.cycle = 2000;
        AnimatedShape object = new AnimatedShape(601, 0, 0, 0, 0, 0, 0, SEQUENCE, true);
        assertArrayEquals(new int[] {0, 1, 1}, framesAt(object, 2000), "no random start without a loop");
        // Without a loop step the sequence plays once and holds its last pose, so a much later
        // cycle gives the same frames.
        int[] stopped = framesAt(object, 2010);
        assertArrayEquals(stopped, framesAt(object, 2050));

        // Giving the sequence a loop step allows a random starting point.
        once.pending = 2;
        Set<Integer> starts = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            int[] frames = framesAt(new AnimatedShape(601, 0, 0, 0, 0, 0, 0, SEQUENCE, true), 3000);
            // The second helper array holds frame lengths, so the starting cycle must lie within
            // the chosen frame's length.
            assertTrue(frames[2] >= 1 && frames[2] <= once.flags[frames[0]], "cycle within the frame");
            starts.add(frames[0]);
        }
        // Across 40 new objects, both frame 0 and frame 1 turn up as starts.
        assertEquals(Set.of(0, 1), starts);
    }

    @Test
    void animatedObjectChildByConfigBitOrValue() {
        if (WidgetDefinition.entries == null || WidgetDefinition.entries.length < 4) {
            // A table too short for index 3 is replaced by one of four slots; a longer one keeps
            // its other entries.
            WidgetDefinition.entries = new WidgetDefinition[4];
        }
        WidgetDefinition bits = new WidgetDefinition();
        bits.varId = 7;
        bits.lowBit = 2;
        bits.highBit = 3;
        WidgetDefinition.entries[3] = bits;
        shape(620, -1, -1);
        shape(622, -1, -1);
        shape(610, 3, -1, 620, -1, 622);
        AnimatedShape byBits = new AnimatedShape(610, 0, 0, 0, 0, 0, 0, -1, false);
        game.varValues[7] = 0b11011;
        // Bits 2 to 3 of 0b11011 are 0b10, value 2, so the third child, 622, is used.
        assertArrayEquals(new int[] {622}, byBits.getModel().ids);
        game.varValues[7] = 0b00111;
        // 0b00111 gives value 1, the -1 child.
        assertNull(byBits.getModel(), "child -1");
        game.varValues[7] = 0b01100;
        // 0b01100 gives value 3, one past the last child.
        assertNull(byBits.getModel(), "value 3 of three children");

        // Shape 611 has no config bit and reads variable 9 whole; its only child is 620, so only
        // value 0 matches.
        shape(611, -1, 9, 620);
        AnimatedShape byValue = new AnimatedShape(611, 0, 0, 0, 0, 0, 0, -1, false);
        game.varValues[9] = 0;
        assertArrayEquals(new int[] {620}, byValue.getModel().ids);
        game.varValues[9] = 1;
        assertNull(byValue.getModel());
        game.varValues[9] = -1;
        assertNull(byValue.getModel());
    }

    // starts at x 100, y 200, z -50, sprite 0 (FigureTest.loadSprite), a slope of 45 degrees
    private static Projectile projectile() throws Exception {
        FigureTest.tile(FigureTest.EFFECT, -1, new int[] {3000, 3001, 3002}, new int[] {2, 3, 4});
        FigureTest.loadSprite();
        Projectile projectile = new Projectile(32, 0, 0, 9, 10, 0, -50, 200, 100, 0, 0);
        projectile.launch(0, 240, -50, 130);
        return projectile;
    }

    private static void assertAt(Projectile projectile, double x, double y, double z) {
        assertEquals(x, projectile.x, 1e-6);
        assertEquals(y, projectile.y, 1e-6);
        assertEquals(z, projectile.z, 1e-4);
    }

    @Test
    void projectileFliesToItsTargetWithFrames() throws Exception {
        Projectile projectile = projectile();
        assertAt(projectile, 106, 208, -50);
        projectile.advance(1);
        // Each cycle moves it 2.4 in x and 3.2 in y, covering the 24 and 32 from 106, 208 to 130,
        // 240 in ten cycles.
        assertAt(projectile, 108.4, 211.2, -53.6);
        assertEquals(1233, projectile.yaw);
        Model model = projectile.getModel();
        assertEquals(1829, model.pitch);
        assertArrayEquals(new int[] {300}, model.ids);

        projectile.advance(5);
        assertArrayEquals(new int[] {3002, -1, 0, 4}, projectile.getModel().frames);
        // past the last frame of a sequence that does not loop it starts again at frame 0
        projectile.advance(4);
        // blending toward the id of the next frame
        assertArrayEquals(new int[] {3000, 3001, 0, 2}, projectile.getModel().frames);
        // After 1 + 5 + 4 cycles it sits on the target, back at height -50.
        assertAt(projectile, 130, 240, -50);
    }

    @Test
    void projectileReaimedAfterItStarted() throws Exception {
        Projectile projectile = projectile();
        projectile.advance(4);
        // Four cycles of 2.4 and 3.2 from 106, 208 give 115.6, 220.8.
        assertAt(projectile, 115.6, 220.8, -59.6);
        projectile.launch(4, 260, -20, 150);
        // launch changes the aim but not the position.
        assertAt(projectile, 115.6, 220.8, -59.6);
        projectile.advance(1);
        // the climb goes on from the current vertical speed
        assertEquals(61, projectile.getModel().pitch);
        projectile.advance(5);
        // Six more cycles bring it to the new target.
        assertAt(projectile, 150, 260, -20);
    }
}
