/*
 * Records what callers ask of a mesh instead of drawing it: get gives null for an id listed in
 * missing and otherwise a model of that one id, the merging constructor appends each part's ids
 * and swaps, copy gives the target the same ids, frames and lighting arrays but a new swap list,
 * and render only stamps a running count and its pass.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the 3D renderer's mesh, which is not part of this project. It keeps plain state
 * only: the stored models it is made of, its colour swaps, the frames applied, its offset, scale,
 * quarter turns, pitch and lighting. Nothing is rasterised.
 */
class Model extends RenderLayer {

    /** The stored models that are not loaded; every other id is. */
    static final Set<Integer> missing = new HashSet<>();

    private static final Map<Integer, Model> definitions = new HashMap<>();

    static final Model scratch = new Model();
    static final Model shared = new Model();

    private static int renders;

    /** The definition entry of forId: its config bit, config value and children. */
    int definitionIndex = -1;
    int variableIndex = -1;
    int[] childIds;

    int[] ids = new int[0];
    List<int[]> swaps = new ArrayList<>();
    int[] frames;
    boolean sharesFrames;
    int x, y, z;
    int scaleX = 128, scaleY = 128, scaleZ = 128;
    int turns;
    int pitch;
    int[] lighting;
    int depth;
    boolean cached;
    int[] colorsA, colorsB;
    /** The order of this model's last render among all renders, and its last argument. */
    int renderOrder;
    int renderPass;

    Model() {
    }

    Model(Model[] parts, int count) {
        for (int i = 0; i < count; i++) {
            int[] joined = new int[ids.length + parts[i].ids.length];
            System.arraycopy(ids, 0, joined, 0, ids.length);
            System.arraycopy(parts[i].ids, 0, joined, ids.length, parts[i].ids.length);
            ids = joined;
            swaps.addAll(parts[i].swaps);
        }
    }

    static boolean isLoaded(int id) {
        return !missing.contains(id);
    }

    static Model get(int id) {
        if (!isLoaded(id)) {
            return null;
        }
        Model model = new Model();
        model.ids = new int[] {id};
        return model;
    }

    static Model forId(int id) {
        return definitions.computeIfAbsent(id, key -> new Model());
    }

    Model copy(Model target, boolean sharesFrames) {
        target.ids = ids;
        target.swaps = new ArrayList<>(swaps);
        target.frames = frames;
        target.sharesFrames = sharesFrames;
        target.x = x;
        target.y = y;
        target.z = z;
        target.scaleX = scaleX;
        target.scaleY = scaleY;
        target.scaleZ = scaleZ;
        target.turns = turns;
        target.pitch = pitch;
        target.lighting = lighting;
        target.depth = depth;
        return target;
    }

    Model buildMesh(int yOffset, int xOffset, int width, int height, int originX, int originY, int frame, int nextFrame, int delay, Tile sequence) {
        Model mesh = copy(new Model(), true);
        mesh.frames = new int[] {frame, nextFrame, delay};
        return mesh;
    }

    void recolor(int from, int to) {
        swaps.add(new int[] {from, to});
    }

    void prepare() {
    }

    void light(int ambient, int contrast, int x, int y, int z, boolean flat, boolean shade, boolean keep) {
        lighting = new int[] {ambient, contrast, x, y, z};
    }

    void animate(int frame, int nextFrame, int cycle, int length, boolean[] mask, boolean flag) {
        frames = new int[] {frame, nextFrame, cycle, length};
    }

    void animateInterleaved(boolean[] mask, int frame, int nextFrame, int cycle, int length, int baseFrame, int baseNext, int baseCycle, int baseLength) {
        frames = new int[] {frame, nextFrame, cycle, length, baseFrame, baseNext, baseCycle, baseLength};
    }

    void applyFrame(int frame) {
        frames = new int[] {frame};
    }

    void rotate90() {
        turns = turns + 1 & 3;
    }

    void rotate180() {
        turns = turns + 2 & 3;
    }

    void rotate270() {
        turns = turns + 3 & 3;
    }

    void translate(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    void scale(int sx, int sy, int sz) {
        scaleX = scaleX * sx / 128;
        scaleY = scaleY * sy / 128;
        scaleZ = scaleZ * sz / 128;
    }

    void rotatePitch(int angle) {
        pitch = angle;
    }

    @Override
    public void render(int x, int y, int dx, int dy, int w, int h, int id, int opacity, int angle, int pass) {
        renderOrder = ++renders;
        renderPass = pass;
    }
}
