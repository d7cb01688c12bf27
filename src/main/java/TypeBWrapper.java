/**
 * Texture kind 2: four bytes of ARGB a pixel, row by row.
 */
final class TypeBWrapper extends ResourceSlot {

    int[] pixels;

    TypeBWrapper(int width, int height, BitReader reader) {
        super(width, height);
        pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = reader.readInt();
        }
    }

    void setPixels(int[] pixels) {
        this.pixels = pixels;
    }
}
