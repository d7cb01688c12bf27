import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.net.InetAddress;

/**
 * The running client: init() hands it to the parts that reach it and sets up its canvas, start()
 * runs the frame loop.
 */
public class Game extends Applet implements Runnable {

    static int cycle;

    /** bitMasks[n] keeps the low n + 1 bits, for config bits that span n + 1 bits. */
    static final int[] bitMasks = new int[32];

    /** The names of Lookup's entries, one per entry of Lookup.values. */
    static final String[] names = new String[Lookup.values.length];

    /**
     * Packed colours of the five recoloured body parts: entry 0 is the colour a part is modelled
     * in, the others are the colours a player can choose for it.
     */
    static final int[][] groupTables = {
            {5672, 5652, 4796, 9030, 2462, 90, 15, 6450},
            {10674, 10674, 21170, 31410, 41650, 51890, 62002, 818},
            {20781, 20781, 14888, 27176, 39464, 49704, 70, 20},
            {8611, 8611, 6681, 12717, 30, 41374},
            {4540, 4540, 4658, 4648, 3742, 2708}};

    /** The shade that goes with each choice of groupTables[1]. */
    static final int[] shadeTables = {10672, 10672, 20912, 31152, 41392, 51632, 61872, 432};

    int[] varValues = new int[2000];

    int mode;

    /** The component the frames are shown on: the applet, or the canvas that hosts it. */
    Component canvas = this;

    private PixelBuffer buffer;

    static {
        for (int n = 0; n < bitMasks.length; n++) {
            bitMasks[n] = (int) ((1L << n + 1) - 1);
        }
    }

    static void sleep(long ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (InterruptedException e) {
        }
    }

    int getMode() {
        return mode;
    }

    @Override
    public void init() {
        ResourceLoader.applet = this;
        LocDefinition.game = this;
        AnimatedShape.game = this;
        ResourceLoader.start(InetAddress.getLoopbackAddress());
        buffer = new PixelBuffer(765, 503, this);
        ResourceSlot.init(64, new ResourceLoader());
    }

    @Override
    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        FrameLimiter limiter = new FrameLimiter();
        while (true) {
            processFrames(limiter.throttle(1, 20));
        }
    }

    // Advances the client by the given number of frames, then draws one.
    void processFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            cycle++;
            BufferRotator.rotateBuffers();
        }
        SoftwareCanvas.clear(0);
        ColorFade.applyFade();
        canvas.repaint();
    }

    @Override
    public void paint(Graphics graphics) {
        update(graphics);
    }

    @Override
    public void update(Graphics graphics) {
        if (buffer != null) {
            buffer.draw(graphics, 0, 0);
        }
    }
}
