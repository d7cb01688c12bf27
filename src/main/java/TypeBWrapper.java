/**
 * Texture kind 2: four bytes of ARGB a pixel, row by row.
 */
final class TypeBWrapper extends ResourceSlot {

    int[] pixels;

    TypeBWrapper(int primary, int secondary, BitReader reader) {
        super(primary, secondary);
        pixels = new int[primary * secondary];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = reader.readInt();
        }
    }

    void setPixels(int[] pixels) {
        this.pixels = pixels;
    }
}
