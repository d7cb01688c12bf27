/**
 * Texture kind 0: one byte a pixel, stored row by row, or column by column when columns is set.
 * The pixels are kept row by row.
 */
class ByteSurface extends ResourceSlot {

    private byte[] pixels;

    ByteSurface(int width, int height, BitReader reader, boolean columns) {
        super(width, height);
        pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int index = columns ? i / height + i % height * width : i;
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
