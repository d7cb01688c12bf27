import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * An image filter that defines a specified color as a transparent color value.
 */
final class ColorKeyFilter extends RGBImageFilter {

	/**
	 * The transparent color in the image.
	 */
	final Color color;

	/**
	 * The numerical transparent color value.
	 */
	public int transparentRgb;

	/**
	 * Creates a filter to a designated RGB color.
	 *
	 * @param color
	 *            The transparent color.
	 */
	ColorKeyFilter(Color color) {
		this.color = color;
		transparentRgb = this.color.getRGB() | 0xFF000000;
	}

	@Override
	public final int filterRGB(int x, int y, int rgb) {
		if ((rgb | 0xFF000000) == transparentRgb)
			return rgb & 0xFFFFFF;
		return rgb;
	}

}
