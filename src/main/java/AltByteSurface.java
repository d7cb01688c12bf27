/**
 * Texture kind 3: one byte a pixel, stored column by column.
 */
final class AltByteSurface extends ByteSurface {

    AltByteSurface(int width, int height, BitReader reader) {
        super(width, height, reader, true);
    }
}
