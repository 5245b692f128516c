package unnamed;

/**
 * A big-endian message buffer: what the server sends and what a request is written into.
 */
public
interface Packet {

    /**
     * Reads advance the position by the size read.
     */
    byte readByte();


    short readUnsignedByte();


    short readShort();


    int readUnsignedShort();


    int readInt();


    /**
     * Reads 7-bit groups, most significant first; every byte but the last has its high bit set.
     */
    int readVarInt();


    long readLong();


    /**
     * Any non-zero byte reads as true.
     */
    boolean readBoolean();


    /**
     * Reads an unsigned short byte count, then that many UTF-8 bytes.
     */
    String readString();


    /**
     * @return  the bytes not read yet
     */
    byte[] readBytes();


    void readBytes(byte[] target, int offset, int length);


    int remaining();


    /**
     * Moves the read position to an absolute byte index.
     */
    void seek(int position);


    /**
     * @return  all valid bytes from 0
     */
    byte[] toByteArray();


    void writeByte(byte value);


    void writeShort(short value);


    void writeInt(int value);


    void writeLong(long value);

}
