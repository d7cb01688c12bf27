import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A canvas which can be wrapped around another object.
 */
public class CanvasWrapper extends Canvas {

	/**
	 * The target object of the wrapper.
	 */
	private Component target;

	@Override
	public void paint(Graphics graphics) {
		target.paint(graphics);
	}

	@Override
	public void update(Graphics graphics) {
		target.update(graphics);
	}

	/**
	 * Wraps the supplied target object with this canvas.
	 *
	 * @param target
	 *            The object to wrap this canvas around.
	 */
	CanvasWrapper(Component target) {
		this.target = target;
	}

}
