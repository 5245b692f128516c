package unnamed;

/**
 * A box showing its background, an image and a line of text drawn from a glyph page. A non-zero
 * key is a shortcut that runs the action.
 */
public final class TextComponent extends Component {

    short key;
    private String text;
    private byte font;
    private short colorIndex;

    public TextComponent() {
        text = "";
    }

    /**
     * After Component's fields come the text, the font (a glyph page index), the colour index and
     * the key.
     */
    void readFrom(final Packet packet) {
        // Field order must match the message: Component's fields first.
        super.readFrom(packet);
        text = packet.readString();
        font = packet.readByte();
        // The colour index is used directly into colorBlock, so it must be below its length.
        colorIndex = packet.readUnsignedByte();
        // Zero means no shortcut key.
        key = packet.readShort();
    }

    public void setText(final String text) {
        this.text = text;
    }

    void onResize(final int newSize) {
        // A leaf keeps no size-dependent layout.
    }

    void draw(final Raster frameBuffer, final int x, final int y, final int[] colorBlock) {
        drawBackground(frameBuffer, x, y, colorBlock);
        drawImage(frameBuffer, x, y);
        // The clip is narrowed to this box: width in the high 16 bits of size, height in the low
        // 16.
        frameBuffer.setClip(posX + x, posY + y, size >> 16, (short) size);
        final int color = colorBlock[colorIndex];
        int penX = posX + x;
        for (int i = 0; i < text.length(); ++i) {
            final byte[] glyph = getImages().loadGlyphBytes(font, text.charAt(i));
            // A missing glyph draws nothing and does not move the pen.
            if (glyph == null) {
                continue;
            }
            final int width = glyph[0] & 0xff;
            final int height = glyph[1] & 0xff;
            for (int row = 0; row < height; ++row) {
                final int py = posY + y + row;
                for (int col = 0; col < width; ++col) {
                    final int px = penX + col;
                    // Ink bytes follow the two size bytes row by row; each pixel is clip-tested
                    // because fillRow does not clip.
                    if (glyph[2 + row * width + col] != 0 && px >= frameBuffer.clipLeft && px < frameBuffer.clipRight && py >= frameBuffer.clipTop && py < frameBuffer.clipBottom) {
                        frameBuffer.fillRow(px, py, 1, color);
                    }
                }
            }
            // Glyphs are set edge to edge with no spacing.
            penX += width;
        }
    }
}
