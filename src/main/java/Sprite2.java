/*
 * Holds a sprite as a row-major array of ARGB ints and draws it into the pixel buffer and clip
 * rectangle inherited from SoftwareCanvas. Constructors fill that array from an image file,
 * encoded image bytes, a palette-indexed archive entry or a blank size. Each draw method first
 * clips the sprite's rectangle against clipTop, clipBottom, clipLeft and clipRight, which gives a
 * start index, a row width and height, and per-row strides. It then hands these to a row loop that
 * copies, skips or blends pixels. A pixel value of 0 means empty to the skipping, blending and
 * outline methods, so loaders turn key-coloured pixels into 0 before any drawing.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

/**
 * Besides drawing, instances can be resized, outlined, turned to grey, expanded to their full
 * logical size, or passed to setBuffers so other code renders into them.
 */
public class Sprite2 extends SoftwareCanvas {

    /**
     * Size of the stored pixel array; imagePixels holds imageWidth * imageHeight values indexed x
     * + y * imageWidth.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * ARGB pixels; 0 is treated as empty by the transparent, masked and outline routines.
     */
    int[] imagePixels;
    /**
     * Per-pixel float buffer, allocated only by the width/height constructor and passed on by
     * makeTarget.
     */
    float[] depth;
    /**
     * Position of the stored pixels inside the fullWidth x fullHeight area; every draw method adds
     * it to the requested position.
     */
    int offsetX;
    int offsetY;
    /**
     * Logical size of the sprite, which can be larger than the stored pixels when an archive
     * sprite is trimmed.
     */
    int fullWidth;
    int fullHeight;
    /**
     * Directory prefix for file-loaded images, built once in the static block from
     * ResourceLoader.pathPrefix.
     */
    private static final String basePath;
    /**
     * Names and messages used by the constructors; indexes 0 to 4 are read by the archive, file
     * and component loaders.
     */
    private static final String[] strings;

    static {
        // Each entry is passed through decode before use, so the stored literals are not the
        // runtime values.
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
        basePath = new StringBuilder().append(ResourceLoader.pathPrefix).append(decode("")).toString();
    }

    /**
     * XORs each character with a key chosen by its index modulo 5, repeating the same five keys
     * along the string, and interns the result so equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // An empty input skips the loop and yields an empty interned string.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Leaves every field at its default; resized fills the fields in afterwards.
     */
    public Sprite2() {
    }

    /**
     * Creates a blank, fully empty sprite of the given size with a matching depth buffer, ready
     * for makeTarget.
     */
    Sprite2(int spriteWidth, int spriteHeight) {
        imagePixels = new int[spriteWidth * spriteHeight];
        depth = new float[spriteWidth * spriteHeight];
        fullWidth = spriteWidth;
        imageWidth = spriteWidth;
        fullHeight = spriteHeight;
        imageHeight = spriteHeight;
        // Full size equals stored size and the offsets are zero, so draw positions refer directly
        // to the top-left pixel.
        offsetX = offsetY = 0;
    }

    /**
     * Loads a fixed image file from basePath and blocks until it is loaded, using the component as
     * the MediaTracker's image observer.
     */
    Sprite2(byte[] ignored, Component component) {
        try {
            Image image = Toolkit.getDefaultToolkit().getImage(new StringBuilder().append(basePath).append(strings[3])
                    .toString());
            MediaTracker mediatracker = new MediaTracker(component);
            mediatracker.addImage(image, 0);
            // waitForAll blocks until the tracked image finishes loading, so the width and height
            // read next are known.
            mediatracker.waitForAll();
            imageWidth = image.getWidth(component);
            imageHeight = image.getHeight(component);
            fullWidth = imageWidth;
            fullHeight = imageHeight;
            offsetX = offsetY = 0;
            imagePixels = new int[imageWidth * imageHeight];
            // PixelGrabber converts the image into default ARGB ints, one scanline of imageWidth
            // values per row.
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, imagePixels, 0, imageWidth);
            pixelgrabber.grabPixels();
        } catch (Exception exception) {
            System.out.println(strings[4]);
        }
    }

    /**
     * Loads basePath + name + a fixed suffix through ImageIcon, which waits for the image to load
     * before the size is read.
     */
    Sprite2(String name) {
        try {
            Image image = Toolkit.getDefaultToolkit().getImage(new StringBuilder().append(basePath).append(name).append(strings[2])
                    .toString());
            ImageIcon imageicon = new ImageIcon(image);
            imageWidth = imageicon.getIconWidth();
            imageHeight = imageicon.getIconHeight();
            fullWidth = imageWidth;
            fullHeight = imageHeight;
            offsetX = offsetY = 0;
            imagePixels = new int[imageWidth * imageHeight];
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, imagePixels, 0, imageWidth);
            pixelgrabber.grabPixels();
            image = null;
            // The colour key (255, 0, 255) runs first, then clearAlpha(0) also empties every pixel
            // whose alpha byte is 0.
            makeColorTransparent(255, 0, 255);
            clearAlpha(0);
        } catch (Exception exception) {
        }
    }

    /**
     * Decodes sprite number spriteIndex from an archive group. The data entry (name plus a suffix)
     * holds palette indexes, and the shared index entry holds sizes, the palette and a header per
     * sprite.
     */
    Sprite2(Archive archive, String name, int spriteIndex) {
        // The loops below run their usual bounds when Config.state is zero; the checks against it
        // inside them take other exits.
        int state = Config.state;
        BitReader data = new BitReader(archive.getEntry(new StringBuilder().append(name).append(strings[1])
                .toString()));
        BitReader index = new BitReader(archive.getEntry(strings[0]));
        // The first unsigned short of the data entry is this group's byte position in the index
        // entry.
        index.position = data.readUnsignedShort();
        fullWidth = index.readUnsignedShort();
        fullHeight = index.readUnsignedShort();
        // Palette entry 0 is never read and stays 0, so data byte 0 always produces an empty
        // pixel. Entries 1 to paletteSize - 1 come from 24-bit values.
        int paletteSize = index.readUnsignedByte();
        int[] palette = new int[paletteSize];
        for (int entry = 0; (state != 0) || (entry < paletteSize - 1); entry++) {
            palette[entry + 1] = index.readMedium();
            // A stored colour of 0 is changed to 1 so that black does not become empty in the
            // routines that treat 0 as empty.
            if (state == 0 && palette[entry + 1] == 0) {
                palette[entry + 1] = 1;
            }
            if (state != 0) {
                break;
            }
        }
        // Skips the sprites before spriteIndex. Each header is 2 offset bytes, a 2-byte width, a
        // 2-byte height and a layout byte, and the data advances by width * height bytes. For
        // example, spriteIndex 2 with earlier sprites of 4x3 and 5x2 advances data by 12 + 10 =
        // 22.
        for (int skipped = 0; (state != 0) || (skipped < spriteIndex); skipped++) {
            index.position += 2;
            // The two reads run left to right, width then height, so the index position lands on
            // the layout byte skipped next.
            data.position += index.readUnsignedShort() * index.readUnsignedShort();
            index.position++;
            if (state != 0) {
                break;
            }
        }
        // The current sprite's header supplies its offset inside the full size, its stored size
        // and its layout byte.
        offsetX = index.readUnsignedByte();
        offsetY = index.readUnsignedByte();
        imageWidth = index.readUnsignedShort();
        imageHeight = index.readUnsignedShort();
        int layout = index.readUnsignedByte();
        int pixelCount = imageWidth * imageHeight;
        imagePixels = new int[pixelCount];
        // Layout 0 stores pixels row by row in the same order as imagePixels.
        if ((state != 0) || (layout == 0)) {
            for (int p = 0; (state != 0) || (p < pixelCount); p++) {
                imagePixels[p] = palette[data.readUnsignedByte()];
                if (state != 0) {
                    return;
                }
                if (state != 0) {
                    break;
                }
            }
            makeColorTransparent(255, 0, 255);
        } else if (layout != 1) {
            makeColorTransparent(255, 0, 255);
        } else {
            // Layout 1 stores pixels column by column, so the outer loop walks x and each byte is
            // written at x + y * imageWidth.
            for (int x = 0; (state != 0) || (x < imageWidth); x++) {
                if (state != 0) {
                    return;
                }
                for (int y = 0; (state != 0) || (y < imageHeight); y++) {
                    imagePixels[x + y * imageWidth] = palette[data.readUnsignedByte()];
                    if (state != 0) {
                        break;
                    }
                }
                if (state != 0) {
                    break;
                }
            }
            makeColorTransparent(255, 0, 255);
        }
    }

    /**
     * Builds a sprite from encoded image bytes such as a file's contents, applying only the (255,
     * 0, 255) colour key. On failure the fields keep the values set so far.
     */
    Sprite2(byte[] imageData) {
        try {
            Image image = Toolkit.getDefaultToolkit().createImage(imageData);
            ImageIcon imageicon = new ImageIcon(image);
            imageWidth = imageicon.getIconWidth();
            imageHeight = imageicon.getIconHeight();
            fullWidth = imageWidth;
            fullHeight = imageHeight;
            offsetX = offsetY = 0;
            imagePixels = new int[imageWidth * imageHeight];
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, imagePixels, 0, imageWidth);
            pixelgrabber.grabPixels();
            image = null;
            makeColorTransparent(255, 0, 255);
        } catch (Exception exception) {
        }
    }

    /**
     * Returns a new sprite scaled to newWidth x newHeight through AWT's getScaledInstance, or null
     * on any exception. Offsets stay 0 and depth stays null, and the source is not changed.
     */
    static Sprite2 resized(Sprite2 source, int newWidth, int newHeight) {
        try {
            Sprite2 resizedSprite = new Sprite2();
            Image image = toImage(source.imagePixels, source.imageWidth, source.imageHeight).getScaledInstance(newWidth, newHeight, Image.SCALE_DEFAULT);
            resizedSprite.imageWidth = newWidth;
            resizedSprite.imageHeight = newHeight;
            resizedSprite.fullWidth = resizedSprite.imageWidth;
            resizedSprite.fullHeight = resizedSprite.imageHeight;
            resizedSprite.imagePixels = new int[resizedSprite.imageWidth * resizedSprite.imageHeight];
            // Grabbing pixels forces the scaled image to be produced, filling the new array in
            // ARGB.
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, resizedSprite.imageWidth, resizedSprite.imageHeight, resizedSprite.imagePixels, 0, resizedSprite.imageWidth);
            pixelgrabber.grabPixels();
            image = null;
            return resizedSprite;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Wraps an ARGB array in an AWT image without copying rows; scanline length equals imageWidth.
     */
    private static Image toImage(int[] data, int imageWidth, int imageHeight) {
        MemoryImageSource memImg = new MemoryImageSource(imageWidth, imageHeight, data, 0, imageWidth);
        return Toolkit.getDefaultToolkit().createImage(memImg);
    }

    /**
     * Draws rows by per-pixel source alpha. Counters run from -h and -w up to 0, and after each
     * row both offsets jump by their strides to the next row's start.
     */
    private static final void blitAlpha(int[] dstPix, int[] srcPix, int srcOff, int dstOff, int w, int h, int dstStride, int srcStride) {
        int state = Config.state;
        int i = -h;
        while (i < 0) {
            for (int j = -w; j < 0; j++) {
                int srcPx = srcPix[srcOff++];
                int alpha = srcPx >>> 24;
                // A source alpha of 0 leaves the destination pixel as it is.
                if (alpha == 0) {
                    dstOff++;
                } else {
                    // The source weight is alpha and the destination weight is 256 - alpha, so
                    // alpha 255 still keeps 1/256 of the destination.
                    int invAlpha = 256 - alpha;
                    int pixel = dstPix[dstOff];
                    // Red and blue are blended together in one multiply through the 0xff00ff mask
                    // and green separately, then >>> 8 divides by 256. For example, alpha 128 with
                    // source red 200 and destination red 100 gives (200*128 + 100*128) >> 8 = 150.
                    // The written alpha byte is always 0.
                    dstPix[dstOff++] = ((((srcPx & 0xff00ff) * alpha + (pixel & 0xff00ff) * invAlpha) & ~0xff00ff) + (((srcPx & 0xff00) * alpha + (pixel & 0xff00) * invAlpha) & 0xff0000)) >>> 8;
                }
                if (state != 0) {
                    break;
                }
            }
            dstOff += dstStride;
            srcOff += srcStride;
            i++;
            if (state != 0) {
                return;
            }
        }

    }

    /**
     * Clips like draw, then blends with each pixel's own alpha scaled by the alpha argument
     * through blendRowsTinted.
     */
    void drawClipped(int dx, int dy, int alpha) {
        int state = Config.state;
        int xOff = dx + offsetX;
        int yOff = dy + offsetY;
        int dstIdx = xOff + yOff * width;
        int srcIdx = 0;
        int rh = imageHeight;
        int rw = imageWidth;
        // Extra values skipped after each copied row, on top of the row width, to reach the next
        // row start; it starts as width - imageWidth.
        int dstStride = width - rw;
        int srcStride = 0;

        // Rows above clipTop are dropped by moving both start indexes down. For example, yOff -2
        // with clipTop 0 removes 2 rows, adds 2 * imageWidth to srcIdx and 2 * width to dstIdx.
        if ((state != 0) || (yOff < clipTop)) {
            int cut = clipTop - yOff;
            rh -= cut;
            yOff = clipTop;
            srcIdx += cut * rw;
            dstIdx += cut * width;
        }
        if ((state != 0) || (yOff + rh > clipBottom)) {
            rh -= yOff + rh - clipBottom;
        }
        // Columns left of clipLeft are skipped on every row, so the cut also goes into both
        // strides. For example, a 10-wide sprite at xOff -3 draws 7 columns from source column 3,
        // with srcStride 3.
        if ((state != 0) || (xOff < clipLeft)) {
            int cut = clipLeft - xOff;
            rw -= cut;
            xOff = clipLeft;
            srcIdx += cut;
            dstIdx += cut;
            srcStride += cut;
            dstStride += cut;
        }
        if ((state != 0) || (xOff + rw > clipRight)) {
            int cut = xOff + rw - clipRight;
            rw -= cut;
            srcStride += cut;
            dstStride += cut;
        }
        // Nothing is drawn when clipping leaves zero or negative width or height.
        if ((state != 0) || ((rw > 0) && (rh > 0))) {
            blendRowsTinted(pixels, imagePixels, srcIdx, dstIdx, rw, rh, dstStride, srcStride, alpha);
        }
    }

    /**
     * Draws the sprite blended by each pixel's own alpha through blitAlpha, after the same
     * clipping as the other draw methods.
     */
    void draw(int dx, int dy) {
        int state = Config.state;
        int xOff = dx + offsetX;
        int yOff = dy + offsetY;
        int dstIdx = xOff + yOff * width;
        int srcIdx = 0;
        int rh = imageHeight;
        int rw = imageWidth;
        int dstStride = width - rw;
        int srcStride = 0;

        if ((state != 0) || (yOff < clipTop)) {
            int cut = clipTop - yOff;
            rh -= cut;
            yOff = clipTop;
            srcIdx += cut * rw;
            dstIdx += cut * width;
        }
        if ((state != 0) || (yOff + rh > clipBottom)) {
            rh -= yOff + rh - clipBottom;
        }
        if ((state != 0) || (xOff < clipLeft)) {
            int cut = clipLeft - xOff;
            rw -= cut;
            xOff = clipLeft;
            srcIdx += cut;
            dstIdx += cut;
            srcStride += cut;
            dstStride += cut;
        }
        if ((state != 0) || (xOff + rw > clipRight)) {
            int cut = xOff + rw - clipRight;
            rw -= cut;
            srcStride += cut;
            dstStride += cut;
        }
        if ((state != 0) || ((rw > 0) && (rh > 0))) {
            blitAlpha(pixels, imagePixels, srcIdx, dstIdx, rw, rh, dstStride, srcStride);
        }
    }

    /**
     * Like blitAlpha, but the source alpha is first scaled by alpha / 256. Pixels with alpha 0 are
     * not skipped, and they blend with weight 0.
     */
    private void blendRowsTinted(int[] dstPix, int[] srcPix, int srcOff, int dstOff,
            int dstW, int dstH, int dstStride, int srcStride, int alpha) {
        int state = Config.state;
        int i = -dstH;

        while (i < 0) {
            for (int j = -dstW; j < 0; j++) {
                // For example, source alpha 200 with alpha 128 gives (200 * 128) >> 8 = 100, and
                // invAlpha 156.
                int srcAlpha = ((srcPix[srcOff] >>> 24) * alpha) >> 8;
                int invAlpha = 256 - srcAlpha;
                int p1 = srcPix[srcOff++];
                int p2 = dstPix[dstOff];
                dstPix[dstOff++] = ((((p1 & 0xff00ff) * srcAlpha
                        + (p2 & 0xff00ff) * invAlpha) & ~0xff00ff)
                        + (((p1 & 0xff00) * srcAlpha
                        + (p2 & 0xff00) * invAlpha) & 0xff0000)) >>> 8;
                if (state != 0) {
                    break;
                }
            }

            dstOff += dstStride;
            srcOff += srcStride;
            i++;

            if (state != 0) {
                return;
            }
        }

    }

    /**
     * Copies the clipped sprite opaquely through copyRows, including empty 0 pixels.
     */
    void drawAt(int x, int y) {
        int state = Config.state;
        int dstX = x + offsetX;
        int dstY = y + offsetY;
        int dstIndex = dstX + dstY * width;
        int srcIndex = 0;
        int srcHeight = imageHeight;
        int srcWidth = imageWidth;
        int dstStride = width - srcWidth;
        int srcStride = 0;

        if ((state != 0) || (dstY < clipTop)) {
            int delta = clipTop - dstY;
            srcHeight -= delta;
            dstY = clipTop;
            srcIndex += delta * srcWidth;
            dstIndex += delta * width;
        }

        if ((state != 0) || (dstY + srcHeight > clipBottom)) {
            srcHeight -= dstY + srcHeight - clipBottom;
        }

        if ((state != 0) || (dstX < clipLeft)) {
            int delta = clipLeft - dstX;
            srcWidth -= delta;
            dstX = clipLeft;
            srcIndex += delta;
            dstIndex += delta;
            srcStride += delta;
            dstStride += delta;
        }

        if ((state != 0) || (dstX + srcWidth > clipRight)) {
            int delta = dstX + srcWidth - clipRight;
            srcWidth -= delta;
            srcStride += delta;
            dstStride += delta;
        }

        if ((state != 0) || ((srcWidth > 0) && (srcHeight > 0))) {
            copyRows(dstIndex, srcWidth, srcHeight, srcStride, srcIndex,
                    dstStride, imagePixels, pixels);
        }
    }

    /**
     * Opaque row copy unrolled by four. For w = 10, unrolled is -2 and remainder is -2, so each
     * row does two groups of four copies and then two single copies before the strides are added.
     */
    private void copyRows(int dstPos, int w, int h, int srcStride,
            int srcPos, int dstStride, int[] src, int[] dst) {
        int state = Config.state;
        int unrolled = -(w >> 2);
        int remainder = -(w & 3);
        int i = -h;

        while (i < 0) {
            int j = unrolled;

            // When j reaches 0, control falls through to the remainder loop. That loop adds the
            // strides and moves to the next row, then the final break returns to the row test.
            while (true) {
                if (j < 0) {
                    dst[dstPos++] = src[srcPos++];
                    dst[dstPos++] = src[srcPos++];
                    dst[dstPos++] = src[srcPos++];
                    dst[dstPos++] = src[srcPos++];
                    j++;

                    if (state != 0) {
                        break;
                    }

                    if (state == 0) {
                        continue;
                    }
                }

                int k = remainder;

                while (true) {
                    if (k < 0) {
                        dst[dstPos++] = src[srcPos++];
                        k++;

                        if (state != 0) {
                            break;
                        }

                        if (state == 0) {
                            continue;
                        }
                    }

                    dstPos += dstStride;
                    srcPos += srcStride;
                    i++;
                    break;
                }

                if (state != 0) {
                    return;
                }

                break;
            }
        }

    }

    /**
     * Clips like draw, then copies through copyRowsTransparent, so 0 and -1 source pixels leave
     * the destination visible.
     */
    void drawTransparent(int x, int y) {
        int state = Config.state;
        int startX = x + offsetX;
        int startY = y + offsetY;
        int startPos = startX + startY * width;
        int srcPos = 0;
        int rh = imageHeight;
        int rw = imageWidth;
        int dstStride = width - rw;
        int srcStride = 0;
        if ((state != 0) || (startY < clipTop)) {
            int skip = clipTop - startY;
            rh -= skip;
            startY = clipTop;
            srcPos += skip * rw;
            startPos += skip * width;
        }
        if ((state != 0) || (startY + rh > clipBottom)) {
            int overflow = startY + rh - clipBottom;
            rh -= overflow;
        }
        if ((state != 0) || (startX < clipLeft)) {
            int skip = clipLeft - startX;
            rw -= skip;
            startX = clipLeft;
            srcPos += skip;
            startPos += skip;
            srcStride += skip;
            dstStride += skip;
        }
        if ((state != 0) || (startX + rw > clipRight)) {
            int overflow = startX + rw - clipRight;
            rw -= overflow;
            srcStride += overflow;
            dstStride += overflow;
        }
        if ((rw > 0 && rh > 0) || state != 0) {
            copyRowsTransparent(pixels, imagePixels, startPos, srcPos, rw, rh, dstStride, srcStride);
        }
    }

    // copies pixels, leaving the destination untouched where the source is 0 or -1
    private void copyRowsTransparent(int[] dst, int[] src, int dstPos, int srcPos, int w, int h, int dstStride, int srcStride) {
        int state = Config.state;
        // Each row runs w >> 2 four-pixel groups, then w & 3 single pixels. Every source pixel
        // always advances both positions, whether or not it is written.
        int unrolled = -(w >> 2);
        int remainder = -(w & 3);
        int row = -h;
        while (row < 0) {
            for (int j = unrolled; j < 0; j++) {
                int pixel = src[srcPos++];
                if ((state != 0) || (pixel != 0)) {
                    if ((state != 0) || (pixel != -1)) {
                        dst[dstPos++] = pixel;
                        if (state != 0) {
                            dstPos++;
                        }
                    } else {
                        dstPos++;
                    }
                } else {
                    dstPos++;
                }
                pixel = src[srcPos++];
                if ((state != 0) || (pixel != 0)) {
                    if ((state != 0) || (pixel != -1)) {
                        dst[dstPos++] = pixel;
                        if (state != 0) {
                            dstPos++;
                        }
                    } else {
                        dstPos++;
                    }
                } else {
                    dstPos++;
                }
                pixel = src[srcPos++];
                if ((state != 0) || (pixel != 0)) {
                    if ((state != 0) || (pixel != -1)) {
                        dst[dstPos++] = pixel;
                        if (state != 0) {
                            dstPos++;
                        }
                    } else {
                        dstPos++;
                    }
                } else {
                    dstPos++;
                }
                pixel = src[srcPos++];
                if ((state != 0) || (pixel != 0)) {
                    if ((state != 0) || (pixel != -1)) {
                        dst[dstPos++] = pixel;
                        if (state != 0) {
                            dstPos++;
                        }
                    } else {
                        dstPos++;
                    }
                } else {
                    dstPos++;
                }
                if (state != 0) {
                    break;
                }
            }
            for (int k = remainder; k < 0; k++) {
                int pixel = src[srcPos++];
                if ((state != 0) || (pixel != 0)) {
                    if ((state != 0) || (pixel != -1)) {
                        dst[dstPos++] = pixel;
                        if (state != 0) {
                            dstPos++;
                        }
                    } else {
                        dstPos++;
                    }
                } else {
                    dstPos++;
                }
                if (state != 0) {
                    break;
                }
            }
            dstPos += dstStride;
            srcPos += srcStride;
            row++;
            if (state != 0) {
                return;
            }
        }

    }

    /**
     * Blends non-zero source pixels with a fixed weight: alpha for the source and 256 - alpha for
     * the destination. For example, alpha 64 with source green 255 and destination green 0 gives
     * green 63.
     */
    private void blendRowsConstant(int srcPos, int w, int[] dst, int[] src, int srcStride, int h,
            int dstStride, int alpha, int dstPos) {
        int state = Config.state;
        int invAlpha = 256 - alpha;
        int row = -h;
        while (row < 0) {
            for (int col = -w; col < 0; col++) {
                int srcPx = src[srcPos++];
                // Only the value 0 counts as empty here, so the source's own alpha byte is
                // ignored.
                if (srcPx == 0) {
                    dstPos++;
                } else {
                    int dstPx = dst[dstPos];
                    dst[dstPos++] = ((((srcPx & 0xff00ff) * alpha
                            + (dstPx & 0xff00ff) * invAlpha) & ~0xff00ff)
                            + (((srcPx & 0xff00) * alpha
                            + (dstPx & 0xff00) * invAlpha) & 0xff0000))
                            >> 8;
                }
                if (state != 0) {
                    break;
                }
            }
            dstPos += dstStride;
            srcPos += srcStride;
            row++;
            if (state != 0) {
                return;
            }
        }

    }

    /**
     * Compares only the low 24 RGB bits, so a key-coloured pixel becomes 0 whatever its alpha.
     */
    private void makeColorTransparent(int red, int green, int blue) {
        int state = Config.state;
        int i = 0;
        while (i < imagePixels.length) {
            if ((imagePixels[i] >> 16 & 0xff) == red
                    && (imagePixels[i] >> 8 & 0xff) == green
                    && (imagePixels[i] & 0xff) == blue) {
                imagePixels[i] = 0;
            }
            i++;
            if (state != 0) {
                break;
            }
        }
    }

    // draws the sprite with a one pixel border of the given colour around its drawn pixels
    void drawOutlined(int x, int y, int color) {
        // The padded copy adds one pixel on every side so the border has room outside the sprite.
        // It is built anew on each call and is not stored.
        int state = Config.state;
        int paddedWidth = imageWidth + 2;
        int paddedHeight = imageHeight + 2;
        int[] outlined = new int[paddedWidth * paddedHeight];
        for (int px = 0; px < imageWidth; px++) {
            for (int py = 0; py < imageHeight; py++) {
                if (imagePixels[px + py * imageWidth] != 0) {
                    outlined[px + 1 + (py + 1) * paddedWidth] = imagePixels[px + py * imageWidth];
                }
                if (state != 0) {
                    break;
                }
            }
        }
        // an empty pixel takes the colour when a neighbour is set and not 0xFFFFFF
        int[] source = outlined.clone();
        for (int px = 0; px < paddedWidth; px++) {
            for (int py = 0; py < paddedHeight; py++) {
                int pos = px + py * paddedWidth;
                if (outlined[pos] == 0) {
                    int neighbour;
                    if (px < paddedWidth - 1) {
                        neighbour = source[px + 1 + py * paddedWidth];
                        if (neighbour != 0 && neighbour != 16777215) {
                            outlined[pos] = color;
                        }
                    }
                    if (px > 0) {
                        neighbour = source[px - 1 + py * paddedWidth];
                        if (neighbour != 0 && neighbour != 16777215) {
                            outlined[pos] = color;
                        }
                    }
                    if (py < paddedHeight - 1) {
                        neighbour = source[px + (py + 1) * paddedWidth];
                        if (neighbour != 0 && neighbour != 16777215) {
                            outlined[pos] = color;
                        }
                    }
                    if (py > 0) {
                        neighbour = source[px + (py - 1) * paddedWidth];
                        if (neighbour != 0 && neighbour != 16777215) {
                            outlined[pos] = color;
                        }
                    }
                }
                if (state != 0) {
                    break;
                }
            }
        }
        // Moving one pixel up and left lets the padded copy's interior line up with where draw
        // would place the sprite.
        x--;
        y--;
        x += offsetX;
        y += offsetY;
        int dstIdx = x + y * width;
        int srcIdx = 0;
        int rh = paddedHeight;
        int rw = paddedWidth;
        int dstStride = width - rw;
        int srcStride = 0;
        if ((state != 0) || (y < clipTop)) {
            int cut = clipTop - y;
            rh -= cut;
            y = clipTop;
            srcIdx += cut * rw;
            dstIdx += cut * width;
        }
        if ((state != 0) || (y + rh > clipBottom)) {
            rh -= y + rh - clipBottom;
        }
        if ((state != 0) || (x < clipLeft)) {
            int cut = clipLeft - x;
            rw -= cut;
            x = clipLeft;
            srcIdx += cut;
            dstIdx += cut;
            srcStride += cut;
            dstStride += cut;
        }
        if ((state != 0) || (x + rw > clipRight)) {
            int cut = x + rw - clipRight;
            rw -= cut;
            srcStride += cut;
            dstStride += cut;
        }
        if ((state != 0) || ((rw > 0) && (rh > 0))) {
            // The outlined copy is drawn through copyRowsTransparent, so its empty 0 pixels leave
            // the destination as it was.
            copyRowsTransparent(pixels, outlined, dstIdx, srcIdx, rw, rh, dstStride, srcStride);
        }
    }

    // empty pixels whose upper-left neighbour is set take the given colour
    void fillEmptyPixels(int target) {
        // Scans from the bottom-right towards the top-left. A pixel's upper-left neighbour is
        // visited later in this order, so every test reads original values and fills do not
        // cascade.
        int state = Config.state;
        int y = imageHeight - 1;
        // Row 0 and column 0 are never visited because they have no upper-left neighbour inside
        // the array.
        while (y > 0) {
            int rowOffset = y * imageWidth;
            int x = imageWidth - 1;
            while (x > 0) {
                int pixel = imagePixels[x + rowOffset];
                if ((state != 0) || (pixel == 0)) {
                    if ((state != 0)
                            || (imagePixels[x + rowOffset - 1 - imageWidth] != 0)) {
                        imagePixels[x + rowOffset] = target;
                    }
                }
                x--;
                if (state != 0) {
                    break;
                }
            }
            y--;
            if (state != 0) {
                return;
            }
        }

    }

    // empty pixels next to a set pixel take the given colour
    void addOutline(int color) {
        int state = Config.state;
        // Results go into a separate array so each test sees only the original pixels. A pixel
        // becomes the colour if any of its four in-bounds neighbours is non-zero.
        int[] outlined = new int[imageWidth * imageHeight];
        int pos = 0;
        for (int y = 0; y < imageHeight; y++) {
            if (state != 0) {
                return;
            }
            for (int x = 0; x < imageWidth; x++) {
                int pixel = imagePixels[pos];
                if (pixel == 0) {
                    if (x > 0 && imagePixels[pos - 1] != 0) {
                        pixel = color;
                    } else if (y > 0 && imagePixels[pos - imageWidth] != 0) {
                        pixel = color;
                    } else if (x < imageWidth - 1 && imagePixels[pos + 1] != 0) {
                        pixel = color;
                    } else if (y < imageHeight - 1 && imagePixels[pos + imageWidth] != 0) {
                        pixel = color;
                    }
                }
                outlined[pos++] = pixel;
            }
            if (state != 0) {
                break;
            }
        }
        // The new array replaces imagePixels only after the full pass.
        imagePixels = outlined;
    }

    void makeTarget() {
        // Hands this sprite's pixels, size and depth buffer to SoftwareCanvas.setBuffers, so later
        // canvas drawing writes into this sprite.
        setBuffers(imagePixels, imageWidth, imageHeight, depth);
    }

    /**
     * Places the trimmed pixels inside a fullWidth x fullHeight array at (offsetX, offsetY),
     * leaving the rest 0. For example, a 2x2 image at offset (1, 1) in 4x4 copies its rows to
     * indexes 5 and 9.
     */
    void expandToFullSize() {
        int state = Config.state;
        int[] expanded = new int[fullWidth * fullHeight];
        int i = 0;
        while (i < imageHeight) {
            System.arraycopy(imagePixels, i * imageWidth, expanded,
                    offsetX + (i + offsetY) * fullWidth, imageWidth);
            i++;
            if (state != 0) {
                return;
            }
            if (state != 0) {
                break;
            }
        }
        // After the swap the sprite is untrimmed, so its offsets become 0 and full size equals
        // stored size.
        imagePixels = expanded;
        imageWidth = fullWidth;
        imageHeight = fullHeight;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Clips like draw, then blends non-zero pixels at the constant alpha through
     * blendRowsConstant.
     */
    void drawMasked(int x, int y, int alpha) {
        int state = Config.state;
        int xOff = x + offsetX;
        int yOff = y + offsetY;
        int dstOff = xOff + yOff * width;
        int srcOff = 0;
        int rh = imageHeight;
        int rw = imageWidth;
        int dstStride = width - rw;
        int srcStride = 0;

        if ((state != 0) || (yOff < clipTop)) {
            int skip = clipTop - yOff;
            rh -= skip;
            yOff = clipTop;
            srcOff += skip * rw;
            dstOff += skip * width;
        }
        if ((state != 0) || (yOff + rh > clipBottom)) {
            int overflow = yOff + rh - clipBottom;
            rh -= overflow;
        }
        if ((state != 0) || (xOff < clipLeft)) {
            int skip = clipLeft - xOff;
            rw -= skip;
            xOff = clipLeft;
            srcOff += skip;
            dstOff += skip;
            srcStride += skip;
            dstStride += skip;
        }
        if ((state != 0) || (xOff + rw > clipRight)) {
            int overflow = xOff + rw - clipRight;
            rw -= overflow;
            srcStride += overflow;
            dstStride += overflow;
        }
        if ((state != 0) || ((rw > 0) && (rh > 0))) {
            blendRowsConstant(srcOff, rw, pixels, imagePixels, srcStride, rh, dstStride, alpha, dstOff);
        }
    }

    /**
     * Sets to 0 every pixel whose alpha byte equals value; the String constructor calls it with 0.
     */
    public void clearAlpha(int value) {
        int state = Config.state;
        int i = 0;
        while (i < imagePixels.length) {
            if ((state != 0) || ((imagePixels[i] >> 24 & 0xff) == value)) {
                imagePixels[i] = 0;
            }
            i++;
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Draws the sprite rotated and scaled into the canvas. Source coordinates are stepped in 16.16
     * fixed point along each destination row, and each row i covers rowWidths[i] pixels starting
     * rowStarts[i] pixels in.
     */
    void drawRotated(int dstHeight, int angle, int[] rowWidths, int scale, int[] rowStarts,
            int centerY, int dstY, int dstX, int dstWidth, int centerX) {
        int state = Config.state;
        try {
            int halfWidth = -dstWidth / 2;
            int halfHeight = -dstHeight / 2;
            // The angle is divided by 326.11 before sin and cos, and each result is scaled by
            // 65536 to 16.16 fixed point.
            int sinVal = (int) (Math.sin(angle / 326.11) * 65536.0);
            int cosVal = (int) (Math.cos(angle / 326.11) * 65536.0);
            // scale works in 1/256 units, so scale 256 steps one source pixel per destination
            // pixel and 512 steps two.
            int sinStep = sinVal * scale >> 8;
            int cosStep = cosVal * scale >> 8;
            // The start is (centerX, centerY) moved back by half the destination width and height
            // along the rotated axes, so the centre of the destination area samples the centre
            // point.
            int srcU = (centerX << 16) + (halfHeight * sinStep + halfWidth * cosStep);
            int srcV = (centerY << 16) + (halfHeight * cosStep - halfWidth * sinStep);
            int dstRow = dstX + dstY * SoftwareCanvas.width;
            int i = 0;
            while (i < dstHeight) {
                int start = rowStarts[i];
                int dstIdx = dstRow + start;
                int u = srcU + cosStep * start;
                int v = srcV - sinStep * start;
                if (state != 0) {
                    return;
                }
                // Along a row, u grows by cosStep and v shrinks by sinStep; between rows, the row
                // start moves by (sinStep, cosStep).
                for (int j = -rowWidths[i]; j < 0; j++) {
                    if (Launcher.smoothRotation) {
                        // bilinear filtering between the four nearest source pixels
                        int x0 = u >> 16;
                        int y0 = v >> 16;
                        int x1 = x0 + 1;
                        int y1 = y0 + 1;
                        int p0 = imagePixels[x0 + y0 * imageWidth];
                        int p1 = imagePixels[x1 + y0 * imageWidth];
                        int p2 = imagePixels[x0 + y1 * imageWidth];
                        int p3 = imagePixels[x1 + y1 * imageWidth];
                        // dx and dy are the 8-bit fractional positions and dxi and dyi their
                        // complements. The four weights therefore always sum to 256 * 256 = 65536,
                        // which places each weighted channel sum 16 bits up.
                        int dx = (u >> 8) - (x0 << 8);
                        int dy = (v >> 8) - (y0 << 8);
                        int dxi = (x1 << 8) - (u >> 8);
                        int dyi = (y1 << 8) - (v >> 8);
                        int w0 = dxi * dyi;
                        int w1 = dx * dyi;
                        int w2 = dxi * dy;
                        int w3 = dx * dy;
                        // Red's sum already lies in bits 16 to 23; green is shifted down 8 and
                        // blue down 16 to reach their own bytes. The output alpha is 0.
                        int red = (p0 >> 16 & 0xff) * w0 + (p1 >> 16 & 0xff) * w1 + (p2 >> 16 & 0xff) * w2 + (p3 >> 16 & 0xff) * w3 & 0xff0000;
                        int green = (p0 >> 8 & 0xff) * w0 + (p1 >> 8 & 0xff) * w1 + (p2 >> 8 & 0xff) * w2 + (p3 >> 8 & 0xff) * w3 >> 8 & 0xff00;
                        int blue = (p0 & 0xff) * w0 + (p1 & 0xff) * w1 + (p2 & 0xff) * w2 + (p3 & 0xff) * w3 >> 16;
                        pixels[dstIdx++] = red | green | blue;
                    } else {
                        // Without smoothing, the integer parts of u and v pick one source pixel.
                        pixels[dstIdx++] = imagePixels[(u >> 16) + (v >> 16) * imageWidth];
                    }
                    u += cosStep;
                    v -= sinStep;
                    if (state != 0) {
                        break;
                    }
                }
                srcU += sinStep;
                srcV += cosStep;
                dstRow += SoftwareCanvas.width;
                i++;
                if (state != 0) {
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces each pixel's colour with the integer mean of its three channels and keeps its
     * alpha. For example, (30, 60, 90) becomes (60, 60, 60).
     */
    void grayscale() {
        int state = Config.state;
        int i = 0;
        while (i < imageWidth * imageHeight) {
            int alpha = imagePixels[i] >>> 24;
            int red = (imagePixels[i] >>> 16) & 0xff;
            int green = (imagePixels[i] >>> 8) & 0xff;
            int blue = imagePixels[i] & 0xff;
            int avg = (red + green + blue) / 3;
            imagePixels[i] = avg | (avg << 8) | (avg << 16) | (alpha << 24);
            i++;
            if (state != 0) {
                break;
            }
        }
    }
}
