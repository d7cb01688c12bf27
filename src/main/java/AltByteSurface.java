/**
 * Texture kind 3: one byte a pixel, stored column by column.
 */
final class AltByteSurface extends ByteSurface {

    AltByteSurface(int primary, int secondary, BitReader reader) {
        super(primary, secondary, reader, true);
    }
}
