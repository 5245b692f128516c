package unnamed;

/**
 * A frame buffer of ARGB pixels with a clip rectangle. Alpha 255 writes a pixel, 0 leaves it and
 * anything between blends.
 */
public final class Raster {

    public final int[] pixels;
    public final int stride;
    public final int[][] borderStyles;
    public final int[] blendScratch;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    private final int height;
    private int[] saved;
    private int depth;

    /**
     * The pixels array is used in place, rows stride apart; the clip starts as the whole raster.
     */
    public Raster(final int width, final int height, final int[] pixels, final int[][] borderStyles) {
        this.pixels = pixels;
        this.stride = width;
        this.height = height;
        this.borderStyles = borderStyles;
        blendScratch = new int[2];
        saved = new int[32];
        depth = 0;
        flush();
    }

    /**
     * Narrows the clip to its intersection with the rectangle.
     */
    public void setClip(final int x, final int y, final int width, final int height) {
        // Only ever narrows; call flush first to widen. When right is not past left the clip is
        // empty.
        clipLeft = Math.max(clipLeft, x);
        clipTop = Math.max(clipTop, y);
        clipRight = Math.min(clipRight, x + width);
        clipBottom = Math.min(clipBottom, y + height);
    }

    public void save() {
        // Grows when another four values would not fit; saves are pushed four at a time.
        if (depth + 4 > saved.length) {
            final int[] grown = new int[saved.length << 1];
            System.arraycopy(saved, 0, grown, 0, depth);
            saved = grown;
        }
        saved[depth++] = clipLeft;
        saved[depth++] = clipTop;
        saved[depth++] = clipRight;
        saved[depth++] = clipBottom;
    }

    public void restore() {
        // Pops in the reverse of save's order, so each restore must match an earlier save.
        clipBottom = saved[--depth];
        clipRight = saved[--depth];
        clipTop = saved[--depth];
        clipLeft = saved[--depth];
    }

    /**
     * Resets the clip to the whole raster.
     */
    public void flush() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = stride;
        clipBottom = height;
    }

    /**
     * The caller has clipped the row.
     */
    public void fillRow(final int x, final int y, final int width, final int argb) {
        // No clip or row check: a width past the row's end continues on the next row.
        for (int i = x + y * stride, end = i + width; i < end; ++i) {
            plot(i, argb);
        }
    }

    public void fillColumn(final int x, final int y, final int height, final int argb) {
        if (x < clipLeft || x >= clipRight) {
            return;
        }
        // Unlike fillRow, this one clips itself.
        for (int row = Math.max(y, clipTop), end = Math.min(y + height, clipBottom); row < end; ++row) {
            plot(x + row * stride, argb);
        }
    }

    /**
     * Draws the clipped part of a block of pixels whose rows are width wide. Without alpha the
     * pixels are copied, with it each is written by its own alpha.
     */
    public void drawPixels(final int x, final int y, final int[] src, final int offset, final int width, final int height, final boolean alpha) {
        final int left = Math.max(x, clipLeft);
        final int right = Math.min(x + width, clipRight);
        if (right <= left) {
            return;
        }
        for (int row = Math.max(y, clipTop), end = Math.min(y + height, clipBottom); row < end; ++row) {
            // Skips the source columns cut off at the left; with x at -3 and clipLeft at 0, the
            // copy starts 3 pixels into each source row.
            int from = offset + (row - y) * width + left - x;
            int to = left + row * stride;
            if (!alpha) {
                // The source alpha byte is copied as is.
                System.arraycopy(src, from, pixels, to, right - left);
            } else {
                for (int col = left; col < right; ++col) {
                    plot(to++, src[from++]);
                }
            }
        }
    }

    /**
     * Moves the block up by distance rows.
     */
    public void moveRowsUp(final int x, final int y, final int width, final int height, final int distance) {
        // Top-down so each source row is copied before a moved row lands on it; nothing is
        // clipped.
        for (int row = y; row < y + height; ++row) {
            System.arraycopy(pixels, x + row * stride, pixels, x + (row - distance) * stride, width);
        }
    }

    /**
     * Moves the block down by distance rows.
     */
    public void moveRowsDown(final int x, final int y, final int width, final int height, final int distance) {
        // Bottom-up for the same reason when moving down.
        for (int row = y + height; --row >= y; ) {
            System.arraycopy(pixels, x + row * stride, pixels, x + (row + distance) * stride, width);
        }
    }

    /**
     * Blends a colour, given as its red-blue (colour & 0xff00ff) and green (colour & 0xff00)
     * parts, over dst by alpha, giving an opaque pixel.
     */
    public static int blend(final int alpha, final int rb, final int g, final int dst) {
        final int inverse = 256 - alpha;
        // Red and blue are scaled together in one int and green apart. White at alpha 128 over
        // black gives 0xff7f7f7f.
        return 0xff000000 | ((rb * alpha + (dst & 0xff00ff) * inverse) >>> 8 & 0xff00ff) | ((g * alpha + (dst & 0xff00) * inverse) >>> 8 & 0xff00);
    }

    /**
     * Consumes count pixels of the run-length alpha stream that starts at base. state holds the
     * offset within the stream, the pixels left in the current run and the current alpha.
     */
    public static void advanceRle(final int count, final byte[] data, final int base, final int[] state) {
        int pos = state[0] + base;
        int run = state[1];
        int alpha = state[2];
        for (int i = count; --i >= 0; ) {
            if (run == 0) {
                // A byte of 64 or more starts a run: the next byte is the run length counting this
                // pixel, and the low 6 bits shifted by 2 are the alpha. 0x7f 0x03 gives alpha 252
                // for 3 pixels; a lone 0x20 gives alpha 128 for one.
                if (((alpha = (data[pos++] & 0xff) << 2) & ~0xff) != 0) {
                    run = (data[pos++] & 0xff) - 1;
                    alpha &= 0xfc;
                }
            } else {
                run--;
            }
        }
        // The position is kept relative to base, so zeroing state restarts the stream.
        state[0] = pos - base;
        state[1] = run;
        state[2] = alpha;
    }

    private void plot(final int index, final int argb) {
        // Unsigned shift, so alpha is 0 to 255.
        final int alpha = argb >>> 24;
        if (alpha == 255) {
            // Alpha 255 is written directly; blend would keep a trace of the old pixel.
            pixels[index] = argb;
        } else if (alpha != 0) {
            pixels[index] = blend(alpha, argb & 0xff00ff, argb & 0xff00, pixels[index]);
        }
    }
}
