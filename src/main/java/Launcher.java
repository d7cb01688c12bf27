import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * Starts the client as an applet host would, and holds the client's settings.
 */
public class Launcher {

    /** Fades far pixels toward the fog colour. */
    static boolean fadeEnabled = true;

    /** Blends an animation toward its next frame. */
    static boolean lowDetail = true;

    /** Adds the fall-back model to every player figure. */
    static boolean showFallback;

    /** Filters rotated sprites between the four nearest pixels. */
    static boolean smoothRotation;

    /**
     * @param args optionally the data folder, which holds the stored files and images
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            ResourceLoader.pathPrefix = args[0] + File.separator;
        }
        Game game = new Game();
        CanvasWrapper canvas = new CanvasWrapper(game);
        canvas.setSize(765, 503);
        game.canvas = canvas;
        Frame frame = new Frame();
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                System.exit(0);
            }
        });
        frame.setVisible(true);
        game.init();
        game.start();
    }
}
