/**
 * Flies a projectile in a straight line across the x-y plane toward a target while the z axis, the
 * only one with acceleration, follows a parabola that lands on the target's z, and animates its
 * model along the way. launch sets the velocities and acceleration for the frames that remain,
 * advance moves the projectile and its animation forward by a number of steps and derives yaw and
 * pitch from the velocity, and getModel draws the current animation frame tilted by that pitch.
 * The first advance sets started, after which launch keeps the current position and z velocity and
 * only re-aims.
 */
final class Projectile extends RenderLayer {

    public final int duration, frames;
    public final int slot;
    public final int delay;
    public final int speed;
    private final int startX, startY, startZ;
    private final int angleIndex,
                      velocityScale;
    private final SequenceTable table;
    public double x, y, z;
    public int yaw;
    private double velocityX, velocityY, horizontalSpeed,
                   velocityZ, acceleration;
    private boolean started = false;
    private int sequenceIndex, frameIndex;
    private int elapsed, pitch;
    @Override
    public Model getModel() {
        // A null from the table is passed straight on, and the pitch tilt is applied only to a
        // model that exists.
        final Model model = this.table.render(
            this.sequenceIndex, this.frameIndex, this.elapsed
        );
        if (model == null) return null;
        model.rotatePitch(this.pitch);
        return model;
    }
    public Projectile(int angleIndex, int slot, int duration, int frames, int velocityScale, int speed, int startZ, int startY, int startX, int delay, int spriteIndex) {
        // The animation table is chosen from the static SequenceTable.sprites array by
        // spriteIndex.
        table = SequenceTable.sprites[spriteIndex];
        this.speed = speed;
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.duration = duration;
        this.frames = frames;
        this.angleIndex = angleIndex;
        this.velocityScale = velocityScale;
        this.delay = delay;
        this.slot = slot;
        started = false;
    }
    public void launch(int startFrame, int targetY, int targetZ, int targetX) {
        if (!this.started) {
            // On the first launch the projectile is placed velocityScale units from the start
            // along the line to the target; for example, start (0,0), target (30,40) and
            // velocityScale 10 give a range of 50 and a position of (6,8).
            final double trajectory = targetX - this.startX,
                            vertical = targetY - this.startY,
                            horizontalRange =
                                Math.sqrt(trajectory * trajectory +
                                vertical * vertical);
            this.x = this.startX +
                     trajectory * this.velocityScale / horizontalRange;
            this.y = this.startY +
                     vertical * this.velocityScale / horizontalRange;
            this.z = this.startZ;
        }

        // The remaining distance is split evenly over the frames left; with frames 20 and
        // startFrame 11 that is 10 frames.
        final double remainingFrames = this.frames + 1 - startFrame;
        this.velocityX = (targetX - this.x) / remainingFrames;
        this.velocityY = (targetY - this.y) / remainingFrames;
        this.horizontalSpeed =
            Math.sqrt(
                this.velocityX * this.velocityX +
                this.velocityY * this.velocityY
            );
        // The starting z velocity is set only once, so a later re-aim keeps the current climb or
        // fall.
        if (!this.started) {
            // angleIndex is in 256 steps per full turn
            this.velocityZ =
                -this.horizontalSpeed *
                Math.tan(this.angleIndex * 0.02454369);
        }
        // Solves z + velocityZ*t + acceleration*t*t/2 = targetZ for t = remainingFrames; a rise of
        // 100 from rest over 10 frames needs an acceleration of 2.
        this.acceleration = 2.0 * (targetZ - this.z -
                            this.velocityZ * remainingFrames) /
                            (remainingFrames * remainingFrames);
    }
    public void advance(int steps) {
        this.started = true;
        this.x += this.velocityX * steps;
        this.y += this.velocityY * steps;
        // This uses the old z velocity, so it must run before velocityZ is updated on the next
        // line.
        this.z += this.velocityZ * steps +
                  0.5 * this.acceleration * steps * steps;
        this.velocityZ += this.acceleration * steps;
        // radians to 2048 steps per full turn
        this.yaw = (int) (Math.atan2(this.velocityX,
                                        this.velocityY) * 325.949) + 1024 &
                                        0x7FF;
        this.pitch =
            (int) (Math.atan2(this.velocityZ,
                   this.horizontalSpeed) * 325.949) & 0x7FF;

        if (this.table.sprite == null) return;

        // Each entry of flags holds how long a frame lasts, and a large step count can pass
        // through several frames in one call. Running off the end steps back by pending frames,
        // and if that lands out of range the sequence restarts at 0. frameIndex is the frame after
        // the current one, wrapped the same way, and is -1 when no valid frame exists.
        this.elapsed += steps;
        while (this.elapsed >
               this.table.sprite.flags[this.sequenceIndex]) {
            this.elapsed -=
                this.table.sprite.flags[this.sequenceIndex];
            this.sequenceIndex++;
            if (this.sequenceIndex >= this.table.sprite.modelCount) {
                this.sequenceIndex -= this.table.sprite.pending;
                if (this.sequenceIndex < 0 ||
                    this.sequenceIndex >= this.table.sprite.modelCount)
                    this.sequenceIndex = 0;
            }
            this.frameIndex = this.sequenceIndex + 1;
            if (this.frameIndex >= this.table.sprite.modelCount)
                this.frameIndex -= this.table.sprite.pending;
            if (this.frameIndex < 0 ||
                this.frameIndex >= this.table.sprite.modelCount)
                this.frameIndex = -1;
        }
    }
}
