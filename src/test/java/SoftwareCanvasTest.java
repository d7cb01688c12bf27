/*
 * Checks the static software canvas by pointing it at small int arrays, drawing lines, rectangles,
 * frames, blends and blurs, and comparing every pixel with a hand-written grid. The target buffers
 * and clip are shared static state, so each test first calls the helper to install fresh buffers
 * and reset the clip.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SoftwareCanvasTest {

    /** Makes a w-by-h canvas filled with one colour the current target, clip reset. */
    static int[] canvas(int w, int h, int fill) {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, fill);
        // The depth array is a new zeroed array of the same size. The returned pixel array is the
        // one the canvas now draws into, so tests read results straight from it.
        SoftwareCanvas.setBuffers(pixels, w, h, new float[w * h]);
        return pixels;
    }

    @Test
    void pixelBufferShowsWhatTheCanvasDrew() {
        PixelBuffer buffer = new PixelBuffer(4, 3, null);
        SoftwareCanvas.clear(0x112233);
        SoftwareCanvas.fillRect(1, 1, 2, 0xABCDEF, 2);
        BufferedImage shown = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = shown.getGraphics();
        buffer.draw(graphics, 0, 0);
        graphics.dispose();
        assertEquals(0x112233, shown.getRGB(1, 1) & 0xFFFFFF);
        assertEquals(0xABCDEF, shown.getRGB(2, 1) & 0xFFFFFF);
        assertEquals(0xABCDEF, shown.getRGB(3, 1) & 0xFFFFFF);
        // Index 11 is the bottom-right pixel of the 4-by-3 buffer, which the fill does not cover,
        // so this checks the depth left there by the clear.
        assertEquals(2.1474836E9f, SoftwareCanvas.depthBuffer[11]);
    }

    @Test
    void linesRectanglesAndBorders() {
        int[] pixels = canvas(5, 5, 0);
        SoftwareCanvas.drawRectBorder(0, 5, 5, 1, 0);
        SoftwareCanvas.fillRect(2, 1, 1, 2, 3);
        SoftwareCanvas.drawHLine(3, 3, 2, 1);
        // down the column from (3, 2): the mended fault drew along row 2 instead
        SoftwareCanvas.drawVLine(3, 2, 2, 4);
        assertArrayEquals(new int[] {
            1, 1, 1, 1, 1,
            1, 2, 2, 2, 1,
            1, 2, 2, 4, 1,
            1, 3, 3, 4, 1,
            1, 1, 1, 1, 1}, pixels);
    }

    @Test
    void blendedFrameAndRectangleBlendEachPixelOnce() {
        int[] pixels = canvas(5, 5, 0x28F028);
        // Frame and rectangle together cover exactly the top-left 4-by-4 block: the frame its edge
        // and the rectangle its 2-by-2 inside. A pixel blended twice would drift further toward
        // the colour and fail. For red: (200 * 64 + 40 * 192) >> 8 = 80, or 0x50.
        SoftwareCanvas.drawFrame(0, 4, 64, 0xC80064, 4, 0);
        SoftwareCanvas.blendRect(1, 1, 2, 2, 0xC80064, 64);
        // each channel: (colour * 64 + background * 192) >> 8
        for (int i = 0; i < 25; i++) {
            boolean covered = i % 5 < 4 && i / 5 < 4;
            assertEquals(covered ? 0x50B437 : 0x28F028, pixels[i], "pixel " + i);
        }
    }

    @Test
    void blurKeepsFlatColourFlatSpreadsLightAndMakesPixelsOpaque() {
        for (int passes : new int[] {0, 3}) { // one box blur, then the stack blur
            int[] pixels = canvas(5, 5, 0x336699);
            SoftwareCanvas.drawBlurredRect(1, 1, 3, 3, 2, passes);
            for (int i = 0; i < 25; i++) {
                // The blur sets alpha to 0xFF on every pixel it writes, while pixels outside the
                // rectangle keep their zero alpha.
                boolean inside = i % 5 >= 1 && i % 5 <= 3 && i / 5 >= 1 && i / 5 <= 3;
                assertEquals(inside ? 0xFF336699 : 0x336699, pixels[i], "pixel " + i);
            }
            pixels = canvas(5, 5, 0);
            pixels[12] = 0xFFFFFF;
            SoftwareCanvas.drawBlurredRect(0, 0, 5, 5, 1, passes);
            // box: 255 / 3 / 3; stack: weights 1, 2, 1 across and down
            assertEquals(passes == 0 ? 0xFF1C1C1C : 0xFF3F3F3F, pixels[12]);
            assertEquals(passes == 0 ? 0xFF1C1C1C : 0xFF0F0F0F, pixels[18]);
            assertEquals(0xFF000000, pixels[0]);
        }
    }

    @Test
    void clipCutsSpansAndDropsWhatLiesOutside() {
        int[] pixels = canvas(6, 6, 0);
        SoftwareCanvas.setClip(1, 1, 5, 5);
        // The clip covers rows and columns 1 to 4, and its far edge is exclusive. So row 5 and
        // column 5 get nothing, just as row 0 and column 0 do.
        SoftwareCanvas.drawHLine(0, 7, 6, 0);
        SoftwareCanvas.drawHLine(5, 7, 6, 0);
        SoftwareCanvas.drawVLine(0, 0, 6, 7);
        SoftwareCanvas.drawVLine(5, 0, 6, 7);
        SoftwareCanvas.fillRect(2, -4, 0, 7, 6);
        SoftwareCanvas.fillRect(6, 0, 5, 7, 3);
        SoftwareCanvas.blendRect(-4, 0, 3, 6, 0xFFFFFF, 128);
        SoftwareCanvas.blendRect(0, 5, 6, 3, 0xFFFFFF, 128);
        assertArrayEquals(new int[36], pixels);

        SoftwareCanvas.drawHLine(2, 1, 10, -3);
        SoftwareCanvas.drawVLine(3, -3, 10, 2);
        int[] want = new int[36];
        for (int i = 1; i < 5; i++) {
            want[i + 2 * 6] = 1;
        }
        for (int i = 1; i < 5; i++) {
            want[3 + i * 6] = 2;
        }
        assertArrayEquals(want, pixels);

        // clipped away on both axes, the width and height are both negative
        SoftwareCanvas.drawBlurredRect(-4, -4, 3, 3, 1, 0);
        SoftwareCanvas.drawBlurredRect(7, 7, 2, 2, 1, 3);
        assertArrayEquals(want, pixels);

        // the clip is kept within the buffer
        SoftwareCanvas.setClip(-3, -3, 99, 99);
        SoftwareCanvas.fillRect(99, -9, -9, 5, 99);
        int[] full = new int[36];
        Arrays.fill(full, 5);
        assertArrayEquals(full, pixels);
    }
}
