/*
 * Big-endian reading and writing over one byte array, with a single cursor, offset, shared by both
 * and length marking how many bytes are valid. Every write calls ensure, stores, then calls
 * advance; flip turns what was written into something read from the start.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final
class ByteBuffer implements Packet {

    /**
     * Replaced by a larger array whenever ensure grows it, so a reference taken earlier can go
     * stale.
     */
    public byte[] data;


    public int    offset = 0;


    private int   length;


    /**
     * An empty buffer for writing; it grows as needed.
     */
    public
    ByteBuffer(final int capacity) {
        this.data   = new byte[capacity];
        this.length = 0;
    }


    /**
     * A buffer for reading the given bytes.
     */
    public
    ByteBuffer(final byte[] data) {
        this.data   = data;
        this.length = data.length;
    }


    /**
     * Counts <tt >amount</tt > bytes placed into <tt >data</tt > at <tt >offset</tt > as written.
     */
    public
    void advance(final int amount) {
        offset += amount;
        // length never shrinks, so seeking back and overwriting keeps the bytes written after that
        // point valid.
        length = Math.max(length, offset);
    }


    /**
     * Makes room for <tt >amount</tt > more bytes at <tt >offset</tt >.
     */
    public
    void ensure(final int amount) {
        if (offset + amount > data.length) {
            // Doubles the array or takes exactly what is needed, whichever is larger: 8 bytes with
            // offset 7 and amount 4 grow to 16.
            final byte[] grown = new byte[Math.max(data.length << 1, offset + amount)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
    }


    /**
     * Turns what was written into what is read, from the start.
     */
    public
    void flip() {
        length = offset;
        offset = 0;
    }


    public
    byte readByte() {
        return data[offset++];
    }


    public
    short readUnsignedByte() {
        return (short) (readByte() & 0xff);
    }


    public
    short readShort() {
        return (short) readUnsignedShort();
    }


    public
    int readUnsignedShort() {
        // Java evaluates the left read first, so the bytes 0x12 then 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }


    public
    int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }


    public
    int readVarInt() {
        int value = 0;

        for (byte b; ; ) {
            b = readByte();
            // Example: 0x81 then 0x00 first gives 1 and, its high bit being set, goes on; the next
            // byte gives (1 << 7) | 0 = 128 and ends the loop.
            value = (value << 7) | (b & 0x7f);

            if (b >= 0) {
                return value;
            }
        }
    }


    public
    long readLong() {
        // The mask stops a negative low word from sign-extending over the high word.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }


    public
    boolean readBoolean() {
        return readByte() != 0;
    }


    public
    String readString() {
        final byte[] bytes = new byte[readUnsignedShort()];
        readBytes(bytes, 0, bytes.length);

        return new String(bytes, StandardCharsets.UTF_8);
    }


    public
    byte[] readBytes() {
        final byte[] rest = new byte[remaining()];
        readBytes(rest, 0, rest.length);

        return rest;
    }


    public
    void readBytes(final byte[] target, final int offset, final int length) {
        // The parameters shadow the fields, so this.offset is the read cursor and offset is the
        // position in target.
        System.arraycopy(data, this.offset, target, offset, length);
        this.offset += length;
    }


    public
    int remaining() {
        return length - offset;
    }


    public
    void seek(final int position) {
        offset = position;
    }


    public
    byte[] toByteArray() {
        // Copies up to length whatever the cursor is, so a request just written can be sent
        // without calling flip.
        final byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);

        return copy;
    }


    public
    void writeByte(final byte value) {
        ensure(1);
        data[offset] = value;
        advance(1);
    }


    public
    void writeShort(final short value) {
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }


    public
    void writeInt(final int value) {
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }


    public
    void writeLong(final long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

}
