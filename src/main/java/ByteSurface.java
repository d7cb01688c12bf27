/**
 * Texture kind 0: one byte a pixel, stored row by row, or column by column when columns is set.
 * The pixels are kept row by row.
 */
class ByteSurface extends ResourceSlot {

    private byte[] pixels;

    ByteSurface(int primary, int secondary, BitReader reader, boolean columns) {
        super(primary, secondary);
        pixels = new byte[primary * secondary];
        for (int i = 0; i < pixels.length; i++) {
            int index = columns ? i / secondary + i % secondary * primary : i;
            pixels[index] = reader.readByte();
        }
    }

    byte[] getPixels() {
        return pixels;
    }

    void setPixels(byte[] pixels) {
        this.pixels = pixels;
    }
}
