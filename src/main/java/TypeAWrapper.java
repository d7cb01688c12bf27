/**
 * Texture kind 1: three bytes of RGB a pixel, row by row.
 */
final class TypeAWrapper extends ResourceSlot {

    int[] pixels;

    TypeAWrapper(int width, int height, BitReader reader) {
        super(width, height);
        pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = reader.readMedium();
        }
    }

    void setPixels(int[] pixels) {
        this.pixels = pixels;
    }
}
