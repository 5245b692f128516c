package unnamed;

import java.nio.charset.StandardCharsets;

/** Writes test messages in the server's layout. */
final class Wire {
    final ByteBuffer out = new ByteBuffer(64);

    Wire b(int value) { out.writeByte((byte) value); return this; }
    Wire s(int value) { out.writeShort((short) value); return this; }
    Wire i(int value) { out.writeInt(value); return this; }
    Wire l(long value) { out.writeLong(value); return this; }

    Wire bytes(byte[] value) {
        for (byte v : value) b(v);
        return this;
    }

    Wire str(String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // The length prefix counts UTF-8 bytes, not chars, so "é" gives 2.
        return s(utf8.length).bytes(utf8);
    }

    /** Component's fixed fields; the optional ones and the action id follow. */
    Wire box(int x, int y, int width, int height, int flags) {
        return s(x).s(y).s(width).s(height).s(flags);
    }

    /** A text's own fields, after Component's. */
    Wire text(String text, int font, int color, int key) {
        return str(text).b(font).b(color).s(key);
    }

    /** A container's own fields after Component's, then its child count. */
    Wire props(int gap, int segments, int flags, int children) {
        return s(gap).s(segments).b(flags).s(children);
    }

    /** The head of a screen message (opcode 11). */
    Wire screen(int id, int kind, int flags) {
        return i(id).b(kind).b(0).i(flags).b(1);
    }

    /** An image chunk message (opcode 21) cut from the image data. */
    Wire chunk(int id, int chunk, byte[] image) {
        // Chunks are 14000 bytes and the last one is shorter: for a 30000-byte image, chunk 2
        // starts at 28000 and holds 2000. The chunk must start inside the image, or the length
        // goes negative and the array allocation throws.
        int from = chunk * 14000, length = Math.min(14000, image.length - from);
        byte[] part = new byte[length];
        System.arraycopy(image, from, part, 0, length);
        return i(id).i(chunk).i(image.length).i(length).b(0).bytes(part);
    }

    Packet packet() { return new ByteBuffer(out.toByteArray()); }

    /** Image data: RGB rows where pixel p is rgb + p, the alpha stream, then the trailer. */
    static byte[] image(int width, int height, int rgb, byte[] alpha, int originX, int originY) {
        Wire wire = new Wire();
        // b keeps only the low byte, so a carry out of blue shows in green: with rgb 0x0000FF,
        // pixel 1 gives the bytes 00 01 00.
        for (int p = 0; p < width * height; p++) wire.b((rgb + p) >> 16).b((rgb + p) >> 8).b(rgb + p);
        return wire.bytes(alpha).s(alpha.length).i(width).i(height).i(originX).i(originY).out.toByteArray();
    }

    /** A glyph page message body: the page, then one width x height glyph for each character. */
    static Wire glyphs(int page, String chars, int width, int height) {
        Wire wire = new Wire().b(page).s(chars.length());
        for (char c : chars.toCharArray()) {
            // The stated length counts the width and height bytes plus one byte for each pixel, so
            // a 3x4 glyph gives 14.
            wire.s(c).s(2 + width * height).b(width).b(height);
            for (int p = width * height; --p >= 0; ) wire.b(c == ' ' ? 0 : 1);
        }
        return wire;
    }
}
