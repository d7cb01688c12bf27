/**
 * Scrolls the pixels of a fixed list of textures by two rows per elapsed game cycle, wrapping rows
 * that run past the end back to the start. For each id, rotateBuffers fetches the slot and copies
 * its shifted pixels into a shared scratch array. It then installs that array on the texture,
 * keeps the texture's old array as the next scratch array, and asks Screen to refresh it.
 */
class BufferRotator {
    private static final int[] textureIds = new int[]{17, 34, 40};
    /**
     * Both scratch arrays hold 16384 entries, so any texture scrolled here must have at most that
     * many pixels; each call swaps them with a texture's own array.
     */
    private static byte[] byteBuffer = new byte[16384];
    private static int[] intBuffer = new int[16384];

    // Scrolls the pixels of each listed texture by two rows for each tick since its last scroll.
    static void rotateBuffers() {
        boolean normal = Config.state == 0;
        try {
            if (Screen.animationsDisabled) return;
            for (int index = 0; index < textureIds.length; ++index) {
                int id = textureIds[index];
                ResourceSlot slot = ResourceSlot.get(id);
                if (!normal) return;
                if (normal && slot instanceof TypeAWrapper) {
                    TypeAWrapper wrapper = (TypeAWrapper) slot;
                    // The & mask wrap relies on width * height being a power of two; a 128 x 128
                    // texture gives mask 16383.
                    int mask = wrapper.width * wrapper.height - 1;
                    // Two rows per cycle since the last scroll: width 128 with 3 elapsed cycles
                    // gives offset 768.
                    int offset = wrapper.width * (Game.cycle - wrapper.scrolledAt) * 2;
                    // Recording the cycle means the next call scrolls only by the cycles that pass
                    // after this one.
                    wrapper.scrolledAt = Game.cycle;
                    int[] tmp = wrapper.pixels;
                    int[] buf = intBuffer;

                    for (int i = 0; i <= mask; ++i) {
                        // This parses as (i - offset) & mask, so pixel i takes the pixel offset
                        // places earlier, and negative indices wrap to the end.
                        buf[i] = tmp[i - offset & mask];
                    }

                    wrapper.setPixels(buf);
                    // The texture's old array becomes the next scratch array, so no array is
                    // allocated per call.
                    intBuffer = tmp;
                    Screen.refreshTexture(id);
                } else if (normal && slot instanceof TypeBWrapper) {
                    TypeBWrapper wrapper = (TypeBWrapper) slot;
                    int mask = wrapper.width * wrapper.height - 1;
                    int offset = wrapper.width * (Game.cycle - wrapper.scrolledAt) * 2;
                    wrapper.scrolledAt = Game.cycle;
                    int[] tmp = wrapper.pixels;
                    int[] buf = intBuffer;

                    for (int i = 0; i <= mask; ++i) {
                        buf[i] = tmp[i - offset & mask];
                    }

                    wrapper.setPixels(buf);
                    intBuffer = tmp;
                    Screen.refreshTexture(id);
                } else if (slot instanceof ByteSurface || slot instanceof AltByteSurface) {
                    ByteSurface surface = (ByteSurface) slot;
                    int mask = surface.width * surface.height - 1;
                    int offset = surface.width * (Game.cycle - surface.scrolledAt) * 2;
                    surface.scrolledAt = Game.cycle;
                    byte[] tmp = surface.getPixels();
                    byte[] buf = byteBuffer;

                    for (int i = 0; i <= mask; ++i) {
                        buf[i] = tmp[i - offset & mask];
                    }

                    surface.setPixels(buf);
                    byteBuffer = tmp;
                    Screen.refreshTexture(id);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so textures later in the list are skipped on this call.
            e.printStackTrace();
        }
    }
}
