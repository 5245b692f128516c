package unnamed;

/**
 * A page of font glyphs. A glyph is a width byte, a height byte, then width*height bytes row by
 * row, where non-zero is ink.
 */
public final
class GlyphPage {

    /**
     * Characters are keys, widened to int.
     */
    public final SlotTable table = new SlotTable((byte) 0);


    /**
     * Reads an unsigned short count, then per glyph an unsigned short character, an unsigned
     * short length and the glyph bytes.
     *
     * @param   page  the page to add to, or null for a new one
     *
     * @return  the page
     */
    public static
    GlyphPage parse(final GlyphPage page, final Packet packet) {
        // Glyphs from the packet are added to the page passed in; a character already there is
        // replaced.
        final GlyphPage result = (page == null) ? new GlyphPage() : page;

        for (int i = 0, end = packet.readUnsignedShort(); i < end; i++) {
            final char character = (char) packet.readUnsignedShort();
            // The glyph length comes from the message, not from its width and height bytes.
            final byte[] glyph = new byte[packet.readUnsignedShort()];

            packet.readBytes(glyph, 0, glyph.length);
            result.table.put(character, glyph);
        }

        return result;
    }


    public
    byte[] lookup(final char character) {
        // Null when the page has no glyph for the character.
        return (byte[]) table.get(character);
    }

}
