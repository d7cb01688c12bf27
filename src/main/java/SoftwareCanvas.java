/**
 * Software rasterizer that draws into a shared packed-RGB int pixel array and clears a parallel
 * float depth buffer, both held in static fields along with the surface size and a clip rectangle.
 * setBuffers has to run first: it installs the arrays and dimensions and resets the clip to the
 * whole surface through setClip. Every drawing routine then clips its span or rectangle against
 * clipLeft/Top/Right/Bottom and addresses pixel (x, y) at index x + y * width. Fill routines store
 * a color directly, blend routines mix it with the existing pixel using an alpha from 0 to 256,
 * and drawBlurredRect copies a clipped region out, blurs the copy with boxBlur or stackBlur, and
 * copies it back. The clipping and loops work as commented when Config.state is zero.
 */
class SoftwareCanvas extends ListNode {
    /**
     * Depth per pixel, indexed like pixels; clear and clearDepth set every one of the width *
     * height entries to the same large constant.
     */
    static float[] depthBuffer;
    /**
     * Row-major packed 0xRRGGBB values; pixel (x, y) lives at x + y * width, and setBuffers is the
     * only method that assigns this array.
     */
    static int[] pixels;
    static int width;
    static int height;
    /**
     * Clip rectangle shared by all drawing calls: left and top are inclusive, right and bottom
     * exclusive (a row y equal to clipBottom is rejected, and a span reaching past clipRight is
     * cut back to end there).
     */
    static int clipTop;
    static int clipBottom;
    static int clipLeft;
    static int clipRight;

    /**
     * Writes color into length pixels of row y starting at x. A row outside [clipTop, clipBottom)
     * draws nothing, and the span is trimmed at both ends: with clipLeft 10, clipRight 20, x 4 and
     * length 20, the left trim gives x 10 and length 14, and the right trim then gives length 10.
     * A span lying wholly outside the clip ends with a length of zero or less, so the loop writes
     * nothing.
     */
    public static void drawHLine(int y, int color, int length, int x) {
        int state = Config.state;
        int value = y;
        int limit = SoftwareCanvas.clipTop;
        if (state == 0) {
            if (value < limit) {
                return;
            }
            value = y;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value >= limit) {
                return;
            }
            value = x;
            limit = SoftwareCanvas.clipLeft;
        }
        if (state == 0) {
            if (value < limit) {
                length -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = x + length;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                length = SoftwareCanvas.clipRight - x;
            }
            value = x;
            // value and limit end up holding x and y * width, so offset is the index of the first
            // pixel of the trimmed span.
            limit = y * SoftwareCanvas.width;
        }
        int offset = value + limit;
        for (int i = 0; i < length; ++i) {
            SoftwareCanvas.pixels[offset + i] = color;
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Draws downward from (x, y); it only reorders the arguments for fillVSpan, which does the
     * clipping.
     */
    static void drawVLine(int x, int y, int length, int color) {
        fillVSpan(y, color, length, x);
    }

    /**
     * The arrays must hold at least width * height entries, because clear and clearDepth walk that
     * many indices. The clip is reset to the whole new surface, so any earlier clip is dropped.
     */
    static void setBuffers(final int[] pixels, final int width, final int height, final float[] depthBuffer) {
        SoftwareCanvas.pixels = pixels;
        SoftwareCanvas.depthBuffer = depthBuffer;
        SoftwareCanvas.width = width;
        SoftwareCanvas.height = height;
        setClip(0, 0, SoftwareCanvas.width, SoftwareCanvas.height);
    }

    /**
     * Has the same effect as setClip(0, 0, width, height). The chained assignment briefly sets
     * clipBottom to 0, and the last line overwrites it with height.
     */
    static void resetClip() {
        SoftwareCanvas.clipBottom = (SoftwareCanvas.clipTop = (SoftwareCanvas.clipLeft = 0));
        SoftwareCanvas.clipRight = SoftwareCanvas.width;
        SoftwareCanvas.clipBottom = SoftwareCanvas.height;
    }

    /**
     * Clamps the requested rectangle to the surface: left and top below 0 become 0, and right and
     * bottom past width and height become width and height. For example, on a 100x50 surface,
     * setClip(-5, 10, 120, 40) stores 0, 10, 100, 40.
     */
    static void setClip(int left, int top, int right, int bottom) {
        int state = Config.state;
        int value = left;
        if (state == 0) {
            if (value < 0) {
                left = 0;
            }
            value = top;
        }
        if (state == 0) {
            if (value < 0) {
                top = 0;
            }
            value = right;
        }
        int limit = SoftwareCanvas.width;
        if (state == 0) {
            if (value > limit) {
                right = SoftwareCanvas.width;
            }
            value = bottom;
            limit = SoftwareCanvas.height;
        }
        if (value > limit) {
            bottom = SoftwareCanvas.height;
        }
        SoftwareCanvas.clipLeft = left;
        SoftwareCanvas.clipTop = top;
        SoftwareCanvas.clipRight = right;
        SoftwareCanvas.clipBottom = bottom;
    }

    /**
     * Fills all width * height pixels with color and resets the matching depth entries to the same
     * constant that clearDepth uses, in one pass.
     */
    static void clear(final int color) {
        for (int i = SoftwareCanvas.width * SoftwareCanvas.height, j = 0; j < i; ++j) {
            SoftwareCanvas.pixels[j] = color;
            SoftwareCanvas.depthBuffer[j] = 2.1474836E9F;
            if (Config.state != 0) {
                break;
            }
        }
    }

    /**
     * Resets only the depth entries and leaves pixels untouched, so the picture stays while depth
     * starts over.
     */
    static void clearDepth() {
        for (int i = SoftwareCanvas.width * SoftwareCanvas.height, j = 0; j < i; ++j) {
            SoftwareCanvas.depthBuffer[j] = 2.1474836E9F;
            if (Config.state != 0) {
                break;
            }
        }
    }

    // Blurs the clipped rectangle: fewer than three passes run passes + 1 box blurs, otherwise one stack blur.
    public static void drawBlurredRect(int x, int y, int w, int h, int radius, int passes) {
        // The rectangle is clipped the same way as in fillRect. rowSkip (width - w) is the jump
        // from the end of one row of the region to the start of the next: with width 100 and w 30,
        // after 30 pixels are copied the offset moves on 70 more.
        int state = Config.state;
        int value = x;
        int limit = SoftwareCanvas.clipLeft;
        if (state == 0) {
            if (value < limit) {
                w -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = y;
            limit = SoftwareCanvas.clipTop;
        }
        if (state == 0) {
            if (value < limit) {
                h -= SoftwareCanvas.clipTop - y;
                y = SoftwareCanvas.clipTop;
            }
            value = x + w;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                w = SoftwareCanvas.clipRight - x;
            }
            value = y + h;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value > limit) {
                h = SoftwareCanvas.clipBottom - y;
            }
            value = SoftwareCanvas.width;
            limit = w;
        }
        int rowSkip = value - limit;
        int offset = x + y * SoftwareCanvas.width;
        int size = w * h;
        // A rectangle that clipping leaves empty returns here, before the buffer is allocated.
        if (state == 0) {
            if (w <= 0 || h <= 0) {
                return;
            }
            size = w * h;
        }
        // The copy is packed tightly, w values per row, so the blur routines see a w-by-h image
        // whatever the surface width is.
        int[] buffer = new int[size];
        int index = 0;
        int row = 0;
        int pass;
        while (true) {
            if (row < h) {
                pass = -w;
                if (state != 0) {
                    break;
                }
                int col = pass;
                while (true) {
                    if (col < 0) {
                        buffer[index++] = SoftwareCanvas.pixels[offset++];
                        col++;
                        if (state != 0) {
                            break;
                        }
                        continue;
                    }
                    offset += rowSkip;
                    row++;
                    break;
                }
                if (state == 0) {
                    continue;
                }
            }
            // pass takes the requested pass count once copying ends, and the branch below chooses
            // the blur from it.
            pass = passes;
            break;
        }
        restore: {
            blur: {
                if (state == 0) {
                    if (pass >= 3) {
                        stackBlur(buffer, w, h, radius);
                        break blur;
                    }
                    // Starting at -1 makes the loop run passes + 1 times; each boxBlur works in
                    // place on the result of the one before, so passes 2 gives three blurs in a
                    // row.
                    pass = -1;
                }
                while (pass < passes) {
                    boxBlur(buffer, w, h, radius);
                    pass++;
                    if (state != 0) {
                        break restore;
                    }
                }
                if (state != 0) {
                    stackBlur(buffer, w, h, radius);
                }
            }
            // The copy loop advanced offset and index, so both go back to the region's top-left
            // before the blurred values are written back with the same rowSkip stride. The blurs
            // set the top byte to 0xff, so written pixels carry it.
            offset = x + y * SoftwareCanvas.width;
            index = 0;
        }
        row = 0;
        while (row < h) {
            int col = -w;
            while (true) {
                if (col < 0) {
                    SoftwareCanvas.pixels[offset++] = buffer[index++];
                    col++;
                    if (state != 0) {
                        break;
                    }
                    continue;
                }
                offset += rowSkip;
                row++;
                break;
            }
            if (state != 0) {
                return;
            }
        }
    }

    // Stack blur of packed RGB pixels; the result is written back fully opaque.
    public static void stackBlur(int[] array, int w, int h, int radius) {
        // A radius below 1 returns with the array unchanged.
        int state = Config.state;
        if (radius < 1) {
            return;
        }
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // Each output is a weighted sum over the 2 * radius + 1 neighbours, with weight radius + 1
        // - |i| at distance i. These weights add up to (radius + 1) squared, which is divSum.
        int div = radius + radius + 1;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] vmin = new int[Math.max(w, h)];
        // For radius 2: div is 5, (5 + 1) >> 1 is 3, and divSum is 9, which equals the weights 1 +
        // 2 + 3 + 2 + 1.
        int divSum = div + 1 >> 1;
        divSum *= divSum;
        // A weighted sum is at most 255 * divSum, so 256 * divSum entries cover every sum. Each dv
        // entry is the integer average k / divSum, which saves a division per channel per pixel.
        int[] dv = new int[256 * divSum];
        int k = 0;
        while (k < 256 * divSum) {
            dv[k] = k / divSum;
            k++;
            if (state != 0) {
                break;
            }
        }
        int yi = 0;
        int yw = 0;
        // Ring buffer of div RGB triples holding the pixels currently in the window; stackPointer
        // marks the slot of the centre pixel.
        int[][] stack = new int[div][3];
        int r1 = radius + 1;
        int row = 0;
        int startColumn;
        while (true) {
            if (row < h) {
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                int blueOut = 0;
                int greenOut = 0;
                int redOut = 0;
                int blueIn = 0;
                int greenIn = 0;
                int redIn = 0;
                startColumn = -radius;
                if (state != 0) {
                    break;
                }
                // The first window for a row spans columns -radius to radius, clamped into [0,
                // wm], so column 0 stands in for the missing pixels on the left. Pixels at or left
                // of the centre go into the Out sums and pixels to the right go into the In sums.
                int i = startColumn;
                int stackPointer;
                while (true) {
                    if (i <= radius) {
                        int pixel = array[yi + Math.min(wm, Math.max(i, 0))];
                        int[] sir = stack[i + radius];
                        sir[0] = (pixel & 0xff0000) >> 16;
                        sir[1] = (pixel & 0xff00) >> 8;
                        sir[2] = pixel & 0xff;
                        int weight = r1 - Math.abs(i);
                        redSum += sir[0] * weight;
                        greenSum += sir[1] * weight;
                        blueSum += sir[2] * weight;
                        stackPointer = i;
                        if (state != 0) {
                            break;
                        }
                        if (i > 0) {
                            redIn += sir[0];
                            greenIn += sir[1];
                            blueIn += sir[2];
                        } else {
                            redOut += sir[0];
                            greenOut += sir[1];
                            blueOut += sir[2];
                        }
                        i++;
                        continue;
                    }
                    // After the fill, slot radius holds the centre pixel, column 0.
                    stackPointer = radius;
                    break;
                }
                int x = 0;
                int nextRowStart;
                // Each step emits dv of the weighted sums. It then subtracts Out, which lowers by
                // one the weight of every pixel at or left of the centre, and drops the oldest
                // pixel from Out. Its slot is reused for the pixel radius + 1 to the right, which
                // is added to In and then to the sums. Finally the pointer advances and the new
                // centre moves from In to Out, which keeps the triangular weights correct.
                while (true) {
                    if (x < w) {
                        r[yi] = dv[redSum];
                        g[yi] = dv[greenSum];
                        b[yi] = dv[blueSum];
                        redSum -= redOut;
                        greenSum -= greenOut;
                        blueSum -= blueOut;
                        // This slot holds the leftmost pixel of the window: with radius 2 and div
                        // 5, a stackPointer of 2 gives (2 - 2 + 5) % 5 = 0.
                        int[] sir = stack[(stackPointer - radius + div) % div];
                        redOut -= sir[0];
                        greenOut -= sir[1];
                        blueOut -= sir[2];
                        nextRowStart = row;
                        if (state != 0) {
                            break;
                        }
                        // Which column enters next depends only on x, so it is computed on row 0
                        // and reused for every row. Clamping to wm makes the last column repeat at
                        // the right edge.
                        if (row == 0) {
                            vmin[x] = Math.min(x + radius + 1, wm);
                        }
                        int pixel = array[yw + vmin[x]];
                        sir[0] = (pixel & 0xff0000) >> 16;
                        sir[1] = (pixel & 0xff00) >> 8;
                        sir[2] = pixel & 0xff;
                        redIn += sir[0];
                        greenIn += sir[1];
                        blueIn += sir[2];
                        redSum += redIn;
                        greenSum += greenIn;
                        blueSum += blueIn;
                        stackPointer = (stackPointer + 1) % div;
                        sir = stack[stackPointer % div];
                        redOut += sir[0];
                        greenOut += sir[1];
                        blueOut += sir[2];
                        redIn -= sir[0];
                        greenIn -= sir[1];
                        blueIn -= sir[2];
                        yi++;
                        x++;
                        continue;
                    }
                    nextRowStart = yw + w;
                    break;
                }
                yw = nextRowStart;
                row++;
                if (state == 0) {
                    continue;
                }
            }
            startColumn = 0;
            break;
        }
        // Second pass: runs down each column over the horizontally blurred channel arrays r, g and
        // b, and writes the final result into array.
        int col = startColumn;
        columns:
        while (true) {
            int current = col;
            while (current < w) {
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                int blueOut = 0;
                int greenOut = 0;
                int redOut = 0;
                int blueIn = 0;
                int greenIn = 0;
                int redIn = 0;
                // yp starts radius rows above the top and Math.max clamps it to row 0. yp grows
                // only while i < hm, so when h is small the window repeats the last row rather
                // than reading past it.
                int yp = -radius * w;
                int i = -radius;
                int index;
                int stackPointer;
                while (true) {
                    if (i <= radius) {
                        index = Math.max(0, yp) + col;
                        int[] sir = stack[i + radius];
                        sir[0] = r[index];
                        sir[1] = g[index];
                        sir[2] = b[index];
                        int weight = r1 - Math.abs(i);
                        redSum += r[index] * weight;
                        greenSum += g[index] * weight;
                        blueSum += b[index] * weight;
                        stackPointer = i;
                        if (state != 0) {
                            break;
                        }
                        if (i > 0) {
                            redIn += sir[0];
                            greenIn += sir[1];
                            blueIn += sir[2];
                        } else {
                            redOut += sir[0];
                            greenOut += sir[1];
                            blueOut += sir[2];
                        }
                        if (i < hm) {
                            yp += w;
                        }
                        i++;
                        continue;
                    }
                    index = col;
                    stackPointer = radius;
                    break;
                }
                int y = 0;
                while (true) {
                    if (y < h) {
                        // Writes the opaque packed result; index steps by w to move down the
                        // column.
                        array[index] = 0xff000000 | dv[redSum] << 16 | dv[greenSum] << 8 | dv[blueSum];
                        redSum -= redOut;
                        greenSum -= greenOut;
                        blueSum -= blueOut;
                        int[] sir = stack[(stackPointer - radius + div) % div];
                        redOut -= sir[0];
                        greenOut -= sir[1];
                        blueOut -= sir[2];
                        current = col;
                        if (state != 0) {
                            break;
                        }
                        if (col == 0) {
                            // vmin is reused here as a row offset, min(y + r1, hm) * w. It is
                            // filled on column 0 and reused for the other columns, and its length
                            // of max(w, h) fits both passes.
                            vmin[y] = Math.min(y + r1, hm) * w;
                        }
                        int source = col + vmin[y];
                        sir[0] = r[source];
                        sir[1] = g[source];
                        sir[2] = b[source];
                        redIn += sir[0];
                        greenIn += sir[1];
                        blueIn += sir[2];
                        redSum += redIn;
                        greenSum += greenIn;
                        blueSum += blueIn;
                        stackPointer = (stackPointer + 1) % div;
                        sir = stack[stackPointer];
                        redOut += sir[0];
                        greenOut += sir[1];
                        blueOut += sir[2];
                        redIn -= sir[0];
                        greenIn -= sir[1];
                        blueIn -= sir[2];
                        index += w;
                        y++;
                        continue;
                    }
                    // The column is finished, so the next column starts from a fresh window.
                    col++;
                    if (state != 0) {
                        return;
                    }
                    continue columns;
                }
            }
            return;
        }
    }

    // Horizontal then vertical box blur of packed RGB pixels; the result is written back fully opaque.
    public static void boxBlur(int[] array, int w, int h, int radius) {
        // A radius below 1 returns with the array unchanged; otherwise rowWidth is simply w.
        int state = Config.state;
        int rowWidth = radius;
        if (state == 0) {
            if (rowWidth < 1) {
                return;
            }
            rowWidth = w;
        }
        int wm = rowWidth - 1;
        int hm = h - 1;
        int wh = rowWidth * h;
        // Each output is the plain mean of div samples. dv turns a channel sum of up to 255 * div
        // into that mean: with radius 1, div is 3 and a sum of 765 maps to 255.
        int div = radius + radius + 1;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] vmin = new int[Math.max(rowWidth, h)];
        int[] vmax = new int[Math.max(rowWidth, h)];
        int[] dv = new int[256 * div];
        int k = 0;
        while (k < 256 * div) {
            dv[k] = k / div;
            k++;
            if (state != 0) {
                break;
            }
        }
        int yi = 0;
        int yw = 0;
        int row = 0;
        int startColumn;
        rows:
        while (true) {
            if (row < h) {
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                startColumn = -radius;
                if (state != 0) {
                    break;
                }
                // The first window for a row counts column 0 radius + 1 times because of the
                // clamping: with radius 2 it reads columns 0, 0, 0, 1 and 2.
                int i = startColumn;
                while (i <= radius) {
                    int pixel = array[yi + Math.min(wm, Math.max(i, 0))];
                    redSum += (pixel & 0xff0000) >> 16;
                    greenSum += (pixel & 0xff00) >> 8;
                    blueSum += pixel & 0xff;
                    i++;
                    if (state != 0) {
                        continue rows;
                    }
                }
                int x = 0;
                int nextRowStart;
                while (true) {
                    if (x < rowWidth) {
                        r[yi] = dv[redSum];
                        g[yi] = dv[greenSum];
                        b[yi] = dv[blueSum];
                        nextRowStart = row;
                        if (state != 0) {
                            break;
                        }
                        // After output x the window moves to x + 1, so column x + radius + 1
                        // enters and column x - radius leaves. Both are clamped so edge pixels
                        // repeat just as in the first window, and they are computed once on row 0.
                        if (row == 0) {
                            vmin[x] = Math.min(x + radius + 1, wm);
                            vmax[x] = Math.max(x - radius, 0);
                        }
                        int incoming = array[yw + vmin[x]];
                        int outgoing = array[yw + vmax[x]];
                        // The subtraction binds tighter than the shift, so the masked values are
                        // subtracted first and then shifted arithmetically, which keeps the sign:
                        // 0x120000 - 0x340000 = -0x220000, which shifts to -0x22.
                        redSum += (incoming & 0xff0000) - (outgoing & 0xff0000) >> 16;
                        greenSum += (incoming & 0xff00) - (outgoing & 0xff00) >> 8;
                        blueSum += (incoming & 0xff) - (outgoing & 0xff);
                        yi++;
                        x++;
                        continue;
                    }
                    nextRowStart = yw + rowWidth;
                    break;
                }
                yw = nextRowStart;
                row++;
                if (state == 0) {
                    continue;
                }
            }
            startColumn = 0;
            break;
        }
        int col = startColumn;
        columns:
        while (true) {
            int current = col;
            while (current < rowWidth) {
                int blueSum = 0;
                int greenSum = 0;
                int redSum = 0;
                int yp = -radius * rowWidth;
                int i = -radius;
                int index;
                while (true) {
                    if (i <= radius) {
                        // Here the vertical window is clamped by offset, between row 0 and row hm,
                        // rather than by counting rows as stackBlur does.
                        index = Math.min(Math.max(0, yp), hm * rowWidth) + col;
                        redSum += r[index];
                        greenSum += g[index];
                        blueSum += b[index];
                        yp += rowWidth;
                        i++;
                        if (state != 0) {
                            break;
                        }
                        continue;
                    }
                    index = col;
                    break;
                }
                int y = 0;
                while (true) {
                    if (y < h) {
                        // Writes the opaque average for this row of the column, then slides the
                        // window down one row.
                        array[index] = 0xff000000 | dv[redSum] << 16 | dv[greenSum] << 8 | dv[blueSum];
                        current = col;
                        if (state != 0) {
                            break;
                        }
                        if (col == 0) {
                            // In the vertical pass vmin and vmax hold row offsets (row number
                            // times rowWidth) for the entering and leaving rows; they are filled
                            // during column 0.
                            vmin[y] = Math.min(y + radius + 1, hm) * rowWidth;
                            vmax[y] = Math.max(y - radius, 0) * rowWidth;
                        }
                        int incoming = col + vmin[y];
                        int outgoing = col + vmax[y];
                        redSum += r[incoming] - r[outgoing];
                        greenSum += g[incoming] - g[outgoing];
                        blueSum += b[incoming] - b[outgoing];
                        index += rowWidth;
                        y++;
                        continue;
                    }
                    col++;
                    if (state != 0) {
                        return;
                    }
                    continue columns;
                }
            }
            return;
        }
    }

    /**
     * One-pixel outline: two horizontal spans of width w and two vertical spans of height h. Each
     * corner is written twice with the same color, and each span is clipped on its own.
     */
    static void drawRectBorder(final int x, final int w, final int h, final int color, final int y) {
        fillHSpan(y, color, w, x);
        fillHSpan(y + h - 1, color, w, x);
        fillVSpan(y, color, h, x);
        fillVSpan(y, color, h, x + w - 1);
    }

    /**
     * Alpha-blended outline. The top and bottom rows are blended first, and the sides cover only
     * rows y + 1 to y + h - 2, so no corner pixel is blended twice. When h is below 3 only the
     * horizontal rows are drawn, and with h 1 they fall on the same row, which is then blended
     * twice.
     */
    static void drawFrame(final int y, final int h, final int alpha, final int color, final int w, final int x) {
        blendHSpan(color, w, y, alpha, x);
        blendHSpan(color, w, y + h - 1, alpha, x);
        // spanColor and spanX serve as the arguments for the final call, which draws the right
        // side in color at column x + w - 1.
        int spanColor = h;
        int spanX = 3;
        if (Config.state == 0) {
            if (spanColor < spanX) {
                return;
            }
            blendVSpan(color, x, alpha, y + 1, h - 2);
            spanColor = color;
            spanX = x + w - 1;
        }
        blendVSpan(spanColor, spanX, alpha, y + 1, h - 2);
    }

    /**
     * Blends color over the clipped rectangle: each channel becomes color * alpha / 256 + pixel *
     * (256 - alpha) / 256. Alpha 256 replaces the pixels and alpha 0 leaves them as they were.
     */
    static void blendRect(int x, int y, int w, int h, int color, int alpha) {
        int state = Config.state;
        int value = x;
        int limit = SoftwareCanvas.clipLeft;
        if (state == 0) {
            if (value < limit) {
                w -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = y;
            limit = SoftwareCanvas.clipTop;
        }
        if (state == 0) {
            if (value < limit) {
                h -= SoftwareCanvas.clipTop - y;
                y = SoftwareCanvas.clipTop;
            }
            value = x + w;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                w = SoftwareCanvas.clipRight - x;
            }
            value = y + h;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value > limit) {
                h = SoftwareCanvas.clipBottom - y;
            }
            // Red and blue are scaled together under the 0xFF00FF mask. The 8-bit gap between them
            // takes the product (at most 0xFF * 256) with no carry into the other channel.
            // Example: 0x804020 at alpha 128 gives 0x400010 + 0x2000 = 0x402010.
            color = ((color & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((color & 0xFF00) * alpha >> 8 & 0xFF00);
            value = 256;
            limit = alpha;
        }
        int inverse = value - limit;
        int rowSkip = SoftwareCanvas.width - w;
        int offset = x + y * SoftwareCanvas.width;
        int probe = offset;
        // Returns if the starting index lies past the end of pixels.
        if (state == 0) {
            if (probe > SoftwareCanvas.pixels.length - 1) {
                return;
            }
            probe = SoftwareCanvas.pixels[offset];
        }
        int row = 0;
        // A rectangle left empty by clipping writes nothing: h <= 0 skips the row loop and w <= 0
        // makes col start at zero or above.
        while (row < h) {
            int col = -w;
            while (true) {
                if (col < 0) {
                    int pixel = SoftwareCanvas.pixels[offset];
                    SoftwareCanvas.pixels[offset++] = color + (((pixel & 0xFF00FF) * inverse >> 8 & 0xFF00FF) + ((pixel & 0xFF00) * inverse >> 8 & 0xFF00));
                    col++;
                    if (state != 0) {
                        break;
                    }
                    continue;
                }
                offset += rowSkip;
                row++;
                break;
            }
            if (state != 0) {
                return;
            }
        }
    }

    /**
     * Fills the clipped rectangle with color. Note the argument order h, y, x, color, w. Rows
     * count up from -h to 0, and rowSkip moves offset from the end of one row's span to the start
     * of the next.
     */
    static void fillRect(int h, int y, int x, int color, int w) {
        int state = Config.state;
        int value = x;
        int limit = SoftwareCanvas.clipLeft;
        if (state == 0) {
            if (value < limit) {
                w -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = y;
            limit = SoftwareCanvas.clipTop;
        }
        if (state == 0) {
            if (value < limit) {
                h -= SoftwareCanvas.clipTop - y;
                y = SoftwareCanvas.clipTop;
            }
            value = x + w;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                w = SoftwareCanvas.clipRight - x;
            }
            value = y + h;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value > limit) {
                h = SoftwareCanvas.clipBottom - y;
            }
            value = SoftwareCanvas.width;
            limit = w;
        }
        int rowSkip = value - limit;
        int offset = x + y * SoftwareCanvas.width;
        int row = -h;
        while (row < 0) {
            int col = -w;
            while (true) {
                if (col < 0) {
                    SoftwareCanvas.pixels[offset++] = color;
                    col++;
                    if (state != 0) {
                        break;
                    }
                    continue;
                }
                offset += rowSkip;
                row++;
                break;
            }
            if (state != 0) {
                return;
            }
        }
    }

    /**
     * Same clipping and writes as drawHLine: row y must lie in [clipTop, clipBottom) and the span
     * is trimmed to [clipLeft, clipRight).
     */
    static void fillHSpan(int y, int color, int length, int x) {
        int state = Config.state;
        int value = y;
        int limit = SoftwareCanvas.clipTop;
        if (state == 0) {
            if (value < limit) {
                return;
            }
            value = y;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value >= limit) {
                return;
            }
            value = x;
            limit = SoftwareCanvas.clipLeft;
        }
        if (state == 0) {
            if (value < limit) {
                length -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = x + length;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                length = SoftwareCanvas.clipRight - x;
            }
            value = x;
            limit = y * SoftwareCanvas.width;
        }
        int offset = value + limit;
        for (int i = 0; i < length; ++i) {
            SoftwareCanvas.pixels[offset + i] = color;
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Column counterpart of fillHSpan. A column x outside [clipLeft, clipRight) draws nothing, and
     * the span is trimmed to [clipTop, clipBottom). Each step moves down one row by adding width.
     */
    static void fillVSpan(int y, int color, int length, int x) {
        int state = Config.state;
        int value = x;
        int limit = SoftwareCanvas.clipLeft;
        if (state == 0) {
            if (value < limit) {
                return;
            }
            value = x;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value >= limit) {
                return;
            }
            value = y;
            limit = SoftwareCanvas.clipTop;
        }
        if (state == 0) {
            if (value < limit) {
                length -= SoftwareCanvas.clipTop - y;
                y = SoftwareCanvas.clipTop;
            }
            value = y + length;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value > limit) {
                length = SoftwareCanvas.clipBottom - y;
            }
            value = x;
            limit = y * SoftwareCanvas.width;
        }
        int offset = value + limit;
        for (int i = 0; i < length; ++i) {
            SoftwareCanvas.pixels[offset + i * SoftwareCanvas.width] = color;
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Blends color into a clipped horizontal span. The color channels are multiplied by alpha
     * once, before the loop.
     */
    private static void blendHSpan(int color, int length, int y, int alpha, int x) {
        int state = Config.state;
        int value = y;
        int limit = SoftwareCanvas.clipTop;
        if (state == 0) {
            if (value < limit) {
                return;
            }
            value = y;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value >= limit) {
                return;
            }
            value = x;
            limit = SoftwareCanvas.clipLeft;
        }
        if (state == 0) {
            if (value < limit) {
                length -= SoftwareCanvas.clipLeft - x;
                x = SoftwareCanvas.clipLeft;
            }
            value = x + length;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value > limit) {
                length = SoftwareCanvas.clipRight - x;
            }
            value = 256;
            limit = alpha;
        }
        int inverse = value - limit;
        int red = (color >> 16 & 0xFF) * alpha;
        int green = (color >> 8 & 0xFF) * alpha;
        int blue = (color & 0xFF) * alpha;
        int offset = x + y * SoftwareCanvas.width;
        for (int i = 0; i < length; ++i) {
            // Per channel: (c * alpha + p * (256 - alpha)) >> 8. For alpha 64, a color red of 200
            // and a pixel red of 40 give (12800 + 7680) >> 8 = 80. The top byte of the written
            // pixel is zero.
            int blended = (red + (SoftwareCanvas.pixels[offset] >> 16 & 0xFF) * inverse >> 8 << 16) + (green + (SoftwareCanvas.pixels[offset] >> 8 & 0xFF) * inverse >> 8 << 8)
                    + (blue + (SoftwareCanvas.pixels[offset] & 0xFF) * inverse >> 8);
            SoftwareCanvas.pixels[offset++] = blended;
            if (state != 0) {
                break;
            }
        }
    }

    /**
     * Vertical counterpart of blendHSpan. It uses the same clipping as fillVSpan and the same
     * channel mix, stepping down by width after each pixel.
     */
    private static void blendVSpan(int color, int x, int alpha, int y, int length) {
        int state = Config.state;
        int value = x;
        int limit = SoftwareCanvas.clipLeft;
        if (state == 0) {
            if (value < limit) {
                return;
            }
            value = x;
            limit = SoftwareCanvas.clipRight;
        }
        if (state == 0) {
            if (value >= limit) {
                return;
            }
            value = y;
            limit = SoftwareCanvas.clipTop;
        }
        if (state == 0) {
            if (value < limit) {
                length -= SoftwareCanvas.clipTop - y;
                y = SoftwareCanvas.clipTop;
            }
            value = y + length;
            limit = SoftwareCanvas.clipBottom;
        }
        if (state == 0) {
            if (value > limit) {
                length = SoftwareCanvas.clipBottom - y;
            }
            value = 256;
            limit = alpha;
        }
        int inverse = value - limit;
        int red = (color >> 16 & 0xFF) * alpha;
        int green = (color >> 8 & 0xFF) * alpha;
        int blue = (color & 0xFF) * alpha;
        int offset = x + y * SoftwareCanvas.width;
        for (int i = 0; i < length; ++i) {
            int blended = (red + (SoftwareCanvas.pixels[offset] >> 16 & 0xFF) * inverse >> 8 << 16) + (green + (SoftwareCanvas.pixels[offset] >> 8 & 0xFF) * inverse >> 8 << 8)
                    + (blue + (SoftwareCanvas.pixels[offset] & 0xFF) * inverse >> 8);
            SoftwareCanvas.pixels[offset] = blended;
            offset += SoftwareCanvas.width;
            if (state != 0) {
                break;
            }
        }
    }
}
