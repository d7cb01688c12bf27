/*
 * Tests sprites loaded from PNG bytes, from a file and from an archive, then their drawing modes,
 * pixel edits, rotation and use as a drawing target. All drawing goes through the shared software
 * canvas, set up by the canvas test's helper. Each drawing test installs a small filled canvas,
 * draws, and compares the whole pixel array. Any value that differs from the fill therefore shows
 * exactly which pixels a call touched.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sprite2Test {

    /**
     * Two colours with no alpha bits, used by the rotation test; their per-channel average is
     * 0x200064, which the smooth case expects.
     */
    static final int A = 0x400000;
    static final int B = 0x0000C8;

    static Sprite2 sprite(int w, int h, int... pixels) {
        Sprite2 sprite = new Sprite2(w, h);
        System.arraycopy(pixels, 0, sprite.imagePixels, 0, pixels.length);
        return sprite;
    }

    static int[] canvas(int w, int h, int fill) {
        return SoftwareCanvasTest.canvas(w, h, fill);
    }

    @Test
    void spritesFromImageBytesAndFromAFileUnderTheDataFolder(@TempDir Path dir) throws Exception {
        BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF00FF);
        image.setRGB(1, 0, 0x00123456);
        image.setRGB(2, 0, 0xFF0000C8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // Decoding from bytes zeroes the opaque 0xFF00FF pixel but keeps the colour bits of the
        // pixel whose alpha is already 0.
        Sprite2 fromBytes = new Sprite2(png.toByteArray());
        assertEquals(3, fromBytes.imageWidth);
        assertArrayEquals(new int[] {0, 0x00123456, 0xFF0000C8}, fromBytes.imagePixels);

        String[] hidden = (String[]) TestData.field(Sprite2.class, "strings");
        // The file is written with the private suffix added, but the constructor below gets the
        // name without it. So the load only finds the file if the suffix is appended.
        Path file = dir.resolve("face.png" + hidden[2]);
        Files.write(file, png.toByteArray());
        // The parent of basePath plus a dummy name, made absolute, is the folder the relative path
        // below is measured from. It is created so that it exists when the load resolves the path.
        Path base = Paths.get(TestData.field(Sprite2.class, "basePath") + "x").toAbsolutePath().getParent();
        Files.createDirectories(base);
        Sprite2 fromFile = new Sprite2(base.relativize(dir.resolve("face.png")).toString());
        // Loaded from a file, the alpha-0 pixel is zeroed as well.
        assertArrayEquals(new int[] {0, 0, 0xFF0000C8}, fromFile.imagePixels);
    }

    @Test
    void archiveSpritesRowByRowAndColumnByColumn() throws Exception {
        byte[] index = TestData.out().u8(0, 0).u16(4, 3).u8(4)
                .u24(0xFF00FF).u24(0).u24(0x123456)
                .u8(1, 2).u16(3, 2).u8(0)
                .u8(0, 0).u16(3, 2).u8(1).toByteArray();
        byte[] data = TestData.out().u16(2)
                .u8(1, 2, 3, 0, 3, 2)
                .u8(1, 0, 2, 3, 3, 2).toByteArray();
        String[] hidden = (String[]) TestData.field(Sprite2.class, "strings");
        Archive archive = TestData.archiveOf("icons" + hidden[1], data, hidden[0], index);
        // palette 0 is empty, the key colour is keyed out and black becomes 1
        int[] picture = {0, 1, 0x123456, 0, 0x123456, 1};
        // After its leading word, the data holds palette indices for the 3-by-2 image. For sprite
        // 0 they run row by row: 1, 2, 3 then 0, 3, 2. For sprite 1 the same grid runs column by
        // column, with 1, 0 as column 0. The two index entries differ only in their offsets and
        // last byte.
        Sprite2 rows = new Sprite2(archive, "icons", 0);
        assertArrayEquals(picture, rows.imagePixels);
        assertArrayEquals(new int[] {4, 3, 1, 2, 3, 2},
                new int[] {rows.fullWidth, rows.fullHeight, rows.offsetX, rows.offsetY, rows.imageWidth, rows.imageHeight});
        assertArrayEquals(picture, new Sprite2(archive, "icons", 1).imagePixels);
    }

    @Test
    void plainDrawCopiesAllAndTransparentDrawSkipsEmptyPixels() {
        int[] pixels = canvas(6, 3, 9);
        Sprite2 sprite = sprite(5, 1, 1, 0, 2, -1, 3);
        // Both 0 and -1 are left undrawn here, so row 0 keeps the fill at columns 1 and 3.
        sprite.drawTransparent(0, 0);
        sprite.offsetX = 1;
        sprite.offsetY = 1;
        // With offset (1, 1), each plain draw starts one pixel right and down. The call at -4 is
        // cut on the left, leaving -1 and 3; the call at 3 is cut on the right, leaving 1 and 0.
        sprite.drawAt(0, 0);
        sprite.drawAt(-4, 1);
        sprite.drawAt(3, 1);
        assertArrayEquals(new int[] {
            1, 9, 2, 9, 3, 9,
            9, 1, 0, 2, -1, 3,
            -1, 3, 9, 9, 1, 0}, pixels);
    }

    @Test
    void alphaTintedAndMaskedDrawsBlend() {
        Sprite2 sprite = sprite(2, 1, 0x80FF0000, 0x00FFFFFF);
        int[] pixels = canvas(2, 1, 0x0000FF);
        // Alpha 0x80 gives each channel about half weight: 255 * 128 >> 8 = 127. The alpha-0 pixel
        // leaves the background as it was.
        sprite.draw(0, 0);
        assertArrayEquals(new int[] {0x7F007F, 0x0000FF}, pixels);
        pixels = canvas(2, 1, 0x0000FF);
        // The extra 128 halves the pixel's own 0x80 alpha to 64. Red becomes 255 * 64 >> 8 = 63
        // (0x3F) and blue becomes 255 * 192 >> 8 = 191 (0xBF).
        sprite.drawClipped(0, 0, 128);
        assertArrayEquals(new int[] {0x3F00BF, 0x0000FF}, pixels);
        pixels = canvas(2, 1, 0x0000FF);
        sprite(2, 1, 0x00FF00, 0).drawMasked(0, 0, 128);
        assertArrayEquals(new int[] {0x007F7F, 0x0000FF}, pixels);
    }

    @Test
    void outlinesAndShadow() {
        Sprite2 sprite = sprite(3, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0);
        sprite.addOutline(7);
        // Only the four side neighbours of the drawn pixel take the outline colour; the corners
        // stay empty.
        assertArrayEquals(new int[] {0, 7, 0, 7, 5, 7, 0, 7, 0}, sprite.imagePixels);
        sprite = sprite(3, 3, 5, 0, 0, 0, 0, 0, 0, 0, 0);
        sprite.fillEmptyPixels(7);
        // Only the centre, the one pixel off the sprite's border, is filled, although empty border
        // pixels exist too.
        assertArrayEquals(new int[] {5, 0, 0, 0, 7, 0, 0, 0, 0}, sprite.imagePixels);
        // a one-pixel border around the drawn pixels, none around white ones
        int[] pixels = canvas(5, 3, 9);
        sprite(3, 1, 5, 0, 0xFFFFFF).drawOutlined(1, 1, 7);
        assertArrayEquals(new int[] {
            9, 7, 9, 9, 9,
            7, 5, 7, 0xFFFFFF, 9,
            9, 7, 9, 9, 9}, pixels);
    }

    @Test
    void grayscaleClearAlphaExpandAndResize() {
        Sprite2 sprite = sprite(2, 1, 0x80102030, 0x7F123456);
        sprite.grayscale();
        // Grey is the mean of the three channels, with alpha kept: (0x12 + 0x34 + 0x56) / 3 =
        // 0x34.
        assertArrayEquals(new int[] {0x80202020, 0x7F343434}, sprite.imagePixels);
        sprite.clearAlpha(0x7F);
        assertArrayEquals(new int[] {0x80202020, 0}, sprite.imagePixels);

        Sprite2 part = sprite(1, 1, 5);
        part.fullWidth = 3;
        part.fullHeight = 2;
        part.offsetX = 1;
        part.offsetY = 1;
        part.expandToFullSize();
        int[] pixels = canvas(3, 2, 9);
        part.drawAt(0, 0);
        // After expanding, the sprite is full size, with its one pixel at (1, 1) and zeros
        // elsewhere. The plain draw copies those zeros over the fill.
        assertArrayEquals(new int[] {0, 0, 0, 0, 5, 0}, pixels);

        int[] opaque = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004};
        assertArrayEquals(opaque, Sprite2.resized(sprite(2, 2, opaque), 2, 2).imagePixels);
        assertArrayEquals(new int[] {opaque[0], opaque[0], opaque[1], opaque[1], opaque[2], opaque[2], opaque[3], opaque[3]},
                Sprite2.resized(sprite(2, 2, opaque), 4, 2).imagePixels);
        Sprite2 other = Sprite2.resized(sprite(2, 2, opaque), 3, 1);
        assertEquals(3, other.imagePixels.length);
        assertEquals(3, other.imageWidth);
    }

    @Test
    void drawRotatedTurnsAndFiltersWhenSmooth() {
        Sprite2 sprite = new Sprite2(8, 8);
        for (int i = 0; i < 64; i++) {
            sprite.imagePixels[i] = i % 8 < 4 ? A : B;
        }
        int[] pixels = canvas(4, 4, 0);
        int[] starts = new int[4];
        int[] widths = {4, 4, 4, 4};
        boolean smooth = Launcher.smoothRotation;
        try {
            Launcher.smoothRotation = false;
            sprite.drawRotated(4, 0, widths, 256, starts, 4, 0, 0, 4, 4);
            assertArrayEquals(new int[] {A, A, B, B}, Arrays.copyOf(pixels, 4));
            // a quarter turn: the left half comes on top
            sprite.drawRotated(4, 512, widths, 256, starts, 4, 0, 0, 4, 4);
            assertArrayEquals(new int[] {A, A, A, A}, Arrays.copyOfRange(pixels, 0, 4));
            assertArrayEquals(new int[] {B, B, B, B}, Arrays.copyOfRange(pixels, 12, 16));
            // half scale samples half pixels: nearest, then between the two nearest
            sprite.drawRotated(4, 0, widths, 128, starts, 4, 0, 0, 4, 4);
            assertArrayEquals(new int[] {A, A, B, B}, Arrays.copyOf(pixels, 4));
            Launcher.smoothRotation = true;
            sprite.drawRotated(4, 0, widths, 128, starts, 4, 0, 0, 4, 4);
            assertArrayEquals(new int[] {A, 0x200064, B, B}, Arrays.copyOf(pixels, 4));
        } finally {
            // The flag is static, so it is restored even when an assertion fails, leaving other
            // tests unaffected.
            Launcher.smoothRotation = smooth;
        }
    }

    @Test
    void makeTargetMakesTheSpriteTheTarget() {
        int[] pixels = canvas(4, 4, 0);
        Sprite2 sprite = new Sprite2(3, 2);
        // From here on, drawing goes into the sprite's pixels and depth array instead of the
        // canvas, whose pixels stay zero. The fill is clipped to the 3-by-2 sprite and covers only
        // indices 4 and 5.
        sprite.makeTarget();
        SoftwareCanvas.clear(5);
        SoftwareCanvas.fillRect(9, 1, 1, 6, 9);
        assertArrayEquals(new int[] {5, 5, 5, 5, 6, 6}, sprite.imagePixels);
        assertEquals(2.1474836E9f, sprite.depth[5]);
        assertArrayEquals(new int[16], pixels);
    }

    @Test
    void colorKeyFilterClearsTheAlphaOfTheKeyColour() throws Exception {
        BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFFFF00FF);
        image.setRGB(1, 0, 0x80FF00FF);
        image.setRGB(2, 0, 0xFFFF00FE);
        ColorKeyFilter filter = new ColorKeyFilter(new Color(255, 0, 255));
        Image keyed = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
        int[] pixels = new int[3];
        new PixelGrabber(keyed, 0, 0, 3, 1, pixels, 0, 3).grabPixels();
        // Both alphas of the exact key colour drop to 0 with the colour kept, while a colour one
        // blue step away stays opaque.
        assertArrayEquals(new int[] {0x00FF00FF, 0x00FF00FF, 0xFFFF00FE}, pixels);
    }
}
