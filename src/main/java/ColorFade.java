/**
 * Fades the software canvas toward targetColor by depth when Launcher.fadeEnabled is set.
 * applyFade turns each pixel's depth buffer value into a fraction from 0 to 1 and blend mixes that
 * pixel toward the target colour by that fraction, one channel at a time.
 */
public class ColorFade {

    public static int targetColor = 13025190;

    private static int rangeStart = 2000;
    private static int rangeEnd = 3000;

    public static void applyFade() {
        int span = Launcher.fadeEnabled ? 1 : 0;
        if (Config.state == 0) {
            if (span == 0) {
                return;
            }
            span = rangeEnd - rangeStart;
        }
        final float range = span;
        for (int i = 0; i < SoftwareCanvas.depthBuffer.length; ++i) {
            // The fraction is 256 * (depth - rangeStart) / 250 / (rangeEnd - rangeStart), clamped
            // to 0..1; a depth of 2500 gives 128000 / 250 / 1000 = 0.512.
            final float scaled = SoftwareCanvas.depthBuffer[i] * 256.0f;
            final float shifted = scaled - (rangeStart << 8);
            final float distance = shifted / 250.0f;
            final float ratio = distance / range;
            final float clamped = Math.max(ratio, 0.0f);
            final float amount = Math.min(1.0f, clamped);
            SoftwareCanvas.pixels[i] = blend(SoftwareCanvas.pixels[i], targetColor, amount);
            if (Config.state != 0) {
                break;
            }
        }
    }

    /**
     * Mixes each 8-bit channel linearly and truncates; a target of 0.5 between 0x000000 and
     * 0xFFFFFF gives 127 per channel, which is 0x7F7F7F.
     */
    public static int blend(final int color1, final int color2, final float target) {
        final int r1;
        if (Config.state == 0) {
            // Targets at or beyond the ends return an input colour unchanged, which also skips the
            // channel work.
            if (target >= 1.0f) {
                return color2;
            }
            if (target <= 0.0f) {
                return color1;
            }
            r1 = color1 >> 16 & 0xFF;
        } else {
            r1 = target > 1.0f ? 1 : target == 1.0f ? 0 : -1;
        }
        final int g1 = color1 >> 8 & 0xFF;
        final int b1 = color1 & 0xFF;
        final int r2 = color2 >> 16 & 0xFF;
        final int g2 = color2 >> 8 & 0xFF;
        final int b2 = color2 & 0xFF;
        final int r3 = (int)(r1 + (r2 - r1) * target);
        final int g3 = (int)(g1 + (g2 - g1) * target);
        final int b3 = (int)(b1 + (b2 - b1) * target);
        return (r3 << 16) + (g3 << 8) + b3;
    }
}
