/**
 * Texture kind 1: three bytes of RGB a pixel, row by row.
 */
final class TypeAWrapper extends ResourceSlot {

    int[] pixels;

    TypeAWrapper(int primary, int secondary, BitReader reader) {
        super(primary, secondary);
        pixels = new int[primary * secondary];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = reader.readMedium();
        }
    }

    void setPixels(int[] pixels) {
        this.pixels = pixels;
    }
}
