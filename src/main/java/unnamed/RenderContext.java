package unnamed;

/**
 * The display a shown block draws on. The host subclasses it to show frames and to take the
 * commands no component handled.
 */
public abstract class RenderContext {

    public final Raster buffer;
    public final int[] colors;
    public final RemoteCache scratch;
    public final Memory memory;
    public final Logger logger;
    // off-screen pixels for animated scrolls, as large as the buffer
    public final int[] pixels;
    public final int[][] palette;
    // the shared decode buffer's length in ints, and whether images are decoded through it
    public final int decodeBufferSize;
    public final boolean bufferedDecode;
    public int[] decodeBuffer;

    public RenderContext(final Raster buffer, final int[] colors, final RemoteCache scratch, final Memory memory, final Logger logger, final boolean bufferedDecode, final int decodeBufferSize) {
        this.buffer = buffer;
        this.colors = colors;
        this.scratch = scratch;
        this.memory = memory;
        this.logger = logger;
        this.bufferedDecode = bufferedDecode;
        this.decodeBufferSize = decodeBufferSize;
        // The off-screen pixels match the buffer's size.
        pixels = new int[buffer.pixels.length];
        // The palette is the raster's border styles.
        palette = buffer.borderStyles;
        decodeBuffer = null;
    }

    /**
     * Shows the frame in buffer.
     */
    public abstract void endFrame();

    /**
     * Takes a command no component handled.
     *
     * @return true when the screen must repaint
     */
    public abstract boolean handle(byte command, Packet packet);

    /**
     * Decodes rows of the RGB colour data (3 bytes a pixel, ending at end) into opaque pixels,
     * width of them a row starting skip pixels in. Returns false when the rows run past end.
     */
    public boolean decodeRows(final byte[] data, final int end, final int width, final int skip, final int firstRow, final int rows, final int[] out) {
        final int imageWidth = width + skip;
        // Checks the end of the last row needed; width 10, skip 2 and rows 0 to 4 need 5 * 12 * 3
        // = 180 bytes.
        if ((firstRow + rows) * imageWidth * 3 > end) {
            return false;
        }
        // out is filled from index 0, width ints for each row.
        int dst = 0;
        for (int row = firstRow; row < firstRow + rows; ++row) {
            for (int src = (row * imageWidth + skip) * 3, rowEnd = src + width * 3; src < rowEnd; src += 3) {
                out[dst++] = rgb(data, src);
            }
        }
        return true;
    }

    /**
     * Draws image data nearest-neighbour at scale/1000 with the clipped edges left out; (x, y)
     * is where the first visible pixel goes. The alpha stream starts at alphaStart.
     */
    public void drawSprite(final byte[] data, final int x, final int y, final int topClip, final int bottomClip, final int leftClip, final int rightClip, final boolean hasAlpha, final int alphaStart, final Raster target, final int scale) {
        final Packet trailer = new ByteBuffer(data);
        // The last 17 bytes are a trailer that starts with the width and height.
        trailer.seek(data.length - 17);
        final int width = trailer.readInt();
        final int height = trailer.readInt();
        // Rounded to nearest; width 10 at scale 1500 gives 15.
        final int scaledWidth = (width * scale + 500) / 1000;
        final int scaledHeight = (height * scale + 500) / 1000;
        final int[] alphaState = new int[3];
        int consumed = 0;
        // Without an alpha stream every pixel takes the opaque path.
        int alpha = 252;
        for (int row = topClip; row < scaledHeight - bottomClip; ++row) {
            // No raster clip is applied here; the clip amounts passed in decide what is drawn.
            int dst = x + (y + row - topClip) * target.stride;
            for (int col = leftClip; col < scaledWidth - rightClip; ++col, ++dst) {
                // Nearest source pixel; with height 10 scaled to 15, row 7 reads source row 7 * 10
                // / 15 = 4.
                final int source = row * height / scaledHeight * width + col * width / scaledWidth;
                if (hasAlpha) {
                    // The stream is read forward only, so it restarts when a row is repeated.
                    if (source < consumed - 1) {
                        alphaState[0] = alphaState[1] = alphaState[2] = consumed = 0;
                    }
                    if (source >= consumed) {
                        Raster.advanceRle(source + 1 - consumed, data, alphaStart, alphaState);
                        consumed = source + 1;
                    }
                    alpha = alphaState[2];
                }
                final int color = rgb(data, source * 3);
                // The stream's alpha tops out at 252, so 252 counts as opaque.
                if ((alpha & 0xfc) == 252) {
                    target.pixels[dst] = color;
                } else if (alpha != 0) {
                    target.pixels[dst] = Raster.blend(alpha, color & 0xff00ff, color & 0xff00, target.pixels[dst]);
                }
            }
        }
    }

    private static int rgb(final byte[] data, final int index) {
        return 0xff000000 | (data[index] & 0xff) << 16 | (data[index + 1] & 0xff) << 8 | data[index + 2] & 0xff;
    }
}
