/**
 * Supplies the model for a placed shape that can play a frame sequence and can swap its model
 * according to a game variable. The constructor picks a start frame and copies the base model's
 * variable indices and child id list. Each getModel call then uses the cycles elapsed since ticks
 * to advance frameIndex, nextIndex and delay, resolves the model (through findShape when child ids
 * exist) and hands the frame state to buildMesh. The static game field must be set before
 * findShape reads its varValues.
 */
final class AnimatedShape extends RenderLayer {

    private final int[] childIds;
    private final int varBitId;
    private final int varId;
    private final int width;
    private final int height;
    private final int originX;
    private final int originY;
    private final int shapeId;
    private final int xOffset;
    private final int yOffset;
    /**
     * Current frame of the sequence; nextIndex is the frame after it, or -1 when there is none,
     * and delay is the number of cycles already spent in the current frame.
     */
    private int frameIndex;
    /**
     * Cleared to null when looping would land outside the frame range, which stops the animation.
     */
    private Tile sequence;
    private int nextIndex;
    private int delay;
    /**
     * Cycle at which the current frame's elapsed time is counted from.
     */
    private int ticks;
    public static Game game;

    @Override
    public Model getModel() {
        Model model;
        if (Config.state == 0 && this.sequence != null) {
            // For a looping sequence (pending above 0), elapsed time is capped at 100 cycles, so a
            // long gap moves at most 100 cycles of frames.
            int j = Game.cycle - this.ticks;
            if (j > 100 && this.sequence.pending > 0) {
                j = 100;
            }
            // Consumes whole frame durations: with flags {5, 5, 5} and j = 12, j becomes 7 at
            // frame 1 and 2 at frame 2, where the loop stops because 2 is not above 5.
            while (j > this.sequence.flags[this.frameIndex]) {
                j -= this.sequence.flags[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.sequence.modelCount) {
                    // Past the last frame, step back pending frames to loop; with modelCount 4 and
                    // pending 2, frame 4 becomes 2.
                    this.frameIndex -= this.sequence.pending;
                    if (this.frameIndex < 0 || this.frameIndex >= this.sequence.modelCount) {
                        this.sequence = null;
                        break;
                    }
                }
                this.nextIndex = this.frameIndex + 1;
                if (this.nextIndex < this.sequence.modelCount) {
                    continue;
                }
                // When the current frame is the last, the next frame wraps back by pending as
                // well, or is -1 when the wrap leaves the range.
                this.nextIndex -= this.sequence.pending;
                if (this.nextIndex < 0) {
                    this.nextIndex = -1;
                }
                else if (this.nextIndex >= this.sequence.modelCount) {
                    this.nextIndex = -1;
                }
            }
            // Keep the leftover cycles in the current frame and move ticks so the next call
            // measures from the same point.
            this.delay = j;
            this.ticks = Game.cycle - j;
        }
        model = Model.forId(this.shapeId);
        // With a child id list, the variable-selected child replaces the base model.
        if (Config.state != 0 || this.childIds != null) {
            model = this.findShape();
        }
        // findShape returns null when the variable has no usable child, and then nothing is drawn.
        if (Config.state == 0 && model == null) {
            return null;
        }
        return model.buildMesh(this.yOffset, this.xOffset, this.width, this.height, this.originX, this.originY, this.frameIndex, this.nextIndex, this.delay, this.sequence);
    }

    public AnimatedShape(final int shapeId, final int xOffset, final int yOffset, final int height, final int originX, final int width, final int originY, final int sequenceId, final boolean randomize) {
        this.shapeId = shapeId;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
        // A sequenceId of -1 means no animation, so sequence stays null.
        if (Config.state == 0 && sequenceId != -1) {
            this.sequence = Tile.tiles[sequenceId];
            if (randomize) {
                if (this.sequence.pending != -1) {
                    // For a sequence whose pending is not -1, randomize starts at a random frame
                    // and a random point within it, so each shape gets its own phase.
                    this.frameIndex = (int)(Math.random() * this.sequence.modelCount);
                    this.delay = (int)(Math.random() * this.sequence.flags[this.frameIndex]) + 1;
                }
                else {
                    this.frameIndex = 0;
                    this.delay = 1;
                }
            }
            else {
                this.delay = 1;
                this.frameIndex = 0;
            }
            this.nextIndex = this.frameIndex + 1;
            if (this.nextIndex < 0 || this.nextIndex >= this.sequence.modelCount) {
                this.nextIndex = -1;
            }
            // Back-dates ticks by delay so getModel sees that time already spent in the start
            // frame.
            this.ticks = Game.cycle - this.delay;
        }
        final Model model = Model.forId(Config.state == 0 ? shapeId : sequenceId);
        this.varBitId = model.definitionIndex;
        this.varId = model.variableIndex;
        this.childIds = model.childIds;
    }

    /**
     * Picks the child model named by a game variable; returns null when the value is negative,
     * reaches past childIds, or selects an entry of -1.
     */
    private Model findShape() {
        int i = -1;
        if (Config.state == 0) {
            if (this.varBitId != -1) {
                final WidgetDefinition definition = WidgetDefinition.entries[this.varBitId];
                final int varId = definition.varId;
                final int lowBit = definition.lowBit;
                final int highBit = definition.highBit;
                // A varbit takes the bits from lowBit to highBit of its variable: the value is
                // shifted right by lowBit and masked with bitMasks[highBit - lowBit].
                final int bitmask = Game.bitMasks[highBit - lowBit];
                i = (AnimatedShape.game.varValues[varId] >> lowBit & bitmask);
            }
            else if (this.varId != -1) {
                // Without a varbit, the whole variable value is the child index; when both indices
                // are -1, i stays -1 and the result is null.
                i = AnimatedShape.game.varValues[this.varId];
            }
            if (i < 0) {
                return null;
            }
            if (i >= this.childIds.length) {
                return null;
            }
            if (this.childIds[i] == -1) {
                return null;
            }
        }
        else {
            if (this.varBitId != -1) {
                i = AnimatedShape.game.varValues[this.varId];
            }
            if (i == this.childIds.length) {
                return null;
            }
        }
        return Model.forId(this.childIds[i]);
    }
}
